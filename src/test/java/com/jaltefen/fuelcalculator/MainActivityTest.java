/*
 * Checks MainActivity end to end through App. It covers start-up with the log, drawer, banner and
 * change log, then drawer navigation, the help and feedback menu items, and removing ads with and
 * without payment. Purchases are steered by a static flag on BillingClient set through reflection,
 * and unpaid resets it after each test so a paid result never carries into the next test.
 * Analytics events are checked through the FirebaseAnalytics log tag, and the banner through the
 * ad view's content.
 */
package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The one way to a paid store: test code sets the billing stand-in's flag. */
    private static void setStorePaid(boolean paid) throws Exception {
        // setAccessible lets the declared field be written, and null is the target because a
        // static field has no instance.
        Field field = BillingClient.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    @After
    public void unpaid() throws Exception {
        setStorePaid(false);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static boolean bannerShown(MainActivity activity) {
        ViewGroup adView = activity.findViewById(R.id.adView);
        // Shown means the ad view holds exactly one child, a TextView whose text is Ad.
        return adView.getChildCount() == 1 && ((TextView) adView.getChildAt(0)).getText().equals("Ad");
    }

    private static boolean loggedEvent(String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The trailing space keeps a name from matching a longer event that only starts with
            // it.
            if (item.msg.startsWith(name + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startShowsLogDrawerBannerAndTheChangeLogOncePerVersion() {
        MainActivity activity = App.start();
        assertTrue(shown(activity) instanceof LogFragment);
        // Nine drawer rows, headers included.
        assertEquals(9, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertTrue(bannerShown(activity));
        assertTrue(loggedEvent("app_opened"));

        AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(changeLog.isShowing());
        assertTrue(shadowOf(changeLog).getTitle().toString().contains("3.5.2"));
        changeLog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(0);
        assertFalse(changeLog.isShowing());

        // No account: the sync a second after launch does nothing
        App.idle(2000);
        // -1 means that no sync time was ever stored.
        assertEquals(-1, Utility.getLastSyncTime(activity));

        App.start();
        // The second start creates no new dialog, since the latest one is still the first start's.
        assertSame(changeLog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void drawerItemsOpenTheirScreensAndHeadersChangeNothing() {
        MainActivity activity = App.start();
        ListView drawer = activity.findViewById(R.id.left_drawer);
        // Indexed by drawer position; null marks the header rows at 0 and 3, which the loop skips.
        Class<?>[] fragments = {null, LogFragment.class, VehiclesFragment.class, null,
                CalcConsumptionFragment.class, CalcTripCostFragment.class};
        // The loop ends on position 1, so the log is shown again before the header tap below.
        for (int position : new int[]{2, 4, 5, 1}) {
            App.openDrawerItem(activity, position);
            assertEquals(fragments[position], shown(activity).getClass());
            assertEquals(position, drawer.getCheckedItemPosition());
            // The remove-ads item stays visible on every screen.
            assertTrue(activity.mRemoveAds.isVisible());
        }

        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_HEADER_CALCULATORS);
        assertTrue(shown(activity) instanceof LogFragment);
        // A header tap replaces nothing and keeps the log checked.
        assertEquals(MainActivity.DRAWER_ITEM_ITEM_FUEL_LOG, drawer.getCheckedItemPosition());

        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_SYNC);
        App.next(activity, AccountsActivity.class);
        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_SETTINGS);
        App.next(activity, SettingsActivity.class);
        // Sync and Settings open activities instead of fragments, so the checked row stays on the
        // log.
        assertEquals(MainActivity.DRAWER_ITEM_ITEM_FUEL_LOG, drawer.getCheckedItemPosition());
    }

    @Test
    public void helpDialogShowsItsLinksAndClosesWithOk() {
        MainActivity activity = App.start();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(help.isShowing());
        TextView developer = help.findViewById(R.id.helpDeveloperHyperlink);
        assertTrue(developer.getText().toString().contains("developer.example"));
        help.findViewById(R.id.helpOkButton).performClick();
        assertFalse(help.isShowing());
    }

    @Test
    public void feedbackWithoutAMailAppSaysSo() {
        MainActivity activity = App.start();
        // With activity checking on, starting an intent that no activity handles fails, which
        // sends the feedback path to its no-mail-app toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        assertEquals(activity.getString(R.string.msg_cannot_find_email_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeAdsWithoutPaymentKeepsTheAdsAndLogsTheCancel() {
        MainActivity activity = App.start();
        assertTrue(activity.mRemoveAds.isEnabled());
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        // Gives the purchase flow time to finish on the main looper.
        App.idle(500);
        assertTrue(loggedEvent("purchase_cancelled"));
        assertTrue(bannerShown(activity));
        assertTrue(activity.mRemoveAds.isEnabled());
    }

    @Test
    public void aPurchaseRemovesTheBannerAndIsRestoredOnANewPhone() throws Exception {
        MainActivity activity = App.start();
        // Set before the click so the purchase flow sees a paid store.
        setStorePaid(true);
        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        App.idle(500);
        assertFalse(bannerShown(activity));
        assertFalse(activity.mRemoveAds.isEnabled());
        assertTrue(loggedEvent("purchase_completed"));

        // The next start shows no banner
        activity = App.start();
        assertFalse(bannerShown(activity));
        assertFalse(activity.mRemoveAds.isEnabled());

        // A phone without the stored flag restores the past purchase
        Utility.setAreAdsRemoved(activity, false);
        activity = App.start();
        assertFalse(bannerShown(activity));
        assertFalse(activity.mRemoveAds.isEnabled());
        assertTrue(Utility.getAreAdsRemoved(activity));
    }
}
