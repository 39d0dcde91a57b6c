/*
 * Edits one stored trip, chosen by the "SELECTED_TRIP_ID" intent extra. onCreate loads the trip,
 * fills the form in the preferred distance and fuel units and fills the vehicle spinner. The
 * distance spinner's listener switches between a single trip-distance field and an
 * odometer-plus-distance pair, and sets the odometer flag that btnClickSave reads to decide which
 * fields to parse. On save, the values are checked, converted back to km, litres and price per
 * litre, written to the trip with the dirty flag set, and a sync starts one second later. A value
 * of -1 marks an absent odometer, distance or price, both when shown and when stored.
 */
package com.jaltefen.fuelcalculator;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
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

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripEditActivity extends Activity {


    EditText mEditTextDate;
    EditText mEditTextDistanceOrOdometer;
    EditText mEditTextDistance;
    Spinner mSpinnerVehicles;
    Spinner mDistanceSpinner;
    EditText mEditTextFuel;
    EditText mEditTextPrice;
    EditText mEditTextComment;

    /**
     * Holds the trip's date until the picker changes it; btnClickSave writes this value back.
     */
    long mSelectedDateInMillis;
    String mPrefDistanceUnits;
    String mPrefFuelUnits;

    /**
     * Positions in the distance spinner's item array: first the trip distance, then the odometer.
     */
    private final int SPINNER_DIST_TRIP_DISTANCE = 0;
    private final int SPINNER_DIST_ODOMETER = 1;

    Trip mTrip;

    DecimalFormat decimalFormatTenth = new DecimalFormat("###.#");
    DecimalFormat decimalFormatHundredth = new DecimalFormat("###.##");

    /**
     * True while the odometer item is selected; it decides which edit fields btnClickSave reads.
     */
    boolean odometer = false;


    MySQLiteHelper DB = new MySQLiteHelper(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_entry);
        Intent intent = getIntent();
        String tripId = intent.getStringExtra("SELECTED_TRIP_ID");
        // The extra is parsed as a long, so the intent must carry a numeric id string.
        mTrip = DB.getTripById(Long.valueOf(tripId));

        mPrefDistanceUnits = Utility.getPreferredDistanceUnits(getApplicationContext());
        mPrefFuelUnits = Utility.getPreferredFuelUnits(getApplicationContext());


        mEditTextDate = (EditText) findViewById(R.id.etInputDate);
        mEditTextDistanceOrOdometer = (EditText) findViewById(R.id.etInputDistanceOrOdometer);
        mEditTextDistance = (EditText) findViewById(R.id.etInputDistance);
        mEditTextFuel = (EditText) findViewById(R.id.etInputFuel);
        mEditTextPrice = (EditText) findViewById(R.id.etInputFuelPrice);
        mEditTextComment = (EditText) findViewById(R.id.etComment);
        mDistanceSpinner = (Spinner) findViewById(R.id.spinnerDistance);

        ArrayAdapter<CharSequence> distanceSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.new_trip_spinner_distance, R.layout.new_entry_spn_dist_item);
        distanceSpinnerAdapter.setDropDownViewResource(R.layout.new_entry_spn_dist_item_dropped);
        mDistanceSpinner.setAdapter(distanceSpinnerAdapter);
        // An odometer of -1 means none was recorded, so the form opens in trip-distance mode.
        if (mTrip.getOdometerKm() == -1) {
            mDistanceSpinner.setSelection(SPINNER_DIST_TRIP_DISTANCE);
        } else {
            mDistanceSpinner.setSelection(SPINNER_DIST_ODOMETER);
        }

        mDistanceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The hidden layout holds the second distance field, which is needed only in
                // odometer mode.
                View layoutInputDistance = findViewById(R.id.layoutInputDistance);
                if (position == SPINNER_DIST_TRIP_DISTANCE) {
                    layoutInputDistance.setVisibility(View.GONE);
                    String distance;
                    // Miles are used only for a real distance; otherwise the km value is
                    // formatted, so a stored -1 gives "-1" and is cleared just below.
                    if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles)) && mTrip.getDistanceKm() != -1) {
                        distance = decimalFormatTenth.format(mTrip.getDistanceMiles());
                    } else {
                        distance = decimalFormatTenth.format(mTrip.getDistanceKm());
                    }
                    // "-1" is the formatted sentinel, shown as an empty field.
                    if (distance.equals("-1")) {
                        distance = "";
                    }
                    mEditTextDistanceOrOdometer.setText(distance);
                    odometer = false;
                } else {
                    layoutInputDistance.setVisibility(View.VISIBLE);
                    String odometerText;
                    String distance;
                    // In miles each value is converted only when it is not -1, and "-1" is used as
                    // is, so the check below can catch it; converting -1 would give a value that
                    // no longer matches.
                    if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                        if (mTrip.getDistanceKm() != -1) {
                            distance = decimalFormatTenth.format(mTrip.getDistanceMiles());
                        } else {
                            distance = "-1";
                        }
                        if (mTrip.getOdometerKm() != -1) {
                            odometerText = decimalFormatTenth.format(mTrip.getOdometerMiles());
                        } else {
                            odometerText = "-1";
                        }
                    } else {
//                        Units are km
                        distance = decimalFormatTenth.format(mTrip.getDistanceKm());
                        odometerText = decimalFormatTenth.format(mTrip.getOdometerKm());
                    }
                    if (distance.equals("-1")) {
                        distance = "";
                    }
                    if (odometerText.equals("-1")) {
                        odometerText = "";
                    }
                    mEditTextDistance.setText(distance);
                    mEditTextDistanceOrOdometer.setText(odometerText);
                    // Odometer mode fills both fields: the main field takes the odometer reading
                    // and the second field takes the trip distance.
                    odometer = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Places the cursor at the end of whatever text the field holds at this point.
        mEditTextDistanceOrOdometer.setSelection(mEditTextDistanceOrOdometer.getText().length());

        TextView txtInputDistanceUnits = (TextView) findViewById(R.id.txtInputDistanceUnits);
        TextView txtInputDistanceUnits2 = (TextView) findViewById(R.id.txtInputDistanceUnits2);
        txtInputDistanceUnits.setText(Utility.getPreferredDistanceUnitsLabel(getApplicationContext()));
        txtInputDistanceUnits2.setText(Utility.getPreferredDistanceUnitsLabel(getApplicationContext()));

        String fuelValue;
        String priceValue;
        // Fuel is shown at one decimal and price per unit at two, in the preferred fuel unit.
        if (mPrefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_us))) {
            fuelValue = decimalFormatTenth.format(mTrip.getFuelGalUS());
            priceValue = decimalFormatHundredth.format(mTrip.getPriceGalUS());
        } else if (mPrefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_uk))) {
            fuelValue = decimalFormatTenth.format(mTrip.getFuelGalUK());
            priceValue = decimalFormatHundredth.format(mTrip.getPriceGalUK());
        } else {
            fuelValue = decimalFormatTenth.format(mTrip.getFuelL());
            priceValue = decimalFormatHundredth.format(mTrip.getPriceL());
        }

        mEditTextFuel.setText(fuelValue);
        TextView txtInputFuelUnits = (TextView) findViewById(R.id.txtInputFuelUnits);
        txtInputFuelUnits.setText(Utility.getPreferredFuelUnitsLabel(getApplicationContext()));

        // Price is checked on the per-litre value because that is how it is stored, so a -1
        // sentinel is cleared in any unit.
        if (mTrip.getPriceL() < 0) {
            priceValue = "";
        }

        mEditTextPrice.setText(priceValue);
        TextView txtInputFuelPriceUnits = (TextView) findViewById(R.id.txtInputFuelPriceUnits);
        // The label reads as currency per short fuel unit, matching the unit the price is shown
        // in.
        txtInputFuelPriceUnits.setText(Utility.getPreferredCurrency(this) + "/" + Utility.getPreferredFuelUnitsLabelShort(getApplicationContext()));
        mEditTextComment.setText(mTrip.getComment());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mTrip.getDate());
        Date date = calendar.getTime();
        // The stored date is kept as the selection, so saving without using the picker leaves the
        // date unchanged.
        mSelectedDateInMillis = calendar.getTimeInMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy");
        mEditTextDate.setText(String.valueOf(simpleDateFormat.format(date)));

        loadSpinner();
    }

    @Override
    protected void onDestroy() {
        // The spinner's adapter does not close its cursor, so it is closed with the screen.
        ((SimpleCursorAdapter) mSpinnerVehicles.getAdapter()).getCursor().close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void dateTextViewClick(View view) {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // The listener builds the new date from the current time, so only year, month and day come
        // from the picker and the time of day is the moment it was set.
        DatePickerDialog datePickerDialog = new DatePickerDialog(TripEditActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                Date date = calendar.getTime();
                mSelectedDateInMillis = calendar.getTimeInMillis();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE dd MMMM yyyy");
                mEditTextDate.setText(String.valueOf(simpleDateFormat.format(date)));
            }
        }, year, month, day);

        Calendar oldCalendar = Calendar.getInstance();
        oldCalendar.setTimeInMillis(mTrip.getDate());

        // The picker is first built with today's date, then moved to the trip's stored date, not
        // to a date picked earlier.
        datePickerDialog.updateDate(oldCalendar.get(Calendar.YEAR), oldCalendar.get(Calendar.MONTH), oldCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.setTitle(getString(R.string.input_date_picker_title));
        datePickerDialog.show();


    }

    /**
     * Leaves without writing anything.
     */
    public void btnClickCancel(View view) {
        finish();
    }

    public void btnClickSave(View view) {
        String distanceOrOdometer;
        String distance;
        // In odometer mode the main field holds the odometer reading and the second field the
        // distance; otherwise the main field is the distance and the odometer is -1.
        if (odometer) {
            distanceOrOdometer = mEditTextDistanceOrOdometer.getText().toString();
            distance = mEditTextDistance.getText().toString();
        } else {
            distance = mEditTextDistanceOrOdometer.getText().toString();
            distanceOrOdometer = "-1";
        }
        String fuel = mEditTextFuel.getText().toString();
        String cost = mEditTextPrice.getText().toString();

        boolean errors = false;

        // Earlier error marks are cleared so that only fields that still fail are flagged after
        // this attempt.
        mEditTextDistanceOrOdometer.setError(null);
        mEditTextDistance.setError(null);
        mEditTextFuel.setError(null);
        mEditTextPrice.setError(null);

        if (odometer) {
            // validateDecimal returns the string "error" for a value it rejects; any other result
            // is parsed with Double.valueOf below.
            distanceOrOdometer = Utility.validateDecimal(distanceOrOdometer);
            if (distanceOrOdometer.equals("error")) {
                mEditTextDistanceOrOdometer.setError(getString(R.string.input_error_enter_valid_number));
                errors = true;
            }
            distance = Utility.validateDecimal(distance);
            if (distance.equals("error")) {
                mEditTextDistance.setError(getString(R.string.input_error_enter_valid_number));
                errors = true;
            }
        } else {
            distance = Utility.validateDecimal(distance);
            // In trip-distance mode the distance is typed into the main field, so its error is
            // shown there.
            if (distance.equals("error")) {
                mEditTextDistanceOrOdometer.setError(getString(R.string.input_error_enter_valid_number));
                errors = true;
            }
            distanceOrOdometer = "-1";
        }
        fuel = Utility.validateDecimal(fuel);
        if (fuel.equals("error")) {
            mEditTextFuel.setError(getString(R.string.input_error_enter_valid_number));
            errors = true;
        }

        // An empty price is allowed and is stored as -1; the fuel and distance fields have no such
        // exception.
        if (cost.trim().equals("")) {
            cost = "-1";
        } else {
            cost = Utility.validateDecimal(cost);
            if (cost.equals("error")) {
                mEditTextPrice.setError(getString(R.string.input_error_enter_valid_number));
                errors = true;
            }
        }

        // Nothing is written unless every field passed, and all failing fields are flagged before
        // returning.
        if (!errors) {


            double dbDistanceOrOdometer = Double.valueOf(distanceOrOdometer);
            double dbDistance = Double.valueOf(distance);
            double dbFuel = Double.valueOf(fuel);
            double dbCost = Double.valueOf(cost);

            // Values are stored in km; 100 miles becomes 160.9344 km, and the -1 odometer is set
            // again so it is not scaled.
            if (mPrefDistanceUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
                dbDistance *= 1.609344;
                if (odometer) {
                    dbDistanceOrOdometer *= 1.609344;
                } else {
                    dbDistanceOrOdometer = -1;

                }
            }


            // Fuel is stored in litres and price per litre: 10 US gallons at 3.50 per gallon
            // becomes 37.8541 L at about 0.9246 per litre.
            if (mPrefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_us))) {
                dbFuel *= 3.78541;
                dbCost /= 3.78541;
            } else if (mPrefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_uk))) {
                dbFuel *= 4.54609;
                dbCost /= 4.54609;
            }
            // Dividing -1 by a gallon factor would lose the sentinel, so an empty price is set
            // back to -1 after the conversion.
            if (cost.equals("-1")) {
                dbCost = -1;
            }

            mTrip.setDate(mSelectedDateInMillis);
            // The spinner's row id is a vehicle id, and the trip keeps the vehicle's reference id,
            // so it is looked up here.
            mTrip.setCarReferenceId(DB.getVehicleReferenceFromId(mSpinnerVehicles.getSelectedItemId()));
            mTrip.setOdometerKm(dbDistanceOrOdometer);
            mTrip.setDistanceKm(dbDistance);
            mTrip.setFuelL(dbFuel);
            mTrip.setPriceL(dbCost);
            mTrip.setComment(mEditTextComment.getText().toString());
            // The dirty flag and a local timestamp in seconds are set together with the edited
            // values.
            mTrip.setDirty(1);
            mTrip.setLocalTimestamp(System.currentTimeMillis()/1000L);

            DB.updateTrip(mTrip);

            Toast.makeText(this, getString(R.string.msg_saved), Toast.LENGTH_SHORT).show();

            // The screen closes first; the posted runnable still runs later and uses the
            // application context rather than this activity.
            finish();

