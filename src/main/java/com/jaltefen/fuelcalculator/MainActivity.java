/*
 * Main screen of the app: a navigation drawer swaps fragments into a content frame, and a one-off
 * in-app purchase turns off adverts. onCreate builds the drawer rows in the order the DRAWER_ITEM_
 * constants expect. A row tap stores the chosen navigation in mPendingRunnable, and onDrawerSlide
 * posts it once the drawer has fully closed. Billing runs as a chain of async callbacks:
 * billingSetup connects and restores past purchases, queryProduct stores productDetails and
 * enables the menu item, makePurchase launches the flow, and purchasesUpdatedListener hands
 * results to completePurchase and acknowledgePurchase. Ad and billing state lives in Utility
 * flags, which onCreateOptionsMenu reads back whenever the menu is rebuilt.
 */
package com.jaltefen.fuelcalculator;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * getFragmentManager and getActionBar here are the framework versions inherited from Activity, not
 * the support-library ones, so the fragments placed in content_frame must be framework fragments.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Used only for the error logs in onOptionsItemSelected; the billing code logs under its own
     * tag.
     */
    private final String LOG_TAG = "MainActivity";

    /**
     * Each value is a row position in dataList, so the constants and the order of the adds in
     * onCreate must stay in step; 0, 3 and 6 are section headers.
     */
    public static final int DRAWER_ITEM_HEADER_MAIN = 0;
    public static final int DRAWER_ITEM_ITEM_FUEL_LOG = 1;
    public static final int DRAWER_ITEM_ITEM_MANAGE_VEHICLES = 2;
    public static final int DRAWER_ITEM_HEADER_CALCULATORS = 3;
    public static final int DRAWER_ITEM_ITEM_CALC_FUEL_CONSUMPTION = 4;
    public static final int DRAWER_ITEM_ITEM_CALC_TRIP_COST = 5;
    public static final int DRAWER_ITEM_HEADER_OTHER = 6;
    public static final int DRAWER_ITEM_ITEM_SYNC = 7;
    public static final int DRAWER_ITEM_ITEM_SETTINGS = 8;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerList;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    /**
     * Navigation chosen in the drawer, run once by onDrawerSlide when the drawer reaches offset 0,
     * then cleared to null.
     */
    Runnable mPendingRunnable;
    List<DrawerItem> dataList;
    DrawerArrayAdapter drawerArrayAdapter;
    /**
     * True while any part of the drawer is showing; onPrepareOptionsMenu hides every action bar
     * item while it is set.
     */
    private boolean mIsDrawerVisible = false;
    /**
     * Last content row that was checked; it is re-checked when a header, Sync or Settings is
     * tapped so the highlight stays on the screen actually shown.
     */
    private int mDrawerSelectedItem = DRAWER_ITEM_ITEM_FUEL_LOG;
    /**
     * Built while the activity is created on the main thread, so runnables posted to it run on the
     * UI thread.
     */
    Handler mHandler = new Handler();
    int numberOfTrips;
    MenuItem mRemoveAds;
    /**
     * The Remove Ads menu item, assigned in onCreateOptionsMenu and enabled or disabled by the
     * billing callbacks.
     */
    private BillingClient billingClient;
    /**
     * Filled by queryProduct from the first returned product; makePurchase builds its flow from
     * this value.
     */
    private ProductDetails productDetails;
    private Purchase purchase;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Changelog
        ChangeLog cl = new ChangeLog(this);
        // The change log dialog is shown only when ChangeLog reports a first run.
        if (cl.firstRun())
            cl.getDialog().show();

        // Set up the function list data
        dataList = new ArrayList<>();
        // Positions 0 to 8 follow from this order; entries given only a string sit at the header
        // positions 0, 3 and 6, and the others carry an icon.
        dataList.add(new DrawerItem(getString(R.string.drawer_header_main)));
        dataList.add(new DrawerItem(getString(R.string.drawer_item_fuel_log), R.drawable.ic_note_dark));
        dataList.add(new DrawerItem(getString(R.string.drawer_item_manage_vehicles), R.drawable.ic_car_dark));
        dataList.add(new DrawerItem(getString(R.string.drawer_header_calculators)));
        dataList.add(new DrawerItem(getString(R.string.drawer_item_fuel_consumption), R.drawable.ic_calculator_dark));
        dataList.add(new DrawerItem(getString(R.string.drawer_item_trip_cost), R.drawable.ic_calculator_dark));
        dataList.add(new DrawerItem(getString(R.string.drawer_header_other)));
        dataList.add(new DrawerItem(getString(R.string.drawer_item_sync), R.drawable.ic_sync_dark));
        dataList.add(new DrawerItem(getString(R.string.drawer_item_settings), R.drawable.ic_action_settings_dark));
        // Both titles start as the activity title.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.string.drawer_open_description,  /* "open drawer" description */
                R.string.drawer_close_description  /* "close drawer" description */
        ) {

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            // Called for every animation frame of the drawer, with offsets anywhere from 0 to 1,
            // so the work below is gated to the two edges, fully closed and just starting to open.
            public void onDrawerSlide(View drawerView, float slideOffset) {

                //Slide Offset will be 0 when Drawer is closed
                //and will be 1 when drawer is open

                if (slideOffset == 0 && mIsDrawerVisible) {

                    mIsDrawerVisible = false;
                    invalidateOptionsMenu();

                    if (mPendingRunnable != null) {

                        // The click listener closes the drawer first, so the chosen screen is
                        // opened here only after the close animation ends; clearing the field
                        // makes it run exactly once.
                        mHandler.post(mPendingRunnable);
                        mPendingRunnable = null;

                    }

                } else if (slideOffset != 0 && !mIsDrawerVisible) {

                    // The first non-zero offset marks the drawer visible, and the menu rebuild
                    // then hides the action bar items.
                    mIsDrawerVisible = true;

                    // Update ActionBar options
                    invalidateOptionsMenu();

                }

                // Passing the offset on keeps the toggle's arrow icon animating with the drawer.
                super.onDrawerSlide(drawerView, slideOffset);
            }

        };

        // Force Back/Up button in Action Bar
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // Set Up Button Icon
        getActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);

        // Tints the toggle's arrow drawable white.
        mDrawerToggle.getDrawerArrowDrawable()
                .setColor(getResources().getColor(R.color.white));

        //Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        //Make sure the back button returns the user to the main activity
        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Drawer list
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        // The adapter renders dataList, so a click position maps straight to the index of a
        // DrawerItem.
        drawerArrayAdapter = new DrawerArrayAdapter(this,
                R.layout.drawer_list_item, dataList);
        mDrawerList.setAdapter(drawerArrayAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Only on a fresh start; after recreation the fragment manager restores the previous
        // fragment, and the launch sync is not repeated.
        if (savedInstanceState == null) {

            getFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, new LogFragment()).commit();
            // Matches the default mDrawerSelectedItem, so the fuel log row is highlighted along
            // with the fragment just placed.
            mDrawerList.setItemChecked(DRAWER_ITEM_ITEM_FUEL_LOG, true);

            //Start a sync shortly after launch
            final Handler handler = new Handler();
            // The sync starts 1000 ms after launch through a separate Handler, tagged as coming
            // from the log screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Sync sync = new Sync(getApplicationContext(),
                            Sync.CALLED_FROM_LOG, null);
                    sync.execute();
                }
            }, 1000);

        }

        // Billing is marked not ready at every start, so Remove Ads stays disabled until
        // queryProduct finds the product.
        Utility.setIsBillingReady(this, false);
        // The ads SDK is initialised with a callback that does nothing.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        // When a purchase has already been recorded, billing is never started, so the
        // billing-ready flag stays false and the menu item stays disabled.
        if (!Utility.getAreAdsRemoved(this)) { //If ads have not been removed through purchase start looking to see if this can be purchased
            billingSetup();
            Log.i("aaa", "Ads are not removed");
        } else {
            Log.i("aaa", "Ads are already removed");
        }

        // Analytics - Log app opened event
        Bundle bundle = new Bundle();
        // The timestamp is Date.toString of the current time, in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        bundle.putString(getString(R.string.fbase_param_date_time), cal.getTime().toString());
        mFirebaseAnalytics.logEvent(getString(R.string.fbase_event_app_opened), bundle);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resets the drawer flag and rebuilds the menu so the action bar items are visible again
        // on return.
        mIsDrawerVisible = false;
        invalidateOptionsMenu();

        Utility.getJustSavedTrip(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After state restore, syncs the toggle indicator with whether the drawer is actually
        // open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes forwarded to keep its indicator right.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The reference is kept for the billing callbacks; the enabled state is re-derived from
        // the billing-ready flag each time the menu is inflated.
        mRemoveAds = menu.findItem(R.id.action_remove_ads);
        if (Utility.getIsBillingReady(this)) {
            mRemoveAds.setEnabled(true);
        } else {
            mRemoveAds.setEnabled(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (mDrawerToggle.onOptionsItemSelected(item)) {

            return true;

        }

        // Get Version name from the Package Manager
        String versionName;

        // The version name is looked up for every item selection; only the help title and feedback
        // subject use it.
        try {

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;

        } catch (Exception e) {

            // If there was an error set the versionName to be an empty string
            Log.e(LOG_TAG, "Error finding version name:", e);
            // On failure the version is empty, so titles and subjects end in a bare " v".
            versionName = "";

        }

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {

            // Settings opens as a separate activity.
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;

        }

        if (id == R.id.action_help) {

            // The dialog views are looked up only after show(), since the dialog's content views
            // exist only once it is shown.
            View helpView = getLayoutInflater().inflate(R.layout.help_dialog, null, false);
            final AlertDialog helpDialog = new AlertDialog.Builder(this).create();
            helpDialog.setIcon(R.drawable.ic_launcher);
            helpDialog.setTitle(getString(R.string.app_name) + " v" + versionName);
            helpDialog.setView(helpView);
            helpDialog.show();

            //For Developer link
            TextView helpDeveloperHyperlink = (TextView) helpDialog.
                    findViewById(R.id.helpDeveloperHyperlink);
            // Html.fromHtml turns the markup in the string resource into styled text, and
            // LinkMovementMethod makes its links tappable; the same pattern repeats for each
            // credit line.
            helpDeveloperHyperlink.setText(Html.fromHtml(getString(
                    R.string.help_dialog_text_developer_hyperlink)));
            helpDeveloperHyperlink.setMovementMethod(LinkMovementMethod.getInstance());

            //For Icons and Graphics link 1
            TextView helpIconHyperlink_1 = (TextView) helpDialog.
                    findViewById(R.id.helpIconHyperlink_1);
            helpIconHyperlink_1.setText(Html.fromHtml(getString(
                    R.string.help_dialog_text_icons_graphics_hyperlink_1)));
            helpIconHyperlink_1.setMovementMethod(LinkMovementMethod.getInstance());

            //For Icons and Graphics link 2
            TextView helpIconHyperlink_2 = (TextView) helpDialog.
                    findViewById(R.id.helpIconHyperlink_2);
            helpIconHyperlink_2.setText(Html.fromHtml(getString(
                    R.string.help_dialog_text_icons_graphics_hyperlink_2)));
            helpIconHyperlink_2.setMovementMethod(LinkMovementMethod.getInstance());

            //For Icons and Graphics link 3
            TextView helpIconHyperlink_3 = (TextView) helpDialog.
                    findViewById(R.id.helpIconHyperlink_3);
            helpIconHyperlink_3.setText(Html.fromHtml(getString(
                    R.string.help_dialog_text_icons_graphics_hyperlink_3)));
            helpIconHyperlink_3.setMovementMethod(LinkMovementMethod.getInstance());

            // Setup Ok button
            Button helpOkButton = (Button) helpDialog.findViewById(R.id.helpOkButton);
            // The custom layout has its own OK button, which just dismisses the dialog.
            helpOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    helpDialog.dismiss();

                }
            });

        }

        if (id == R.id.action_feedback) {

            String address = "info@developer.example";
            String subject = getString(R.string.action_feedback_email_subject)
                    + " v" + versionName;

            // ACTION_SENDTO with a mailto URI offers only email apps, with the version appended to
            // the subject.
            Intent sendEmail = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", address, null));
            sendEmail.putExtra(Intent.EXTRA_SUBJECT, subject);

            // startActivity throws when no app handles the intent; that is caught and reported
            // with a toast rather than crashing.
            try {

                startActivity(sendEmail);

            } catch (Exception e) {

                Log.e(LOG_TAG, "Error: No apps to handle send email intent");
                Toast.makeText(this, R.string.msg_cannot_find_email_clients,
                        Toast.LENGTH_SHORT).show();
            }

        }

        // The item is only enabled once queryProduct has stored productDetails, so tapping it logs
        // the click event and then starts the purchase.
        if (id == R.id.action_remove_ads) {

            //Analytics - Remove Adverts button clicked
            Bundle bundle = new Bundle();
            bundle.putString(getString(R.string.fbase_param_button_name), "Remove Adverts");
            mFirebaseAnalytics.logEvent(getString(R.string.fbase_event_button_click), bundle);

            makePurchase();

        }

        // Help, feedback and remove-ads handling also ends here, so the superclass sees those
        // items too.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Every item is hidden while the drawer shows; invalidateOptionsMenu in onDrawerSlide and
        // onResume triggers this pass.
        for (int i = 0; i < menu.size(); i++) {

            MenuItem item = menu.getItem(i);
            item.setVisible(!mIsDrawerVisible);

        }

        return super.onPrepareOptionsMenu(menu);
    }

    // The code below is used for in-app purchasing

    private void billingSetup() {

        // Purchase results from launchBillingFlow arrive in purchasesUpdatedListener, not in
        // makePurchase; the connection itself completes asynchronously in the listener below.
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                // Any in-app purchase the user already owns is checked for as soon as the
                // connection is set up.
                billingClient.queryPurchasesAsync(BillingClient.ProductType.INAPP,
                        new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull List<Purchase> list) {

                                //If the user has made a historical purchase. Restore this and disable the UI
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                                        && !list.isEmpty()) {

                                    // The UI work is moved to the main thread because it touches
                                    // the menu item from a billing callback.
                                    runOnUiThread(() -> {
                                        //Disable remove Ads item and Set AdsRemoved to true and Adverts are removed
                                        Log.i("aaa", "User already has a historical purchase.");
                                        Utility.setAreAdsRemoved(getApplicationContext(), true);
                                        Utility.setIsBillingReady(getApplicationContext(), false);
                                        mRemoveAds.setEnabled(false);
                                        //Disable main Ad
                                        AdFragment.killAds();
                                        Log.i("aaa", "Restored purchase and adverts disabled.");
                                    });

                                } else {

                                    Log.i("aaa", "User doesn't have a historical purchase");

                                }

                            }

                        });

                // The product is looked up only when setup succeeded; otherwise the menu item
                // stays disabled.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    queryProduct();

                } else {

                    Log.e("aaa", "OnBillingSetupFinish failed");

                }
            }


            @Override
            public void onBillingServiceDisconnected() {

                // A lost connection is only logged; billingClient is left as it is.
                Log.e("aaa", "OnBillingSetupFinish connection lost");

            }
        });

    }

    /**
     * Looks up one in-app product, whose id comes from a string resource; the result arrives
     * asynchronously.
     */
    private void queryProduct() {

        final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                        ImmutableList.of(
                                QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(getString(R.string.remove_ads_purchase_product_id))
                                        .setProductType(BillingClient.ProductType.INAPP)
                                        .build()))
                .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams,

                new ProductDetailsResponseListener() {

                    public void onProductDetailsResponse(@NonNull BillingResult billingResult, final List<ProductDetails> list) {


                        // Only the first product is kept, which matches the single product
                        // requested.
                        if (!list.isEmpty()) {

                            productDetails = list.get(0);

                            runOnUiThread(() -> {
                                Log.i("aaa", "Received List of Available Products");
                                // The ads-removed flag is checked again because the purchase
                                // restore in billingSetup runs concurrently and may already have
                                // set it.
                                if (!Utility.getAreAdsRemoved(getApplicationContext())) {
                                    Utility.setIsBillingReady(getApplicationContext(), true);
                                    mRemoveAds.setEnabled(true);
                                } else {
                                    Log.i("aaa", "Purchase UI not enabled because AdsRemoved in Shared Preferences");
                                }
                            });

                        } else {
                            // With no product found, the menu item and the billing-ready flag are
                            // both turned off.
                            runOnUiThread(() -> {

                                Log.e("aaa", "onProductDetailsResponse: No products");
                                mRemoveAds.setEnabled(false);
                                Utility.setIsBillingReady(getApplicationContext(), false);

                            });
                        }
                    }
                });

    }

    /**
     * Builds a flow for the single stored product and hands it to the billing client; the outcome
     * is delivered to purchasesUpdatedListener.
     */
    public void makePurchase() {

        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(
                        ImmutableList.of(
                                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .build()
                        )
                )
                .build();

        billingClient.launchBillingFlow(this, billingFlowParams);

    }

    /**
     * Sorts each purchase result three ways: success with a list completes each purchase, user
     * cancellation logs a "User Cancelled" event, and any other code logs "Some Error".
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                       @Nullable List<Purchase> list) {

            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                    && list != null) {

                // A single result can carry several purchases, and each is handled in turn.
                for (Purchase purchase : list) {

                    completePurchase(purchase);

                }

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

                Log.e("aaa", "onPurchasesUpdated: Purchase Canceled");

                //Analytics - Remove Adverts cancelled
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.fbase_param_reason), "User Cancelled");
                mFirebaseAnalytics.logEvent(getString(R.string.fbase_event_purchase_cancelled), bundle);

            } else {

                //Handle Any Other Errors
                Log.e("aaa", "onPurchasesUpdated: Error");

                //Analytics - Remove Adverts cancelled
                Bundle bundle = new Bundle();
                bundle.putString(getString(R.string.fbase_param_reason), "Some Error");
                mFirebaseAnalytics.logEvent(getString(R.string.fbase_event_purchase_cancelled), bundle);

            }
        }
    };

    /**
     * Stores the purchase, then acts only when its state is PURCHASED; purchases in any other
     * state are left untouched here.
     */
    private void completePurchase(Purchase item) {

        purchase = item;
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

            // Records the ads as removed, disables the item and the billing-ready flag,
            // acknowledges the purchase by its token, then stops the current advert, all on the UI
            // thread.
            runOnUiThread(() -> {

                Log.i("aaa", "Purchase Completed");
                Utility.setAreAdsRemoved(this, true);
                mRemoveAds.setEnabled(false);
                Utility.setIsBillingReady(getApplicationContext(), false);
                acknowledgePurchase(purchase.getPurchaseToken());

                //Disable main Ad
                AdFragment.killAds();

            });

        }

    }

    /**
     * Sends the acknowledgement for the given token; the callback logs the response code and debug
     * message, and logs the purchase-completed event whatever that code is.
     */
    private void acknowledgePurchase(String purchaseToken) {

        Log.i("aaa", "acknowledgePurchase Start");
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {

                        Log.i("aaa", "Purchase has been acknowledged, response (0 - OK): "
                                + billingResult.getResponseCode() + " "
                                + billingResult.getDebugMessage());

                        //Analytics - Remove Adverts successful
                        Bundle bundle = new Bundle();
                        Calendar cal = Calendar.getInstance();
                        bundle.putString(getString(R.string.fbase_param_date_time), cal.getTime().toString());
                        mFirebaseAnalytics.logEvent(getString(R.string.fbase_event_purchase_completed), bundle);

                    }
                });
    }

    /**
     * Handles taps on drawer rows: headers only restore the previous highlight, while other rows
     * queue their navigation and close the drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, final int position, long id) {

            // Items with a title are not selectable; keep the previous selection
            if (dataList.get(position).getTitle() != null) {

                mDrawerList.setItemChecked(mDrawerSelectedItem, true);
                return;

            } else {

                // The runnable captures the tapped position and is run later by onDrawerSlide; its
                // header cases do nothing because headers never reach this branch.
                mPendingRunnable = new Runnable() {

                    public void run() {

                        switch (position) {

                            case DRAWER_ITEM_HEADER_MAIN:

                                break;

                            case DRAWER_ITEM_ITEM_FUEL_LOG:

                                //Main screen
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame,
                                                new LogFragment()).commit();
                                break;

                            case DRAWER_ITEM_ITEM_MANAGE_VEHICLES:

                                //Manage Vehicles
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame,
                                                new VehiclesFragment()).commit();
                                break;

                            case DRAWER_ITEM_HEADER_CALCULATORS:

                                break;

                            case DRAWER_ITEM_ITEM_CALC_FUEL_CONSUMPTION:

                                //Calculate Consumption
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame,
                                                new CalcConsumptionFragment()).commit();
                                break;

                            case DRAWER_ITEM_ITEM_CALC_TRIP_COST:

                                //Calculate Trip Cost
                                getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame,
                                                new CalcTripCostFragment()).commit();
                                break;

                            case DRAWER_ITEM_HEADER_OTHER:

                                break;

                            case DRAWER_ITEM_ITEM_SYNC:

                                Intent accountsIntent = new Intent(getApplicationContext(), AccountsActivity.class);
                                startActivity(accountsIntent);

                                break;

                            case DRAWER_ITEM_ITEM_SETTINGS:

                                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                                startActivity(intent);

                                break;

                        }

                    }

                };

                // Closing the drawer drives its offset to 0, which is when onDrawerSlide posts the
                // runnable above.
                mDrawerLayout.closeDrawer(mDrawerList);

                // Sync and Settings open separate activities, so the highlight stays on the
                // current screen; other rows become the new selection, and the old content is
                // hidden while the new fragment is pending. For example, tapping Trip Cost (5)
                // checks row 5 and stores 5, and a later tap on Settings (8) re-checks row 5.
                if (position != DRAWER_ITEM_ITEM_SETTINGS &&
                        position != DRAWER_ITEM_ITEM_SYNC) {

                    mDrawerList.setItemChecked(position, true);
                    findViewById(R.id.content_frame).setVisibility(View.INVISIBLE);

                    //Save current position as the mDrawerSelectedItem
                    mDrawerSelectedItem = position;

                } else {

                    //Don't highlight these Icons
                    mDrawerList.setItemChecked(mDrawerSelectedItem, true);

                }

            }

        }

    }

}
