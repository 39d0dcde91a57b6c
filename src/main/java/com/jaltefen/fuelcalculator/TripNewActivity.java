/*
 * Runs the screen for logging a new trip: the date, the vehicle, the distance (typed directly or
 * worked out from an odometer reading), the fuel amount, an optional price and a comment. The
 * `odometer` flag is set by the distance-mode spinner and read by the focus listener, the vehicle
 * spinner and the save handler, so all three agree on which field holds what. Distances are stored
 * in km and fuel in litres, so miles and gallons are converted before saving and converted back
 * when a stored reading is shown. On save, input is validated, one `Trip` is added through `DB`,
 * the activity finishes, a sync is posted one second later, and an analytics event is logged.
 */
package com.jaltefen.fuelcalculator;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripNewActivity extends Activity {
    Context mContext;

    EditText mEditTextComment,mEditTextDistance, mEditTextDistanceOrOdometer, mEditTextFuel, mEditTextPrice, mEditTextDate;
    TextView mTextDistanceUnits, mTextDistanceUnits2, mTextFuelUnits, mTextPriceUnits;

    Spinner mSpinnerVehicles, mDistanceSpinner;

    String mPrefDistanceUnits, mPrefFuelUnits, mPrefDistanceUnitsLabel, mPrefFuelUnitsLabel;

    /**
     * Start of the trip's date in epoch milliseconds. It is set to now in onCreate and replaced
     * when a date is picked. The picker keeps the current time of day and only changes the year,
     * month and day.
     */
    long mSelectedDateInMillis;

    DecimalFormat decimalFormatHundredth = new DecimalFormat("###.##");
    /**
     * Used for every distance and odometer value shown on screen, so 86.2878 is displayed as
     * "86.3".
     */
    DecimalFormat decimalFormatTenth = new DecimalFormat("###.#");

    /**
     * Positions in the distance-mode spinner. Position 1 turns on odometer mode, in which the main
     * field takes an odometer reading and the separate distance field takes the trip distance.
     */
    private final int SPINNER_DIST_TRIP_DISTANCE = 0;
    private final int SPINNER_DIST_ODOMETER = 1;
    boolean odometer = false;

    /**
     * One helper serves every vehicle, odometer and trip lookup on this screen, including those
     * made inside the listeners.
     */
    MySQLiteHelper DB = new MySQLiteHelper(this);
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_entry);

        mContext = this;

        // Unit preferences are read once here, so all conversions and labels on this screen use
        // the units in force when it opened.
        mPrefDistanceUnits = Utility.getPreferredDistanceUnits(getApplicationContext());
        mPrefFuelUnits = Utility.getPreferredFuelUnits(getApplicationContext());
        mPrefDistanceUnitsLabel = Utility.getPreferredDistanceUnitsLabel(getApplicationContext());
        mPrefFuelUnitsLabel= Utility.getPreferredFuelUnitsLabel(getApplicationContext());

        mEditTextDate = (EditText) findViewById(R.id.etInputDate);
        mEditTextDistanceOrOdometer = (EditText) findViewById(R.id.etInputDistanceOrOdometer);
        mEditTextDistance = (EditText) findViewById(R.id.etInputDistance);
        mEditTextFuel = (EditText) findViewById(R.id.etInputFuel);
        mEditTextPrice = (EditText) findViewById(R.id.etInputFuelPrice);

        // When the odometer field loses focus in odometer mode, the trip distance is filled in as
        // the new reading minus the vehicle's last stored reading. Example: the last stored
        // reading is 10000 km and the user enters 6300 in miles. 6300 × 1.609344 = 10138.8672 km,
        // minus 10000 gives 138.8672 km, and × 0.621371192 gives 86.2878 mi, shown as "86.3".
        mEditTextDistanceOrOdometer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (odometer) {
                        // get last recorded odometer reading
                        long referenceId = DB.getVehicleReferenceFromId(mSpinnerVehicles.getSelectedItemId());
                        double prevOdometer = DB.getLastOdometerReading(referenceId);

                        // A result of -1 is treated as "no earlier reading", and in that case the
                        // distance field is left for the user to fill.
                        if (prevOdometer != -1) {
                            // odometer reading found, calc distance traveled
                            //Validate entered data
                            String validOdometer = Utility.validateDecimal(mEditTextDistanceOrOdometer
                                    .getText().toString());
                            // The reading is only used when validation does not return "error".
                            // Invalid text leaves the distance field as it was.
                            if (!validOdometer.equals("error")) {
                                //entered data is valid, convert if needed.
                                double odometer = Double.valueOf(validOdometer);
                                if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                                    //user entered odometer reading in miles, convert to
                                    // kms (all data is stored in kms in db)
                                    odometer = odometer * 1.609344;
                                }

                                double dist = odometer - prevOdometer;
                                // A reading at or below the last stored one gives no positive
                                // distance, so the distance field is not overwritten.
                                if (dist > 0) {
                                    // distance has been traveled since last odometer reading
                                    if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                                        //user entered odometer reading in miles, convert to
                                        // miles for display.
                                        dist = dist * 0.621371192;
                                    }
                                    mEditTextDistance.setText(decimalFormatTenth.format(dist));

                                }
                            }

                        }

                    }
                }
            }
        });

        mEditTextComment = (EditText) findViewById(R.id.etComment);

        //Set up the spinner for input distance/odometer reading
        mDistanceSpinner = (Spinner) findViewById(R.id.spinnerDistance);
        ArrayAdapter<CharSequence> distanceDropdownDataAdapter = ArrayAdapter
                .createFromResource(this, R.array.new_trip_spinner_distance,
                        R.layout.new_entry_spn_dist_item);
        // Specify the layout to use when the list of choices appears
        distanceDropdownDataAdapter
                .setDropDownViewResource(R.layout.new_entry_spn_dist_item_dropped);
        // Apply the adapter to the spinner
        mDistanceSpinner.setAdapter(distanceDropdownDataAdapter);
        mDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                View tripDistanceLayout = findViewById(R.id.layoutInputDistance);

                // Any position other than 0 falls to default and turns on odometer mode.
                switch (position) {
                    case SPINNER_DIST_TRIP_DISTANCE:
                        //Hide the separate trip distance layout, the main field takes the trip distance
                        tripDistanceLayout.setVisibility(View.GONE);
                        // The hint is cleared because in trip-distance mode an odometer hint would
                        // be misleading in this field.
                        mEditTextDistanceOrOdometer.setHint("");
                        mEditTextDistanceOrOdometer.setText("");
                        odometer = false;
                        break;
                    default:
                        // show layout for inputting odometer reading
                        tripDistanceLayout.setVisibility(View.VISIBLE);

                        // Both fields are cleared on every mode switch, because a value typed in
                        // one mode means something else in the other.
                        mEditTextDistance.setText("");
                        mEditTextDistanceOrOdometer.setText("");

                        //Display a suggested odometer reading = previous odometer reading

                        // get last recorded odometer reading
                        long referenceId = DB.getVehicleReferenceFromId(mSpinnerVehicles.getSelectedItemId());
                        double prevOdometer = DB.getLastOdometerReading(referenceId);

                        if (prevOdometer != -1) {
                            // odometer reading found, display it in the opdometer text box as a hint
                            if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                                //user entered odometer reading in miles, convert to
                                // miles for display
                                prevOdometer = prevOdometer * 0.621371192;
                            }
                            mEditTextDistanceOrOdometer.setHint(decimalFormatTenth.format(prevOdometer));
                        }
                        odometer = true;
                        break;
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Set the distance input spinner to navigate through trip distance/ odometer reading
        if (Utility.getPreferredDistanceType(mContext)
                .equals(getString(R.string.pref_dist_type_value_odometer))) {
            mDistanceSpinner.setSelection(SPINNER_DIST_ODOMETER);
        }

        mTextDistanceUnits = (TextView) findViewById(R.id.txtInputDistanceUnits);
        mTextDistanceUnits2 = (TextView) findViewById(R.id.txtInputDistanceUnits2);
        mTextFuelUnits = (TextView) findViewById(R.id.txtInputFuelUnits);
        mTextPriceUnits = (TextView) findViewById(R.id.txtInputFuelPriceUnits);

        mTextDistanceUnits.setText(mPrefDistanceUnitsLabel);
        mTextDistanceUnits2.setText(mPrefDistanceUnitsLabel);
        mTextFuelUnits.setText(mPrefFuelUnitsLabel);
        // The price label is the currency followed by "/" and the short fuel unit, because the
        // price is entered per unit of fuel.
        mTextPriceUnits.setText(Utility.getPreferredCurrency(mContext) + "/" +
                Utility.getPreferredFuelUnitsLabelShort(getApplicationContext()));


        //Set the current date as default date
        Calendar myCalendar = Calendar.getInstance();
        Date currDate = myCalendar.getTime();
        // Today's date is shown with an abbreviated weekday, while a picked date is shown with the
        // full weekday name.
        String currDateString = String.valueOf(new SimpleDateFormat("EEE dd MMMM yyyy").format(currDate));
        mEditTextDate.setText(currDateString);
        mSelectedDateInMillis = myCalendar.getTimeInMillis();


        //Set up spinner to navigate vehicles
        loadVehiclesSpinner();

    }

    @Override
    protected void onDestroy() {
        // The spinner's adapter does not close its cursor, so it is closed with the screen.
        ((SimpleCursorAdapter) mSpinnerVehicles.getAdapter()).getCursor().close();
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so there is nothing for the user to select from.
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

                default:
                    break;

        }
        // The switch only has a default branch, so every item goes on to the base class.
        return super.onOptionsItemSelected(item);
    }

    public void dateTextViewClick(View view) {
        // The picker always opens on today's date, not on a date chosen earlier.
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(
                this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // getInstance starts at the current moment, so the saved millis keep today's time
                // of day together with the chosen date.
                Calendar selectedDate = Calendar.getInstance();
                selectedDate.set(Calendar.YEAR, year);
                selectedDate.set(Calendar.MONTH,monthOfYear);
                selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date resultdate = selectedDate.getTime();

                mSelectedDateInMillis = selectedDate.getTimeInMillis();
                //build text to be displayed in mEditTextDate
                SimpleDateFormat sdf = new SimpleDateFormat("EEEE dd MMMM yyyy");
                String dateText = String.valueOf(sdf.format(resultdate));
                mEditTextDate.setText(dateText);
            }
        }, year, month, day);//Show date picker dialog
        datePickerDialog.setTitle(getString(R.string.input_date_picker_title));
        datePickerDialog.show();
    }

    public void btnClickCancel(View view){
        this.finish();
    }

    /**
     * Validates all fields, marks each failing field with an error, and saves only if none failed.
     * Values are converted to km and litres first, and the odometer is stored as -1 when the
     * distance was entered directly.
     */
    public void btnClickSave(View view){
        String strInputDistance, strInputDistanceOrOdometer, strInputFuel, strInputPrice;
        double distance, distanceOrOdometer, fuel, price;
        // Counts the fields that failed validation. The trip is saved only when this count is
        // zero.
        int errCntr = 0;
        // In odometer mode the main field holds the reading and the second field holds the
        // distance. Otherwise the main field holds the distance and "-1" stands for "no odometer
        // reading".
        if (odometer) {
            strInputDistanceOrOdometer = mEditTextDistanceOrOdometer.getText().toString();
            strInputDistance = mEditTextDistance.getText().toString();
        } else {
            strInputDistance = mEditTextDistanceOrOdometer.getText().toString();
            strInputDistanceOrOdometer = "-1";
        }
        strInputFuel = mEditTextFuel.getText().toString();
        strInputPrice = mEditTextPrice.getText().toString();

        // Errors from an earlier attempt are cleared, so only the fields failing now are marked.
        mEditTextDistanceOrOdometer.setError(null);
        mEditTextDistance.setError(null);
        mEditTextFuel.setError(null);
        mEditTextPrice.setError(null);

        if (odometer) {
            strInputDistanceOrOdometer = Utility.validateDecimal(strInputDistanceOrOdometer);
            if (strInputDistanceOrOdometer.equals("error")) {
                mEditTextDistanceOrOdometer.setError(getString(R.string.input_error_enter_valid_number));
                errCntr = errCntr + 1;
            }
            strInputDistance = Utility.validateDecimal(strInputDistance);
            if (strInputDistance.equals("error")) {
                mEditTextDistance.setError(getString(R.string.input_error_enter_valid_number));
                errCntr = errCntr + 1;
            }
        } else {
            strInputDistance = Utility.validateDecimal(strInputDistance);
            if (strInputDistance.equals("error")) {
                mEditTextDistanceOrOdometer.setError(getString(R.string.input_error_enter_valid_number));
                errCntr = errCntr + 1;
            } else {
                strInputDistanceOrOdometer = "-1";
            }
        }
        strInputFuel = Utility.validateDecimal(strInputFuel);
        if (strInputFuel.equals("error")) {
            mEditTextFuel.setError(getString(R.string.input_error_enter_valid_number));
            errCntr = errCntr+1;
        }
        // Price is optional. A blank entry becomes the "-1" sentinel and is not validated.
        if (strInputPrice.trim().equals("")) {
            // user did not enter fuel price, it is optional. Set input price to -1
            strInputPrice = "-1";
        } else {
            strInputPrice = Utility.validateDecimal(strInputPrice);
            if (strInputPrice.equals("error")) {
                mEditTextPrice.setError(getString(R.string.input_error_enter_valid_number));
                errCntr = errCntr+1;
            }
        }



        if (errCntr == 0) {
            long referenceId = DB.getVehicleReferenceFromId(mSpinnerVehicles.getSelectedItemId());
            // Each string here has either passed validation or been set to "-1", so each one is
            // parsed as a number.
            distanceOrOdometer = Double.valueOf(strInputDistanceOrOdometer);
            distance = Double.valueOf(strInputDistance);
            fuel = Double.valueOf(strInputFuel);
            price = Double.valueOf(strInputPrice);
            // Check distance/odometer units, convert to db unit if needed.
            if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                // convert distance to km from mi, as kms is DB distance unit
                distance = distance * 1.609344;
                if (odometer){
                    // convert odometer reading to km from mi, as kms db odometer unit
                    distanceOrOdometer = distanceOrOdometer * 1.609344;
                } else {
                    distanceOrOdometer = -1;
                }
            }

            // Check fuel units
            if (mPrefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_us))) {
                // convert fuel usage to Litres from gallons
                fuel = fuel * 3.78541;
                price = price / 3.78541;
            } else if (mPrefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_uk))) {
                // convert fuel usage to Litres from gallons
                fuel = fuel * 4.54609;
                price = price / 4.54609;
            }

            // Converting gallons would turn the -1 price sentinel into about -0.264 (US) or -0.22
            // (UK), so it is restored here.
            if (strInputPrice.equals("-1")) {
                price = -1;
            }

            // The first argument is -1 and the date is the picked millis. The last argument is the
            // current time in seconds, from milliseconds divided by 1000.
            DB.addTrip(new Trip(-1,mSelectedDateInMillis,referenceId,distanceOrOdometer ,
                    distance, fuel,price, mEditTextComment.getText().toString(),
                    -1,1,0,-1,(System.currentTimeMillis()/1000L)));

            long selectedVehicleReferenceId = Utility.getSelectedVehicleReferenceId(this);
            // The stored vehicle choice is cleared only when a specific vehicle was selected and
            // it differs from the vehicle this trip was logged for.
            if ((selectedVehicleReferenceId != -1) & (selectedVehicleReferenceId != referenceId)) {
                //Trip entry created for a vehicle different from current selected vehicle, so
                // reset selected vehicle to default.
                Utility.setSelectedVehicleReferenceId(this, -1);
            }
            //close
            this.finish();
            // The sync is posted on this thread's handler and runs one second after finish is
            // called. It uses the application context because the activity is closing.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Sync data with server
                    Sync sync = new Sync(getApplicationContext(), Sync.CALLED_FROM_LOG, null);
                    sync.execute();
                }
            }, 1000);

            Toast.makeText(getApplicationContext(), getString(R.string.msg_saved), Toast.LENGTH_SHORT)
                    .show();

            // Records in stored state that a trip was just saved.
            Utility.setJustSavedTrip(getApplicationContext(), true);

            // Log Firebase event
            Bundle params = new Bundle();
            // The only event parameter is the current time, given as Date.toString().
            params.putString(getString(R.string.fbase_param_date_time),
                    Calendar.getInstance().getTime().toString());
            mFirebaseAnalytics.logEvent(getString(R.string.fbase_event_trip_added), params);

        }
    }

    /**
     * Fills the vehicle spinner from a cursor of non-deleted vehicles, showing the "name" column
     * in each row. It then selects the vehicle held in the stored selection, if there is one. The
     * cursor stays open for the adapter and is closed in onDestroy.
     */
    protected void loadVehiclesSpinner() {

        mSpinnerVehicles = (Spinner) findViewById(R.id.spinnerVehicle);
        // Handle item selected
        mSpinnerVehicles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The hint only matters in odometer mode. `id` is the adapter's row id, which is
                // mapped to the vehicle's reference id before the lookup.
                if (odometer) {
                    // refresh previous odometer reading as hint
                    // get last recorded odometer reading
                    long referenceId = DB.getVehicleReferenceFromId(id);
                    double prevOdometer = DB.getLastOdometerReading(referenceId);

                    if (prevOdometer != -1) {
                        // odometer reading found, display it in the opdometer text box as a hint
                        if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                            //user entered odometer reading in miles, convert to
                            // miles for display
                            prevOdometer = prevOdometer * 0.621371192;
                        }
                        mEditTextDistanceOrOdometer.setHint(decimalFormatTenth.format(prevOdometer));
                    } else {
                        // The hint is cleared when the new vehicle has no reading, so the previous
                        // vehicle's reading is not left showing.
                        mEditTextDistanceOrOdometer.setHint("");
                    }

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        Cursor c = DB.getNonDeletedVehiclesAsCursor();

        String[] from = new String[] {
                "name" };
        int[] to = new int[] {
                android.R.id.text1 };

        SimpleCursorAdapter simpleCursorAdapter = new SimpleCursorAdapter(
                this, android.R.layout.simple_spinner_item, c, from, to, 0);
        simpleCursorAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerVehicles.setAdapter(simpleCursorAdapter);

        // Set the selected vehicle in the spinner.
        long selectedVehicleReferenceId = Utility.getSelectedVehicleReferenceId(this);
        // -1 means no specific vehicle is stored, and then the spinner stays on its first row.
        if (selectedVehicleReferenceId != -1) {
            // A specific vehicle is selected, search through all vehicles to find its position
            // in the spinner.
            c.moveToFirst();
            // Spinner rows follow cursor order, so the cursor row count `i` is the spinner
            // position. If no row matches, the spinner stays on its first row.
            int i = 0;
            do {
                if (c.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO) == selectedVehicleReferenceId) {
                    // match found, select this vehicle in the spinner
                    mSpinnerVehicles.setSelection(i);
                    break;
                }
                i = i + 1;
            } while (c.moveToNext());
        }

    }


}
