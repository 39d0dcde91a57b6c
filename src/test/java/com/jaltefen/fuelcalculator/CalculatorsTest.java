/*
 * Drives the two calculator screens through the drawer with typed input and checks the shown
 * results, using App to start MainActivity and to add vehicles and trips.
 */
package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorsTest {

    private static MainActivity open(int drawerItem) {
        MainActivity activity = App.start();
        App.openDrawerItem(activity, drawerItem);
        return activity;
    }

    private static void calculate(MainActivity activity) {
        // performClick runs the calculation at once, so the results are read straight after
        // without idling.
        activity.findViewById(R.id.btnCalculate).performClick();
    }

    @Test
    public void fuelConsumptionGivesFourFiguresWithThePreferredFirst() {
        MainActivity activity = open(MainActivity.DRAWER_ITEM_ITEM_CALC_FUEL_CONSUMPTION);
        App.type(activity, R.id.edtDistance, "500");
        App.type(activity, R.id.edtFuel, "40");
        calculate(activity);
        // From 500 km and 40 L: 40 / 500 × 100 = 8.0 L/100 km, 8.0 × 1.609 = 12.87 L/100 miles,
        // 282.48 / 8.0 = 35.31 mpg (UK) and 235.21 / 8.0 = 29.4 mpg (US), with L/100 km in the
        // first slot.
        String[] expected = {"8.0", "L/100 km", "35.31", "mpg (UK)", "12.87", "L/100 miles", "29.4", "mpg (US)"};
        int[][] slots = {{R.id.txtConsumption1, R.id.txtLabelConsumption1}, {R.id.txtConsumption2, R.id.txtLabelConsumption2},
                {R.id.txtConsumption3, R.id.txtLabelConsumption3}, {R.id.txtConsumption4, R.id.txtLabelConsumption4}};
        for (int slot = 0; slot < 4; slot++) {
            assertEquals(expected[2 * slot], App.text(activity, slots[slot][0]));
            assertEquals(expected[2 * slot + 1], App.text(activity, slots[slot][1]));
        }

        App.type(activity, R.id.edtFuel, "forty");
        calculate(activity);
        assertNotNull(((TextView) activity.findViewById(R.id.edtFuel)).getError());
        // A non-numeric fuel value sets an error on the field and leaves the first result empty.
        assertEquals("", App.text(activity, R.id.txtConsumption1));
    }

    @Test
    public void tripCostFromAVehiclesLogOrByHandInAnyUnits() {
        // Two trips of one vehicle with reference id 100: 500 km on 40 L at 1.5, then 300 km on 18
        // L at 1.6 with the later date.
        App.addTrip(App.addVehicle("Audi A4", 100), 1, 500, 40, 1.5, -1);
        App.addTrip(100, 2, 300, 18, 1.6, -1);
        MainActivity activity = open(MainActivity.DRAWER_ITEM_ITEM_CALC_TRIP_COST);
        Spinner vehicles = activity.findViewById(R.id.spnVehicles);
        vehicles.setSelection(1);
        App.idle(100);
        assertEquals("7", App.text(activity, R.id.edtConsumption));
        // 1.6 is the price of the trip dated 2.
        assertEquals("1.6", App.text(activity, R.id.edtPrice));

        // Position 0 holds no vehicle and clears both fields, as the next asserts show.
        vehicles.setSelection(0);
        App.idle(100);
        assertEquals("", App.text(activity, R.id.edtConsumption));
        assertEquals("", App.text(activity, R.id.edtPrice));
        App.type(activity, R.id.edtConsumption, "7");
        App.type(activity, R.id.edtDistance, "200");
        App.type(activity, R.id.edtPrice, "1.50");
        calculate(activity);
        assertEquals("14 L", App.text(activity, R.id.txtFuelUsed));
        // 7 L/100 km over 200 km uses 7 × 2 = 14 L, and 14 × 1.50 = 21.
        assertEquals("21 €", App.text(activity, R.id.txtTripCost));

        App.useMilesAndUsGallons();
        activity = open(MainActivity.DRAWER_ITEM_ITEM_CALC_TRIP_COST);
        assertEquals("mpg US", App.text(activity, R.id.txtConsumptionUnits));
        assertEquals("€/gal US", App.text(activity, R.id.txtPriceUnits));
        // The same trip in US units: 124.2742 miles is 200 km, 33.6021 mpg US is 7 L/100 km and
        // 5.678115 per US gallon is 1.50 per litre, so 124.2742 / 33.6021 ≈ 3.7 gallons and the
        // cost is again 21.
        App.type(activity, R.id.edtConsumption, "33.6021");
        App.type(activity, R.id.edtDistance, "124.2742");
        App.type(activity, R.id.edtPrice, "5.678115");
        calculate(activity);
        assertEquals("3.7 gal US", App.text(activity, R.id.txtFuelUsed));
        assertEquals("21 €", App.text(activity, R.id.txtTripCost));
    }
}
