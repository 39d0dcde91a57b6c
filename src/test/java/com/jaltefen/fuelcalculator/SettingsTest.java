/*
 * Checks that unit choices made on the settings screen carry through to the trip log and to the
 * consumption calculator. The test stores one trip and opens settings from the main menu. It sets
 * distance, fuel and consumption units through choose, then returns to the main screen and reads
 * the first log row and the calculator's result.
 */
package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Taps the setting with the title and picks the choice from its list. */
    private static void choose(SettingsActivity settings, int title, String choice) {
        // Scans every row of the preference list and clicks each row whose title equals the
        // resource's text. The choice then goes to the latest alert dialog, so if no row matches,
        // it lands in whatever dialog opened last.
        ListView list = settings.getListView();
        for (int position = 0; position < list.getCount(); position++) {
            if (settings.getString(title).equals(((Preference) list.getItemAtPosition(position)).getTitle().toString())) {
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        }
        App.choose(ShadowAlertDialog.getLatestAlertDialog(), choice);
    }

    @Test
    public void chosenUnitsShowInTheLogAndTheCalculator() {
        App.addTrip(App.addVehicle("Audi A4", 100), 1, 500, 40, 1.5, -1);
        MainActivity activity = App.start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = App.next(activity, SettingsActivity.class);
        choose(settings, R.string.pref_dist_units_title, "Miles");
        choose(settings, R.string.pref_fuel_units_title, "US gallons");
        choose(settings, R.string.pref_consumption_units_title, "Miles per US gallon");
        // The chosen consumption unit now shows as text somewhere in the settings list, which is
        // what this lookup finds.
        assertNotNull(App.findByText(settings.getListView(), "Miles per US gallon"));
        settings.finish();
        App.returnToMain();

        View row = ((ListView) activity.findViewById(R.id.listViewTrips)).getChildAt(0);
        // The stored 500 km and 40 L show as 500 / 1.609 = 310.7 mi and 40 / 3.785 = 10.6 US
        // gallons. The stored 8 L/100km becomes 235.2 / 8 = 29.4 mpg US.
        assertEquals("310.7", App.text(row, R.id.txtListItemDistance));
        assertEquals("mi", App.text(row, R.id.txtListItemDistanceUnits));
        assertEquals("10.6", App.text(row, R.id.txtListItemFuel));
        assertEquals("gal US", App.text(row, R.id.txtListItemFuelUnits));
        assertEquals("29.4", App.text(row, R.id.txtListItemConsumption));
        assertEquals("mpg US", App.text(row, R.id.txtListItemConsumptionUnits));

        App.openDrawerItem(activity, MainActivity.DRAWER_ITEM_ITEM_CALC_FUEL_CONSUMPTION);
        App.type(activity, R.id.edtDistance, "100");
        App.type(activity, R.id.edtFuel, "4");
        activity.findViewById(R.id.btnCalculate).performClick();
        assertEquals("mpg (US)", App.text(activity, R.id.txtLabelConsumption1));
        // 100 / 4 = 25.0, so the calculator reads its distance and fuel in the chosen miles and US
        // gallons.
        assertEquals("25.0", App.text(activity, R.id.txtConsumption1));
    }
}
