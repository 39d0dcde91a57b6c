package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import webservice.WebServiceStandIn;

/** Runs against the web-service stand-in, which keeps its accounts while the tests run. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    @Before
    public void webService() throws Exception {
        WebServiceStandIn.start();
    }

    private static String newEmail() {
        return "driver-" + UUID.randomUUID() + "@mail.example";
    }

    /** Registers and logs in through AccountsWebService, as the accounts screen does. */
    private static void logIn() {
        String email = newEmail();
        // Both calls return the string Success when they succeed. The login is needed because
        // registering alone leaves the stored API key empty, as the register test checks.
        assertEquals("Success", AccountsWebService.createAccount(App.context(), "Driver", email, "secret"));
        assertEquals("Success", AccountsWebService.login(App.context(), email, "secret"));
    }

    private static AccountsActivity openAccounts() {
        MainActivity activity = App.start();
        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_SYNC);
        return App.next(activity, AccountsActivity.class);
    }

    private static void waitForToast(int text) throws InterruptedException {
        String expected = App.context().getString(text);
        // Polls until the most recent toast carries the resource's text. An older toast with the
        // same text, if still the latest, would satisfy the wait at once.
        App.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the app and waits for the sync that follows the launch. */
    private static MainActivity startAndSync() throws InterruptedException {
        // Resetting the last sync time to -1 first lets the wait below tell the new sync apart
        // from any earlier one.
        Utility.setLastSyncTime(App.context(), -1);
        MainActivity activity = App.start();
        // Gives the launch's main-looper tasks a simulated second before polling starts.
        App.idle(1000);
        App.waitFor(() -> Utility.getLastSyncTime(activity) != -1);
        return activity;
    }

    private static int unsynced() {
        MySQLiteHelper db = new MySQLiteHelper(App.context());
        // Zero means every local vehicle and trip row has reached the service.
        return db.getVehiclesToSyncAsCursor().getCount() + db.getTripsToSyncAsCursor().getCount();
    }

    @Test
    public void registerAnAccountThenTheSameEmailAgain() throws Exception {
        AccountsActivity accounts = openAccounts();
        App.type(accounts, R.id.etRegisterName, "Driver");
        App.type(accounts, R.id.etRegisterEmail, "not an e-mail");
        App.type(accounts, R.id.etRegisterPassword, "secret");
        App.click(accounts, accounts.getString(R.string.accounts_register_title));
        // The error is set on the e-mail field right after the click, with no wait.
        assertNotNull(((TextView) accounts.findViewById(R.id.etRegisterEmail)).getError());

        App.type(accounts, R.id.etRegisterEmail, newEmail());
        App.click(accounts, accounts.getString(R.string.accounts_register_title));
        waitForToast(R.string.accounts_register_success);
        App.click(accounts, accounts.getString(R.string.accounts_register_title));
        // A second registration with the same address ends in the email-exists toast.
        waitForToast(R.string.accounts_email_exists);
        // Registering does not log in: the stored API key stays empty.
        assertEquals("", Utility.getAccountApiKey(accounts));
    }

    @Test
    public void logInStoresTheAccountButNotWithAWrongPassword() throws Exception {
        String email = newEmail();
        assertEquals("Success", AccountsWebService.createAccount(App.context(), "Driver", email, "secret"));
        AccountsActivity accounts = openAccounts();
        App.type(accounts, R.id.etLoginEmail, email);
        App.type(accounts, R.id.etLoginPassword, "wrong");
        App.click(accounts, accounts.getString(R.string.accounts_login_title));
        waitForToast(R.string.accounts_incorrect_credentials);
        // A wrong password stores nothing.
        assertEquals("", Utility.getAccountApiKey(accounts));

        App.type(accounts, R.id.etLoginPassword, "secret");
        App.click(accounts, accounts.getString(R.string.accounts_login_title));
        waitForToast(R.string.accounts_login_success);
        // A successful login stores a 32-character API key and shows the sync section with the
        // account's name and e-mail.
        assertEquals(32, Utility.getAccountApiKey(accounts).length());
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.layoutAccountsSync).getVisibility());
        assertEquals("Driver", App.text(accounts, R.id.txtAccountName));
        assertEquals(email, App.text(accounts, R.id.txtAccountEmail));
    }

    @Test
    public void aManualSyncPushesThePhonesDataAndShowsWhenItRan() throws Exception {
        logIn();
        App.addTrip(App.addVehicle("Ford Focus", 100), DAY, 500, 40, 1.5, -1);
        // Auto sync is off, so the only sync is the one the button starts.
        Utility.setAutoSyncStatus(App.context(), false);
        AccountsActivity accounts = openAccounts();
        assertEquals(accounts.getString(R.string.accounts_time_since_last_sync_never),
                App.text(accounts, R.id.txtAccountsSyncLastSyncedValue));
        // Three rows wait to sync: the added vehicle, its trip and one vehicle row that was
        // already there.
        assertEquals(3, unsynced());

        App.click(accounts, accounts.getString(R.string.btn_accounts_sync));
        App.waitFor(() -> Utility.getLastSyncTime(accounts) != -1);
        // The sync icon turns until the sync has ended, then stops and shows the time
        Animation turn = accounts.findViewById(R.id.imgSyncIcon).getAnimation();
        long now = SystemClock.uptimeMillis();
        // Steps the icon's animation by hand through 125 frames of 16 ms each, covering two
        // seconds from now. The checks below read the state the screen is left in afterwards.
        for (long time = now; time < now + 2000; time += 16) {
            turn.getTransformation(time, new Transformation());
        }
        // After the sync nothing is left to push. The last-synced label is visible and reads just
        // now, and the sync button is enabled.
        assertEquals(0, unsynced());
        assertEquals(accounts.getString(R.string.accounts_time_since_last_sync_just_now),
                App.text(accounts, R.id.txtAccountsSyncLastSyncedValue));
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.txtAccountsSyncLastSyncedValue).getVisibility());
        assertTrue(accounts.findViewById(R.id.btnAccountsSync).isEnabled());
    }

    @Test
    public void automaticSyncsAfterLaunchAndAfterAChangeWaitForTheSwitch() throws Exception {
        logIn();
        AccountsActivity accounts = openAccounts();
        // The launch inside openAccounts brings a sync, which is awaited here before auto sync is
        // switched off.
        App.waitFor(() -> Utility.getLastSyncTime(accounts) != -1);
        accounts.findViewById(R.id.switchAutoSync).performClick();
        assertFalse(Utility.getAutoSyncStatus(accounts));
        App.addVehicle("Ford Focus", 100);
        // Relaunches with auto sync off. A simulated second, a real second and another idle give
        // any sync the chance to run, yet the new vehicle must still be unsynced.
        App.start();
        App.idle(1000);
        Thread.sleep(1000);
        App.idle(0);
        assertEquals(1, unsynced());

        // Turning the switch back on lets the next launch sync the vehicle.
        accounts.findViewById(R.id.switchAutoSync).performClick();
        MainActivity activity = startAndSync();
        assertEquals(0, unsynced());

        // A change is synced a second later, also when the screen is left within that second
        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_MANAGE_VEHICLES);
        shadowOf(activity).clickMenuItem(R.id.action_new_vehicle);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.etInputVehicleName)).setText("Opel Astra");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The vehicle saved from the dialog is one row waiting to sync.
        assertEquals(1, unsynced());
        App.back();
        App.idle(1000);
        App.waitFor(() -> unsynced() == 0);
    }

    @Test
    public void aSyncThatTheServiceRefusesSaysSoAndChangesNothing() throws Exception {
        Utility.setAccountApiKey(App.context(), "a-key-the-service-never-gave");
        Utility.setAutoSyncStatus(App.context(), false);
        AccountsActivity accounts = openAccounts();
        App.click(accounts, accounts.getString(R.string.btn_accounts_sync));
        waitForToast(R.string.sync_error_generic_error_message);
        // The one pre-existing vehicle row stays unsynced, and the last sync time stays at -1.
        assertEquals(1, unsynced());
        assertEquals(-1, Utility.getLastSyncTime(accounts));
    }

    /** Keeps this phone's database aside and puts the other phone's in its place; none is a new install. */
    private static void switchPhone(File keepAs, File other) throws Exception {
        // TripDB is the database file the app opens. Copying it aside and deleting it hands the
        // device over to the other phone.
        File database = App.context().getDatabasePath("TripDB");
        Files.copy(database.toPath(), keepAs.toPath(), StandardCopyOption.REPLACE_EXISTING);
        App.context().deleteDatabase("TripDB");
        // Without a saved file for the other phone, the app starts with no database, as on a new
        // install.
        if (other.exists()) {
            Files.copy(other.toPath(), database.toPath());
        }
    }

    /** Edits the newest trip as the trip screen does, at the given time in seconds. */
    private static void editNewestTrip(double fuel, long timestamp) {
        MySQLiteHelper db = new MySQLiteHelper(App.context());
        // Reads the id from column 0 of the non-deleted trips cursor and loads that trip to edit
        // it.
        Trip trip = db.getTripById(db.getNonDeletedTripsAsCursor().getLong(0));
        trip.setFuelL(fuel);
        // The dirty flag makes the next sync push the trip, and the timestamp is what decides
        // which of two edits wins.
        trip.setDirty(1);
        trip.setLocalTimestamp(timestamp);
        db.updateTrip(trip);
    }

    private static double newestTripFuel() {
        // Column 4 of the non-deleted trips cursor holds the fuel in litres, matching what
        // editNewestTrip writes.
        return new MySQLiteHelper(App.context()).getNonDeletedTripsAsCursor().getDouble(4);
    }

    @Test
    public void whenBothPhonesEditATripTheLaterEditWins() throws Exception {
        logIn();
        App.addTrip(App.addVehicle("Ford Focus", 100), DAY, 500, 40, 1.5, -1);
        startAndSync();
        File phoneA = new File(App.context().getCacheDir(), "phoneA");
        File phoneB = new File(App.context().getCacheDir(), "phoneB");
        // Phone B starts from the phoneB file if one exists, otherwise with no database, and its
        // sync fills it from the service.
        switchPhone(phoneA, phoneB);
        startAndSync();

        // The server's edit is the later one
        editNewestTrip(25, 1000);
        startAndSync();
        switchPhone(phoneB, phoneA);
        editNewestTrip(30, 500);
        startAndSync();
        assertEquals(25, newestTripFuel(), 0);

        // The phone's edit is the later one
        switchPhone(phoneA, phoneB);
        // B pushes 26 at time 2000. A then edits to 31 at time 3000, which beats the server's
        // copy, and B picks up 31 on its next sync.
        editNewestTrip(26, 2000);
        startAndSync();
        switchPhone(phoneB, phoneA);
        editNewestTrip(31, 3000);
        startAndSync();
        assertEquals(31, newestTripFuel(), 0);
        switchPhone(phoneA, phoneB);
        startAndSync();
        assertEquals(31, newestTripFuel(), 0);
        assertEquals(0, unsynced());
    }

    @Test
    public void twoPhonesOnOneAccountEndUpWithTheSameVehiclesAndTrips() throws Exception {
        logIn();
        long ford = App.addVehicle("Ford Focus", 100);
        App.addTrip(ford, DAY, 500, 40, 1.5, -1);
        App.addTrip(ford, 2 * DAY, 300, 20, 1.6, -1);
        startAndSync();
        File phoneA = new File(App.context().getCacheDir(), "phoneA");

        // The second phone: a new install on the same account
        switchPhone(phoneA, new File(App.context().getCacheDir(), "none"));
        Utility.deleteAllImages(App.context());
        MainActivity phoneB = startAndSync();
        MySQLiteHelper db = new MySQLiteHelper(phoneB);
        // The new install ends with three vehicles and both trips in its log, and the Ford's icon
        // is saved under its reference id.
        assertEquals(3, db.getNonDeletedVehiclesAsCursor().getCount());
        assertEquals(2, db.getNonDeletedTripsAsCursor().getCount());
        assertEquals(2, ((ListView) phoneB.findViewById(R.id.listViewTrips)).getChildCount());
        assertTrue(Utility.loadImageFromStorage(phoneB, ford + ".png") != null
                && new File(phoneB.getDir("imageDir", 0), ford + ".png").exists());

        // It edits the newer trip and deletes the older one
        android.database.Cursor trips = db.getNonDeletedTripsAsCursor();
        // Row 0 is the newer trip. moveToNext then puts the cursor on the older trip, which is the
        // one marked deleted.
        Trip newer = db.getTripById(trips.getLong(0));
        trips.moveToNext();
        newer.setFuelL(25);
        newer.setDirty(1);
        db.updateTrip(newer);
        db.markTripDeleted(trips.getLong(0));
        startAndSync();

        // Back on the first phone
        switchPhone(new File(App.context().getCacheDir(), "phoneB"), phoneA);
        MainActivity first = startAndSync();
        db = new MySQLiteHelper(first);
        assertEquals(3, db.getNonDeletedVehiclesAsCursor().getCount());
        trips = db.getNonDeletedTripsAsCursor();
        assertEquals(1, trips.getCount());
        // Only the edited trip remains, with 25 L in column 4.
        assertEquals(25, trips.getDouble(4), 0);
        assertEquals(1, ((ListView) first.findViewById(R.id.listViewTrips)).getChildCount());
    }
}
