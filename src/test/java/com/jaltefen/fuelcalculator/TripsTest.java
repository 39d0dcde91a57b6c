/*
 * Tests the trip log on the main screen, the new-trip and edit-trip forms, deleting from the log,
 * and opening databases written by older schema versions. Data is set up through App's helpers and
 * read back through MySQLiteHelper, so each test checks both what a screen shows and what is
 * stored. Trips are stored in kilometres and litres, and the tests switch the display units
 * through preferences to check the conversions. row joins a log row's texts into one string, so a
 * whole row is compared at once.
 */
package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripsTest {
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000.
     */
    private static final long DAY = 86400000L;

    private static ListView trips(MainActivity activity) {
        return activity.findViewById(R.id.listViewTrips);
    }

    /** The row's distance, fuel and consumption with their units, and its vehicle. */
    private static String row(MainActivity activity, int position) {
        // A row reads as "vehicle: distance units, fuel units, consumption units", the format the
        // assertions below compare against.
        View row = trips(activity).getChildAt(position);
        return App.text(row, R.id.txtListItemCar) + ": " + App.text(row, R.id.txtListItemDistance) + " "
                + App.text(row, R.id.txtListItemDistanceUnits) + ", " + App.text(row, R.id.txtListItemFuel) + " "
                + App.text(row, R.id.txtListItemFuelUnits) + ", " + App.text(row, R.id.txtListItemConsumption) + " "
                + App.text(row, R.id.txtListItemConsumptionUnits);
    }

    private static Trip newestTrip() {
        // Moves to the last row of all trips and loads that row's id through a second helper.
        Cursor cursor = new MySQLiteHelper(App.context()).getAllTripsAsCursor();
        cursor.moveToLast();
        return new MySQLiteHelper(App.context()).getTripById(cursor.getLong(0));
    }

    private static int tripCount() {
        return new MySQLiteHelper(App.context()).getAllTripsAsCursor().getCount();
    }

    private static void markSynced() {
        // Clears every trip's dirty flag, so a dirty value of 1 afterwards proves the screen under
        // test set it.
        new MySQLiteHelper(App.context()).getWritableDatabase().execSQL("UPDATE trip SET dirty = 0");
    }

    @Test
    public void theLogListsTripsOfAllVehiclesOrOfTheChosenOneInTheUnitsOfSettings() {
        App.addTrip(App.addVehicle("Audi A4", 100), 10 * DAY, 500, 40, 1.5, -1);
        App.addTrip(App.addVehicle("Volvo V70", 200), 20 * DAY, 100, 6, -1, -1);
        MainActivity activity = App.start();
        assertEquals(2, trips(activity).getChildCount());
        // Row 0 is the Volvo's trip, added with 20 * DAY against the Audi's 10 * DAY. 6 L over 100
        // km is 6 L/100km, and 40 L over 500 km is 40 / 500 * 100 = 8 L/100km.
        assertEquals("Volvo V70: 100 km, 6 L, 6 L/100km", row(activity, 0));
        assertEquals("Audi A4: 500 km, 40 L, 8 L/100km", row(activity, 1));

        // Spinner rows: all vehicles, then Audi A4, My car, Volvo V70
        ((Spinner) activity.findViewById(R.id.spnLogVehicles)).setSelection(1);
        // Position 1 is the Audi, so the log keeps one row and the selected reference id becomes
        // 100.
        App.idle(100);
        assertEquals(1, trips(activity).getChildCount());
        assertEquals(100, Utility.getSelectedVehicleReferenceId(activity));

        App.setPreference(R.string.pref_dist_units_key, R.string.pref_dist_units_value_miles);
        App.setPreference(R.string.pref_fuel_units_key, R.string.pref_fuel_units_value_gallons_uk);
        App.setPreference(R.string.pref_consumption_units_key, R.string.pref_consumption_units_value_mpg_uk);
        activity = App.start();
        assertEquals(1, trips(activity).getChildCount());
        // After a fresh start with the new units: 500 km = 310.7 mi, 40 L / 4.546 = 8.8 UK
        // gallons, and 282.5 / 8 = 35.31 mpg UK.
        assertEquals("Audi A4: 310.7 mi, 8.8 gal UK, 35.31 mpg UK", row(activity, 0));
    }

    @Test
    public void aRowKeepsTheIconOfItsOwnVehicleWhicheverIconLoadEndsLast() throws Exception {
        App.addTrip(App.addVehicle("Audi A4", 100), 10 * DAY, 500, 40, 1.5, -1);
        App.addTrip(App.addVehicle("Volvo V70", 200), 20 * DAY, 100, 6, -1, -1);
        // Writes one PNG per reference, reference / 10 pixels wide (10 for 100, 20 for 200), so
        // the width shown on screen tells which icon was drawn.
        for (long reference : new long[]{100, 200}) {
            try (FileOutputStream out = new FileOutputStream(new File(App.context().getDir("imageDir", 0), reference + ".png"))) {
                Bitmap.createBitmap((int) reference / 10, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        Utility.setSelectedVehicleReferenceId(App.context(), 200);
        List<Runnable> loads = new ArrayList<>();
        // Async tasks are queued into loads instead of running, so the test decides the order in
        // which they finish.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivity activity = App.start();
        // The Volvo's row view is bound again to the Audi's trip; its loads end newest first
        ((Spinner) activity.findViewById(R.id.spnLogVehicles)).setSelection(1);
        App.idle(100);
        // Running from last to first makes the earliest queued load, the Volvo's, complete after
        // the Audi's.
        for (int i = loads.size() - 1; i >= 0; i--) {
            loads.get(i).run();
        }
        App.idle(100);
        assertEquals("Audi A4", App.text(trips(activity).getChildAt(0), R.id.txtListItemCar));
        ImageView icon = trips(activity).getChildAt(0).findViewById(R.id.imgListItemIcon);
        // Width 10 is the Audi's bitmap, so the Volvo's late result did not land in the reused
        // row.
        assertEquals(10, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void addATripByTripDistanceOrByOdometer() {
        long audi = App.addVehicle("Audi A4", 100);
        // The last argument is the Audi's odometer reading, 10000, which the form later offers as
        // its hint.
        App.addTrip(audi, DAY, 500, 40, 1.5, 10000);
        MainActivity activity = App.start();
        int before = tripCount();

        // Bad or empty numbers: each field shows its error and nothing is saved
        shadowOf(activity).clickMenuItem(R.id.action_new_trip);
        TripNewActivity form = App.next(activity, TripNewActivity.class);
        // An empty distance, a fuel of 0 and a price that is not a number each get an error on
        // their own field.
        App.type(form, R.id.etInputFuel, "0");
        App.type(form, R.id.etInputFuelPrice, "x");
        App.click(form, form.getString(R.string.btn_save));
        assertNotNull(((TextView) form.findViewById(R.id.etInputDistanceOrOdometer)).getError());
        assertNotNull(((TextView) form.findViewById(R.id.etInputFuel)).getError());
        assertNotNull(((TextView) form.findViewById(R.id.etInputFuelPrice)).getError());
        assertFalse(form.isFinishing());
        assertEquals(before, tripCount());

        // Trip distance, in miles and US gallons, a comma as the decimal point, no price
        App.useMilesAndUsGallons();
        shadowOf(activity).clickMenuItem(R.id.action_new_trip);
        form = App.next(activity, TripNewActivity.class);
        App.type(form, R.id.etInputDistanceOrOdometer, "100");
        App.type(form, R.id.etInputFuel, "2,5");
        App.click(form, form.getString(R.string.btn_save));
        assertTrue(form.isFinishing());
        Trip trip = newestTrip();
        // 100 mi = 160.93 km, and 2,5 US gallons = 2.5 * 3.785 = 9.46 L. The price and odometer
        // left empty are stored as -1.
        assertEquals(160.93, trip.getDistanceKm(), 0.01);
        assertEquals(9.46, trip.getFuelL(), 0.01);
        assertEquals(-1, trip.getPriceL(), 0);
        assertEquals(-1, trip.getOdometerKm(), 0);
        // A new trip is stored as dirty, waiting for sync.
        assertEquals(1, trip.getDirty());

        // Odometer mode (the settings' distance type), in km: the distance comes from the last reading
        App.setPreference(R.string.pref_dist_units_key, R.string.pref_dist_units_value_kilometers);
        App.setPreference(R.string.pref_fuel_units_key, R.string.pref_fuel_units_value_litres);
        App.setPreference(R.string.pref_dist_type_key, R.string.pref_dist_type_value_odometer);
        // Selecting the Audi makes the form show its last reading, 10000, as the odometer hint.
        Utility.setSelectedVehicleReferenceId(activity, audi);
        shadowOf(activity).clickMenuItem(R.id.action_new_trip);
        form = App.next(activity, TripNewActivity.class);
        TextView odometer = form.findViewById(R.id.etInputDistanceOrOdometer);
        assertEquals(View.VISIBLE, form.findViewById(R.id.layoutInputDistance).getVisibility());
        assertEquals("10000", odometer.getHint().toString());
        odometer.requestFocus();
        odometer.setText("10600");
        // Moving focus off the odometer field fills the distance with 10600 - 10000 = 600.
        form.findViewById(R.id.etInputFuel).requestFocus();
        assertEquals("600", App.text(form, R.id.etInputDistance));
        App.type(form, R.id.etInputFuel, "42");
        App.type(form, R.id.etInputFuelPrice, "1.6");
        App.click(form, form.getString(R.string.btn_save));
        trip = newestTrip();
        // The trip goes to the selected vehicle and stores both the reading and the derived
        // distance, with a price of 1.6 per litre.
        assertEquals(audi, trip.getCarReferenceId());
        assertEquals(10600, trip.getOdometerKm(), 0);
        assertEquals(600, trip.getDistanceKm(), 0);
        assertEquals(1.6, trip.getPriceL(), 0);

        App.returnToMain();
        // The log now holds the setup trip plus the two trips saved here.
        assertEquals(3, trips(activity).getChildCount());
    }

    @Test
    public void editATripInThePreferredUnits() {
        App.addTrip(App.addVehicle("Audi A4", 100), DAY, 500, 40, 1.5, -1);
        // Dirty is 0 before the edit, so it reaching 1 shows which save went through.
        markSynced();
        App.useMilesAndUsGallons();
        MainActivity activity = App.start();
        ListView list = trips(activity);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        TripEditActivity form = App.next(activity, TripEditActivity.class);
        // The edit screen receives the row's id as a string extra named SELECTED_TRIP_ID.
        assertEquals(String.valueOf(list.getItemIdAtPosition(0)), form.getIntent().getStringExtra("SELECTED_TRIP_ID"));
        assertEquals("310.7", App.text(form, R.id.etInputDistanceOrOdometer));
        assertEquals("10.6", App.text(form, R.id.etInputFuel));
        // The stored 500 km, 40 L and 1.5 per litre show as 310.7 mi, 10.6 US gallons and 1.5 *
        // 3.785 = 5.68 per US gallon.
        assertEquals("5.68", App.text(form, R.id.etInputFuelPrice));

        // An emptied fuel field blocks the save: the field shows an error, the screen stays open
        // and the trip is still not dirty.
        App.type(form, R.id.etInputFuel, "");
        App.click(form, form.getString(R.string.btn_save));
        assertNotNull(((TextView) form.findViewById(R.id.etInputFuel)).getError());
        assertFalse(form.isFinishing());
        assertEquals(0, newestTrip().getDirty());

        App.type(form, R.id.etInputFuel, "10");
        App.click(form, form.getString(R.string.btn_save));
        assertTrue(form.isFinishing());
        Trip trip = newestTrip();
        // 10 US gallons = 37.85 L. The tolerances allow for the rounded texts being read back:
        // 310.7 mi is 500.02 km, and 5.68 per US gallon is 1.5005 per litre.
        assertEquals(37.85, trip.getFuelL(), 0.01);
        assertEquals(500, trip.getDistanceKm(), 0.1);
        assertEquals(1.5, trip.getPriceL(), 0.001);
        assertEquals(1, trip.getDirty());
    }

    @Test
    public void deleteATripFromTheLog() {
        App.addTrip(App.addVehicle("Audi A4", 100), DAY, 500, 40, 1.5, -1);
        markSynced();
        MainActivity activity = App.start();
        ListView list = trips(activity);
        // The id is read before the delete, because the row then leaves the list.
        long id = list.getItemIdAtPosition(0);
        list.getChildAt(0).performLongClick();
        // A long click opens a menu dialog, and choosing delete opens a confirmation whose
        // positive button carries out the delete.
        App.choose((AlertDialog) ShadowDialog.getLatestDialog(), activity.getString(R.string.context_menu_item_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(100);
        assertEquals(0, list.getChildCount());
        // The trip stays in the database, marked deleted and dirty, so a sync can pass the
        // deletion on.
        Trip trip = new MySQLiteHelper(activity).getTripById(id);
        assertEquals(1, trip.getDeleted());
        assertEquals(1, trip.getDirty());
        // Leaving the app within the second, before the sync that follows the change
        App.back();
        App.idle(1000);
    }

    @Test
    public void anOldDatabaseOpensUpgradedWithItsTripsStillJoinedToTheirVehicles() throws Exception {
        // One schema per old version, 1 to 3. Versions 1 and 2 join trips to cars by car_id.
        // Version 3 joins them by a text car_reference_id matched to the car's reference_id.
        String[][] schemas = {
                {"CREATE TABLE car (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
                        "CREATE TABLE trip (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, car_id INTEGER, distance REAL, fuel REAL, comment TEXT)",
                        "INSERT INTO car (_id, name) VALUES (?, ?)"},
                {"CREATE TABLE car (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, description TEXT DEFAULT '')",
                        "CREATE TABLE trip (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, car_id INTEGER, distance REAL, fuel REAL, comment TEXT)",
                        "INSERT INTO car (_id, name) VALUES (?, ?)"},
                {"CREATE TABLE car ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', description TEXT DEFAULT '', reference_id INTEGER NOT NULL DEFAULT -1, global_id INTEGER NOT NULL DEFAULT -1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, server_row_version INTEGER NOT NULL DEFAULT -1, local_timestamp INTEGER NOT NULL DEFAULT -1 )",
                        "CREATE TABLE trip ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, car_reference_id TEXT, distance REAL, fuel REAL, comment TEXT DEFAULT '', global_id INTEGER NOT NULL DEFAULT -1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, server_row_version INTEGER NOT NULL DEFAULT -1, local_timestamp INTEGER NOT NULL DEFAULT -1 )",
                        "INSERT INTO car (_id, name, reference_id) VALUES (?, ?, ?)"}};
        // Vehicle icons live in imageDir, named by reference id. An empty 3.png is created each
        // round to see where the upgrade leaves it.
        File images = new ContextWrapper(App.context()).getDir("imageDir", 0);
        for (int version = 1; version <= 3; version++) {
            // Each round rebuilds TripDB from scratch with one Audi keyed 3 and one trip on it of
            // 500 km and 40 L.
            App.context().deleteDatabase("TripDB");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(App.context().getDatabasePath("TripDB"), null);
            old.execSQL(schemas[version - 1][0]);
            old.execSQL(schemas[version - 1][1]);
            old.execSQL(schemas[version - 1][2], version < 3 ? new Object[]{3, "Audi A4"} : new Object[]{1, "Audi A4", 3});
            old.execSQL(version < 3 ? "INSERT INTO trip (date, car_id, distance, fuel, comment) VALUES (?, ?, ?, ?, ?)"
                    : "INSERT INTO trip (date, car_reference_id, distance, fuel, comment) VALUES (?, ?, ?, ?, ?)",
                    new Object[]{1, version < 3 ? 3 : "3", 500, 40, ""});
            // The stored version tells MySQLiteHelper which upgrade steps to run when the app
            // opens the file.
            old.setVersion(version);
            old.close();
            new File(images, "3.png").createNewFile();

            MainActivity activity = App.start();
            // The joined row shows the trip still belongs to the Audi after the upgrade to version
            // 4.
            assertEquals("version " + version, "Audi A4: 500 km, 40 L, 8 L/100km", row(activity, 0));
            MySQLiteHelper db = new MySQLiteHelper(activity);
            assertEquals(4, db.getReadableDatabase().getVersion());
            Trip trip = newestTrip();
            // Columns the old schemas lacked read back as -1.
            assertEquals(-1, trip.getOdometerKm(), 0);
            assertEquals(-1, trip.getPriceL(), 0);
            long reference = trip.getCarReferenceId();
            // Versions 1 and 2 get a reference other than 3, while version 3 keeps 3. Either way
            // the icon file must now be named after the trip's reference, and deleting it empties
            // the folder for the next round.
            assertEquals(version < 3, reference != 3);
            assertTrue(new File(images, reference + ".png").delete());
        }
    }
}
