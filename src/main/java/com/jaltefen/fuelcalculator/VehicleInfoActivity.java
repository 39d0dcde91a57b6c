/*
 * Builds a read-only summary screen for one vehicle, entirely inside onCreate. The vehicle row id
 * comes from the launching intent and is mapped to the reference id that trips, fuel prices and
 * the icon file are keyed by. Totals, averages and the min and max trips come from Vehicle
 * methods, and each of them opens its own helper and cursor. Those results are converted into the
 * user's preferred units and written to the layout's text views. Missing data travels as -1 or
 * null and is shown as "-" or a placeholder.
 */
package com.jaltefen.fuelcalculator;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class VehicleInfoActivity extends Activity{
	private static final String LOG_TAG = VehicleInfoActivity.class.getSimpleName();
    /**
     * Static, so every instance of this activity shares them and each onCreate overwrites both
     * references.
     */
    static MySQLiteHelper DB;
    static Cursor mAllTripsCursor;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_info);
        
        DecimalFormat decimalFormat = new DecimalFormat("###.##");
        DecimalFormat decimalFormatMoney = new DecimalFormat("###.###");
        
        // Gets a handle to the database helper object.
        DB = new MySQLiteHelper(this);

        // Get some info from the intent used to create the activity
        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so this activity must be
        // started with VEHICLE_ID set; if only the key is absent, getLong yields 0.
        Bundle b = intent.getExtras();
        long vehicleId = b.getLong("VEHICLE_ID");
        // Trips and fuel prices are stored under the vehicle's reference id, not its row id, so
        // every lookup below uses this value.
        long vehicleReferenceId = DB.getVehicleReferenceFromId(vehicleId);

        // The cursor is only needed for its row count and is closed before the Vehicle statistics
        // open their own cursors.
        mAllTripsCursor = DB.getNonDeletedTripsByCarAsCursor(vehicleReferenceId);
        
        String prefDistUnits = Utility.getPreferredDistanceUnits(this);
    	String prefDistUnitsLabelShort = Utility.getPreferredDistanceUnitsLabelShort(this);
    	String prefFuelUnitsLabelShort = Utility.getPreferredFuelUnitsLabelShort(this);
    	String prefConsumptionUnits = Utility.getPreferredConsumptionUnits(this);
    	String prefConsumptionUnitsLabelShort = Utility.getPreferredConsumptionUnitsLabelShort(this);
    	String prefFuelUnits = Utility.getPreferredFuelUnits(this);
        
        // First get the selected vehicle
        Vehicle selectedVehicle = DB.getVehicleById(vehicleId);
        String vehicleName = selectedVehicle.getName();
        String vehicleDescription = selectedVehicle.getDescription();
        // Totals come back as 0 when the vehicle has no trips, averages as -1, and the min and max
        // trips as null; the checks further down rely on these values.
        double totalDistance = selectedVehicle.getTotalDistance(this);
        double totalFuel = selectedVehicle.getTotalFuel(this);
        int totalNumberOfTrips = mAllTripsCursor.getCount();
        mAllTripsCursor.close();
        Trip minConsumptionTrip = selectedVehicle.getMinConsumptionTrip(this);
        // -1 means no data; the "< 0" checks before display turn it into "-".
        double minPrintConsumption = -1;
        double averagePrintConsumption = selectedVehicle.getAverageConsumption(this);
        double averagePrintConsumptionInL100Km = selectedVehicle.getAverageConsumptionInL100Km(this);
        Trip maxConsumptionTrip = selectedVehicle.getMaxConsumptionTrip(this);
        double maxPrintConsumption = -1;
        
        String prefCurrency = Utility.getPreferredCurrency(this);
        double lastStoredFuelPricePerL;
        double lastStoredFuelPrice;
        double travelCost;
        
        
        String minPrintDate="";
        if (minConsumptionTrip==null) {
        	minPrintDate="";
        	minPrintConsumption = -1;
		} else {
			// The trip was chosen by its stored consumption column, which Vehicle treats as
			// L/100km. Only its displayed value is converted here, and any unrecognised preference
			// falls through to L/100km.
			if (prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_mpg_uk))) {
				minPrintConsumption = minConsumptionTrip.getConsumptionMpgUK();
	    	} else if (prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_mpg_us))) {
	    		minPrintConsumption = minConsumptionTrip.getConsumptionMpgUS();
	    	} else if (prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_l_miles))) {
	    		minPrintConsumption = minConsumptionTrip.getConsumptionL100Miles();
	    	} else {
	    		// We want l/100 km
	    		minPrintConsumption = minConsumptionTrip.getConsumptionL100Km();
	    	}
			// Get the trip date
			long date = minConsumptionTrip.getDate();
			// The millisecond timestamp becomes day, short month name and two-digit year, using
			// the device's default time zone and locale.
			Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(date);
	        Date d = calendar.getTime();
	        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
	        minPrintDate = String.valueOf(sdf.format(d));
		}

        String maxPrintDate="";
        if (maxConsumptionTrip==null) {
        	maxPrintDate="";
        	maxPrintConsumption = -1;
		} else {
			// The same unit selection as for the minimum trip, applied to the maximum trip.
			if (prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_mpg_uk))) {
				maxPrintConsumption = maxConsumptionTrip.getConsumptionMpgUK();
	    	} else if (prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_mpg_us))) {
	    		maxPrintConsumption = maxConsumptionTrip.getConsumptionMpgUS();
	    	} else if (prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_l_miles))) {
	    		maxPrintConsumption = maxConsumptionTrip.getConsumptionL100Miles();
	    	} else {
	    		// We want l/100 km
	    		maxPrintConsumption = maxConsumptionTrip.getConsumptionL100Km();
	    	}
			// Get the trip date
			long date = maxConsumptionTrip.getDate();
			Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(date);
	        Date d = calendar.getTime();
	        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
	        maxPrintDate = String.valueOf(sdf.format(d));
		}

        // Get the fuel price and avg consumption for the current car
        Trip fuelPriceTrip = new Trip();
        // The last stored price is per litre; a negative value means no price has been recorded
        // for this vehicle.
        lastStoredFuelPricePerL = DB.getLastFuelPrice(vehicleReferenceId);
        if (lastStoredFuelPricePerL < 0) {
        	// No data stored yet
        	lastStoredFuelPrice = -1;
        } else {
        	// This Trip exists only to convert the per-litre price through its gallon getters; it
        	// is never stored.
        	fuelPriceTrip.setPriceL(lastStoredFuelPricePerL);
        	// Set the price in the correct units
        	if (prefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_uk))) {
        		lastStoredFuelPrice = fuelPriceTrip.getPriceGalUK();
			} else if (prefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_us))) {
				lastStoredFuelPrice = fuelPriceTrip.getPriceGalUS();
			} else {
				lastStoredFuelPrice = fuelPriceTrip.getPriceL();
			}
        }
        // The cost uses the L/100km average rather than the display average because the price is
        // per litre. Example: 6.5 L/100km at 1.50 per litre gives 0.065 × 1.50 = 0.0975 per km.
        if (averagePrintConsumptionInL100Km < 0 || lastStoredFuelPricePerL < 0) {
        	// No data stored yet for the fuel price or consumption, so set cost to -1
        	travelCost=-1;
        } else {
        	// Calculate cost to travel 1 km
        	travelCost = (averagePrintConsumptionInL100Km/100) * lastStoredFuelPricePerL;
        	// Convert to cost per mile if necessary
        	if (prefDistUnits.equals(getString(R.string.pref_dist_units_value_miles))) {
        		// A mile is 1.60934 km, so 0.0975 per km becomes about 0.1569 per mile.
        		travelCost *= 1.60934;
        	}
        }
        
        // Get the elements to be updated
        final TextView vehicleInfoNameVal = (TextView) this.findViewById(R.id.txtVehicleInfoName);
        final TextView vehicleInfoDescriptionVal = (TextView) this.findViewById(R.id.txtVehicleInfoDescription);
        final TextView vehicleInfoTotalDistanceVal = (TextView) this.findViewById(R.id.txtVehicleInfoTotalDistance);
        final TextView vehicleInfoTotalFuelVal = (TextView) this.findViewById(R.id.txtVehicleInfoTotalFuel);
        final TextView vehicleInfoNumberOfTripsVal = (TextView) this.findViewById(R.id.txtVehicleInfoNumberOfTrips);
        final TextView vehicleInfoMinConsumptionVal = (TextView) this.findViewById(R.id.txtVehicleInfoMinConsumption);
        final TextView vehicleInfoAverageConsumptionVal = (TextView) this.findViewById(R.id.txtVehicleInfoAverageConsumption);
        final TextView vehicleInfoMaxConsumptionVal = (TextView) this.findViewById(R.id.txtVehicleInfoMaxConsumption);
        final TextView vehicleInfoFuelPriceVal = (TextView) this.findViewById(R.id.txtVehicleInfoFuelPrice);
        final TextView vehicleTravelCostVal = (TextView) this.findViewById(R.id.txtVehicleInfoTravelCost);
        // Get the vehicle icon ImageView and initialize it to stored image
        ImageView iconImg = (ImageView) this.findViewById(R.id.imgVehicleIconNewVehicle);
        
        // Load stored bitmap
        Bitmap bitmap;
        // The icon file lives in the app-private "imageDir" directory and is named after the
        // reference id plus ".png", the same name the vehicle list loads.
        Context context = new ContextWrapper(this);
        File directory = context.getDir("imageDir", Context.MODE_PRIVATE);
        // Any exception while opening or reading the file, such as a vehicle with no saved icon,
        // is logged and replaced by the pump drawable.
        try {
            File f=new File(directory, vehicleReferenceId + ".png");
            FileInputStream in = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        }
        catch (Exception e) {
            Log.i(LOG_TAG, "File not found. Using default pump logo ", e);
            bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.pump);
        }

        // Set the image in the small ImageView
        iconImg.setImageBitmap(bitmap);

        vehicleInfoNameVal.setText(vehicleName);
        vehicleInfoDescriptionVal.setText(vehicleDescription);
        // "###.##" prints at most two decimals and drops trailing zeros, so 12.5 shows as "12.5".
        vehicleInfoTotalDistanceVal.setText(decimalFormat.format(totalDistance) + " " + prefDistUnitsLabelShort);
        vehicleInfoTotalFuelVal.setText(decimalFormat.format(totalFuel) + " " + prefFuelUnitsLabelShort);
        vehicleInfoNumberOfTripsVal.setText(String.valueOf(totalNumberOfTrips));
        // The price label reads as currency per fuel unit; lastStoredFuelPrice is -1 only when no
        // per-litre price exists.
        if (lastStoredFuelPrice < 0) {
        	// No data stored yet
        	vehicleInfoFuelPriceVal.setText("-");
        } else {
        	vehicleInfoFuelPriceVal.setText(decimalFormat.format(lastStoredFuelPrice) + " " + prefCurrency + "/" + prefFuelUnitsLabelShort);
        }
        if (travelCost < 0) {
        	// No data stored yet
        	vehicleTravelCostVal.setText("-");
        } else {
        	// Money uses three decimals, so 0.15691 per mile prints as "0.157".
        	vehicleTravelCostVal.setText(decimalFormatMoney.format(travelCost) + " " + prefCurrency + "/" + prefDistUnitsLabelShort);
        }
        if ((minPrintConsumption < 0)) {
        	// No data stored yet
        	vehicleInfoMinConsumptionVal.setText("-");
        } else {
        	// The min and max lines append the trip date in parentheses; the date string is filled
        	// only when a trip was found.
        	vehicleInfoMinConsumptionVal.setText(decimalFormat.format(minPrintConsumption) + " " + prefConsumptionUnitsLabelShort + " - (" + minPrintDate + ")");
        }
        if ((averagePrintConsumption < 0)) {
        	// No data stored yet
        	vehicleInfoAverageConsumptionVal.setText("-");
        } else {
        	vehicleInfoAverageConsumptionVal.setText(decimalFormat.format(averagePrintConsumption) + " " + prefConsumptionUnitsLabelShort);
        }
        if ((maxPrintConsumption < 0)) {
        	// No data stored yet
        	vehicleInfoMaxConsumptionVal.setText("-");
        } else {
        	vehicleInfoMaxConsumptionVal.setText(decimalFormat.format(maxPrintConsumption) + " " + prefConsumptionUnitsLabelShort + " - (" + maxPrintDate + ")");
        }
                
	}
	
	/**
	 * Nothing is recomputed here, so the figures set in onCreate stay unchanged until the activity
	 * is created again.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        
   	}
	 
	// Method called when Close button is clicked
    public void btnClickVehicleInfoClose(View v) {
    	// Close activity when clicked
    	this.finish();
    }
	
}
