/*
 * Robolectric tests of the vehicle screen that MainActivity opens from its drawer. They cover the
 * list rows with average consumption and icon, adding a vehicle with name checks and an icon,
 * renaming, deleting, resetting an icon, and the info screen in kilometres and in miles. Each test
 * first writes its vehicles, trips, badges and unit preferences, then starts the app through App.
 * It then checks both what the screen shows and what was stored: database rows by name and icon
 * files by reference id. The tests expect a fresh start to already hold a vehicle named "My car".
 */
package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {
    /**
     * Milliseconds in one day; trip dates are counted in days from the epoch, plus half a day.
     */
    private static final long DAY = 86400000L;

    private static File icon(long referenceId) {
        // A vehicle's icon is a PNG named after its reference id in the app's private imageDir
        // folder (mode 0), so tests check icons by whether this file exists.
        return new File(App.context().getDir("imageDir", 0), referenceId + ".png");
    }

    private static MainActivity openVehicles() {
        MainActivity activity = App.start();
        // Starts the app fresh each time, so the drawer is closed and openDrawerItem opens it
        // before tapping the row.
        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_MANAGE_VEHICLES);
        return activity;
    }

    /** Rows by name: Audi A4, My car, ... */
    private static View row(MainActivity activity, int position) {
        // getChildAt counts the rows that are laid out, which for these short lists is all of
        // them.
        return ((ListView) activity.findViewById(R.id.listViewCars)).getChildAt(position);
    }

    private static Vehicle vehicle(String name) {
        MySQLiteHelper db = new MySQLiteHelper(App.context());
        // Column 0 is read as the id and column 1 as the name.
        android.database.Cursor cursor = db.getAllVehiclesAsCursor();
        // The do-while reads the current row before moving on, so it relies on the cursor arriving
        // already on its first row.
        do {
            if (cursor.getString(1).equals(name)) {
                return db.getVehicleById(cursor.getLong(0));
            }
        } while (cursor.moveToNext());
        // No vehicle has that name, for example once a rename has replaced it.
        return null;
    }

    /** Types into the add / rename dialog and taps Save; the dialog stays open on an error. */
    private static AlertDialog save(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) dialog.findViewById(R.id.etInputVehicleName)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(100);
        return dialog;
    }

    private static void longPressAndChoose(MainActivity activity, int position, int item) {
        row(activity, position).performLongClick();
        App.choose((AlertDialog) ShadowDialog.getLatestDialog(), activity.getString(item));
    }

    private static void addAudiWithTrips() {
        // Reference id 100 with the description "Blue", which App.addVehicle would leave empty;
        // both trips below point at this id.
        new MySQLiteHelper(App.context()).addVehicle(new Vehicle("Audi A4", "Blue", 100, -1, 1, 0, -1, 1));
        // At noon, so that the dates read the same in any time zone
        App.addTrip(100, DAY + DAY / 2, 500, 40, 1.5, -1);
        // 300 km on 18 L is 6 L/100km, against the first trip's 500 km on 40 L at 8 L/100km;
        // neither trip has an odometer reading (-1).
        App.addTrip(100, 2 * DAY + DAY / 2, 300, 18, 1.6, -1);
    }

    @Test
    public void theListShowsEachVehicleWithItsAverageConsumptionAndIcon() throws Exception {
        addAudiWithTrips();
        // Stores the badge icon for reference 100 before the list opens, so the row has an icon to
        // load.
        Utility.autoAddSingleBadge("Audi A4", 100, App.context());
        App.useMilesAndUsGallons();
        MainActivity activity = openVehicles();
        View audi = row(activity, 0);
        assertEquals("Audi A4", App.text(audi, R.id.txtListItemVehicleName));
        assertEquals("Blue", App.text(audi, R.id.txtListItemVehicleDescription));
        // The average is the mean of the per-trip figures, (8 + 6) / 2 = 7 L/100km, not 58 L over
        // 800 km (7.25); in US units 235.215 / 7 gives 33.6 mpg.
        assertEquals("33.6", App.text(audi, R.id.txtListItemVehicleConsumption));
        assertEquals("mpg US", App.text(audi, R.id.txtListItemVehicleConsumptionUnits));
        ImageView audiIcon = audi.findViewById(R.id.imgListItemVehicleIcon);
        // The icon loads off the main thread, so the test waits for it instead of asserting at
        // once.
        App.waitFor(() -> audiIcon.getDrawable() != null);

        View myCar = row(activity, 1);
        // "My car" has no description or trips, so the description is hidden and the consumption
        // reads "no data" with no units.
        assertEquals(View.GONE, myCar.findViewById(R.id.txtListItemVehicleDescription).getVisibility());
        assertEquals("no data", App.text(myCar, R.id.txtListItemVehicleConsumption));
        assertEquals("", App.text(myCar, R.id.txtListItemVehicleConsumptionUnits));

        // Opened again while it shows, the list still shows its vehicles
        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_MANAGE_VEHICLES);
        assertEquals("Audi A4", App.text(row(activity, 0), R.id.txtListItemVehicleName));
    }

    @Test
    public void addAVehicleWithItsBadgeOrAPickedPicture() throws Exception {
        MainActivity activity = openVehicles();
        shadowOf(activity).clickMenuItem(R.id.action_new_vehicle);
        // A blank name and the name of an existing vehicle are both refused.
        for (String refused : new String[]{" ", "My car"}) {
            AlertDialog dialog = save(refused);
            assertTrue(dialog.isShowing());
            assertNotNull(((TextView) dialog.findViewById(R.id.etInputVehicleName)).getError());
        }
        assertFalse(save("Ford Focus").isShowing());
        // Ford Focus gets an icon file without any picture being picked, while Zastava 750 below
        // gets none.
        assertTrue(icon(vehicle("Ford Focus").getReferenceId()).exists());

        shadowOf(activity).clickMenuItem(R.id.action_new_vehicle);
        save("Zastava 750");
        assertFalse(icon(vehicle("Zastava 750").getReferenceId()).exists());

        // A picked 400 x 600 picture is saved, fitted into 300 x 300, instead of the Lada badge
        File picture = new File(App.context().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).clickMenuItem(R.id.action_new_vehicle);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.imgVehicleIconNewVehicle).performClick();
        // Tapping the dialog's icon starts an ACTION_PICK for a result, and the test then answers
        // it with the file's URI.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        save("Lada Niva");
        Bitmap saved = BitmapFactory.decodeFile(icon(vehicle("Lada Niva").getReferenceId()).getPath());
        // Fitting 400 x 600 into 300 x 300 scales by 300 / 600 = 0.5, giving 200 x 300.
        assertEquals(200, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // My car plus the three added vehicles.
        assertEquals(4, ((ListView) activity.findViewById(R.id.listViewCars)).getChildCount());
    }

    @Test
    public void renameAVehicleKeepingItsReferenceAndIcon() {
        addAudiWithTrips();
        Utility.autoAddSingleBadge("Audi A4", 100, App.context());
        MainActivity activity = openVehicles();
        longPressAndChoose(activity, 0, R.string.context_menu_item_rename);
        // "My car" is refused as a duplicate, and the dialog stays open for the second try.
        assertTrue(save("My car").isShowing());
        assertFalse(save("Audi A6").isShowing());
        Vehicle renamed = vehicle("Audi A6");
        assertEquals(100, renamed.getReferenceId());
        // The rename keeps reference 100 and marks the row dirty (1).
        assertEquals(1, renamed.getDirty());
        assertTrue(icon(100).exists());
        assertEquals("Audi A6", App.text(row(activity, 0), R.id.txtListItemVehicleName));
        App.back();
        App.idle(1000);
    }

    @Test
    public void deleteAVehicleWithItsTripsButNeverTheLastOne() {
        addAudiWithTrips();
        Utility.autoAddSingleBadge("Audi A4", 100, App.context());
        Utility.setSelectedVehicleReferenceId(App.context(), 100);
        MainActivity activity = openVehicles();
        row(activity, 0).findViewById(R.id.imgListItemDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // This message is the one for a vehicle that still has trips; the Audi has two.
        assertEquals(activity.getString(R.string.alert_delete_vehicle_with_trips_message), shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle(100);

        Vehicle audi = vehicle("Audi A4");
        // The vehicle row is kept, flagged deleted and dirty, and its icon file is removed.
        assertEquals(1, audi.getDeleted());
        assertEquals(1, audi.getDirty());
        assertFalse(icon(100).exists());
        MySQLiteHelper db = new MySQLiteHelper(activity);
        assertEquals(0, db.getNonDeletedTripsAsCursor().getCount());
        // Its two trips leave the non-deleted list but still count among the trips to sync.
        assertEquals(2, db.getTripsToSyncAsCursor().getCount());
        // The deleted Audi was the selected vehicle, so the selection goes back to -1.
        assertEquals(-1, Utility.getSelectedVehicleReferenceId(activity));
        assertEquals(1, ((ListView) activity.findViewById(R.id.listViewCars)).getChildCount());

        // Only "My car" is left; deleting it shows an error and leaves it undeleted.
        row(activity, 0).findViewById(R.id.imgListItemDelete).performClick();
        assertEquals(activity.getString(R.string.alert_delete_vehicle_error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(0, vehicle("My car").getDeleted());
        // Closes the app, then lets a second of queued work run before the test ends.
        App.back();
        App.idle(1000);
    }

    @Test
    public void resetAVehiclesIcon() {
        addAudiWithTrips();
        Utility.autoAddSingleBadge("Audi A4", 100, App.context());
        MainActivity activity = openVehicles();
        longPressAndChoose(activity, 0, R.string.context_menu_item_reset_icon);
        // Reset removes the stored icon file.
        assertFalse(icon(100).exists());
    }

    @Test
    public void vehicleInfoInKilometresAndInMilesWithNoDataShownAsADash() {
        addAudiWithTrips();
        MainActivity activity = openVehicles();
        row(activity, 0).findViewById(R.id.imgListItemInfo).performClick();
        VehicleInfoActivity info = App.next(activity, VehicleInfoActivity.class);
        // 500 + 300 km and 40 + 18 L.
        assertEquals("800 km", App.text(info, R.id.txtVehicleInfoTotalDistance));
        assertEquals("58 L", App.text(info, R.id.txtVehicleInfoTotalFuel));
        assertEquals("2", App.text(info, R.id.txtVehicleInfoNumberOfTrips));
        // Trip labels come from the L/100km figures: the 6 L/100km trip is dated 3 January and the
        // 8 L/100km one 2 January, both at noon.
        assertEquals("6 L/100km - (03 Jan 70)", App.text(info, R.id.txtVehicleInfoMinConsumption));
        assertEquals("7 L/100km", App.text(info, R.id.txtVehicleInfoAverageConsumption));
        assertEquals("8 L/100km - (02 Jan 70)", App.text(info, R.id.txtVehicleInfoMaxConsumption));
        // 1.6 is the later trip's price; neither the plain average (1.55) nor the fuel-weighted
        // one gives it.
        assertEquals("1.6 €/L", App.text(info, R.id.txtVehicleInfoFuelPrice));
        // 7 L/100km is 0.07 L/km, and 0.07 × 1.6 = 0.112.
        assertEquals("0.112 €/km", App.text(info, R.id.txtVehicleInfoTravelCost));

        App.useMilesAndUsGallons();
        row(activity, 0).findViewById(R.id.imgListItemInfo).performClick();
        info = App.next(activity, VehicleInfoActivity.class);
        // 800 / 1.609344 = 497.1 mi and 58 / 3.785 = 15.32 gal US.
        assertEquals("497.1 mi", App.text(info, R.id.txtVehicleInfoTotalDistance));
        assertEquals("15.32 gal US", App.text(info, R.id.txtVehicleInfoTotalFuel));
        // In mpg the 6 L/100km trip is the highest figure (39.2) but stays in the Min line, and
        // the 8 L/100km trip gives 29.4 under Max.
        assertEquals("39.2 mpg US - (03 Jan 70)", App.text(info, R.id.txtVehicleInfoMinConsumption));
        assertEquals("33.6 mpg US", App.text(info, R.id.txtVehicleInfoAverageConsumption));
        assertEquals("29.4 mpg US - (02 Jan 70)", App.text(info, R.id.txtVehicleInfoMaxConsumption));
        // 1.6 × 3.785 = 6.06 €/gal, and 0.112 × 1.609 = 0.18 €/mi.
        assertEquals("6.06 €/gal US", App.text(info, R.id.txtVehicleInfoFuelPrice));
        assertEquals("0.18 €/mi", App.text(info, R.id.txtVehicleInfoTravelCost));

        row(activity, 1).findViewById(R.id.imgListItemInfo).performClick();
        info = App.next(activity, VehicleInfoActivity.class);
        // "My car" has no trips, so every figure that needs one shows a dash.
        assertEquals("0", App.text(info, R.id.txtVehicleInfoNumberOfTrips));
        for (int id : new int[]{R.id.txtVehicleInfoMinConsumption, R.id.txtVehicleInfoAverageConsumption,
                R.id.txtVehicleInfoMaxConsumption, R.id.txtVehicleInfoFuelPrice, R.id.txtVehicleInfoTravelCost}) {
            assertEquals("-", App.text(info, id));
        }
        App.click(info, info.getString(R.string.btn_close));
        // The close button finishes the info screen.
        assertTrue(info.isFinishing());
    }

    @Test
    public void vehicleInfoOfALogLongerThanOneCursorWindow() {
        App.addVehicle("Audi A4", 100);
        // A recursive CTE counts 1 to 20000 and inserts one trip per day, each 100 km on 5 L, all
        // for reference '100'.
        new MySQLiteHelper(App.context()).getWritableDatabase().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL "
                + "SELECT i + 1 FROM n WHERE i < 20000) INSERT INTO trip (date, car_reference_id, distance, fuel) "
                + "SELECT i * 86400000, '100', 100, 5 FROM n");
        MainActivity activity = openVehicles();
        // Every trip is 5 L/100km, so the mean is 5; 20000 × 100 km gives 2000000 km.
        assertEquals("5", App.text(row(activity, 0), R.id.txtListItemVehicleConsumption));
        row(activity, 0).findViewById(R.id.imgListItemInfo).performClick();
        VehicleInfoActivity info = App.next(activity, VehicleInfoActivity.class);
        assertEquals("20000", App.text(info, R.id.txtVehicleInfoNumberOfTrips));
        assertEquals("2000000 km", App.text(info, R.id.txtVehicleInfoTotalDistance));
    }
}