//            Delay the sync call by one second
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    //            Start the synchronization async task process
                    new Sync(getApplicationContext(), Sync.CALLED_FROM_LOG, null).execute();
                }
            }, 1000);
        }

    }

    /**
     * Fills the vehicle spinner from the database and selects the trip's vehicle; onDestroy closes
     * this cursor.
     */
    protected void loadSpinner() {
        // Spinner Drop down elements
        mSpinnerVehicles = (Spinner) findViewById(R.id.spinnerVehicle);
        Cursor cursor = DB.getNonDeletedVehiclesAsCursor();

        // The spinner shows the "name" column of each vehicle row in the platform's single-line
        // item layout.
        String[] from = new String[] {"name"};
        int[] to = new int[] {android.R.id.text1 };

        // Creating adapter for spinner
        SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cursor, from, to, 0);

        // Drop down layout style
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        mSpinnerVehicles.setAdapter(spinnerAdapter);

        // Each row's id is mapped to its reference id and compared with the trip's; if none
        // matches, the spinner keeps its first row, which save would then store.
        for (int i = 0; i < spinnerAdapter.getCount(); i++) {
            if (DB.getVehicleReferenceFromId(spinnerAdapter.getItemId(i)) == mTrip.getCarReferenceId()) {
                mSpinnerVehicles.setSelection(i);
                break;
            }
        }

    }

}
