/*
 * Estimates the fuel used and the cost of a trip from a consumption, a distance and a fuel price,
 * each entered in the user's preferred units. onCreateView binds the views, creates the database
 * helper and fills the vehicle spinner with a fixed manual-entry row followed by the stored
 * vehicles. Choosing a vehicle prefills consumption from the average of its trips and the price
 * from its last recorded price, both converted to the preferred units. onResume caches the three
 * unit preferences in fields that onClick and both lookup methods compare against. onClick
 * converts the input to litres per 100 km and kilometres, works out the litres used, then converts
 * that amount to the preferred fuel unit and multiplies it by the price.
 */
package com.jaltefen.fuelcalculator;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import java.text.DecimalFormat;

public class CalcTripCostFragment extends Fragment implements View.OnClickListener{

	/**
	 * Created in onCreateView; loadSpinner and both lookup methods query through it.
	 */
	MySQLiteHelper DB;
	
	EditText mEdtDistance; 
    EditText mEdtConsumption; 
    EditText mEdtPrice; 

    Spinner mVehicleSpinner;    
    
    TextView mTxtTripCost;
    TextView mTxtTripCostLabel;
    TextView mTxtFuelUsed;
    TextView mTxtFuelUsedLabel;
    
    View mRootView;
	
	/**
	 * Preference values cached in onResume and compared in onClick,
	 * getAverageConsumptionForVehicle and getLastFuelPriceForVehicle.
	 */
	String prefConsumptionUnits;
	String prefDistanceUnits;
	String prefFuelUnits;
	
	
	// Formats to at most two decimal places
	DecimalFormat decimalFormatHundredth = new DecimalFormat("###.##");
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_calc_trip_cost, container, false);   
		
		Button button = (Button) mRootView.findViewById(R.id.btnCalculate);
		button.setOnClickListener(this);
        
        if(getActivity().getActionBar()!=null)
        	getActivity().getActionBar().setLogo(R.drawable.ic_calculator);
        
        getActivity().getActionBar().setTitle(getString(R.string.calc_trip_cost_fragment_label));		 		
		
		// Must exist before loadSpinner, which queries it straight away.
		DB = new MySQLiteHelper(getActivity());
		
		mTxtTripCost = (TextView) mRootView.findViewById(R.id.txtTripCost);
        mTxtTripCostLabel = (TextView) mRootView.findViewById(R.id.txtTripCostLabel);
        mTxtFuelUsed = (TextView) mRootView.findViewById(R.id.txtFuelUsed);
        mTxtFuelUsedLabel = (TextView) mRootView.findViewById(R.id.txtFuelUsedLabel);
		
        mEdtConsumption = (EditText) mRootView.findViewById(R.id.edtConsumption);
        mEdtDistance = (EditText) mRootView.findViewById(R.id.edtDistance);
        mEdtPrice = (EditText) mRootView.findViewById(R.id.edtPrice);        
    	mVehicleSpinner = (Spinner) mRootView.findViewById(R.id.spnVehicles);
        
        // Runs after mVehicleSpinner and DB are set, since it uses both.
        loadSpinner();
        
        // Refresh Consumption and Price fields whenever a vehicle is selected
        mVehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	
        	@Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        		// Position 0 is the manual-entry row that loadSpinner puts first, so its fields
        		// are blanked instead of looked up.
        		if(position == 0){
        			//reset Consumption and Price fields to empty
        			mEdtConsumption.setText("");
        			mEdtPrice.setText("");
        		} else {
        			//the row id identifies the vehicle, use it to get required data from the database
            	
	            	double averageConsumption = getAverageConsumptionForVehicle(id);
	            	// 0 is the "no trips" return value of getAverageConsumptionForVehicle, shown
	            	// as an empty field.
	            	if(averageConsumption==0)
	            		mEdtConsumption.setText("");
	            	else
	            		mEdtConsumption.setText(decimalFormatHundredth.format(averageConsumption));
	
	            	double lastFuelPrice = getLastFuelPriceForVehicle(id);
	            	// -1 means no price is recorded for the vehicle.
	            	if(lastFuelPrice==-1)
	            		mEdtPrice.setText("");
	            	else
	            		mEdtPrice.setText(decimalFormatHundredth.format(lastFuelPrice));	            	
        		}
            	
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
		return mRootView;
	}

	
	@Override
	public void onResume() {
		super.onResume();		

		getActivity().findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
		
		prefConsumptionUnits = Utility.getPreferredConsumptionUnits(getActivity());
		prefDistanceUnits = Utility.getPreferredDistanceUnits(getActivity());
		prefFuelUnits = Utility.getPreferredFuelUnits(getActivity());
	
		TextView txtViewConsumptionUnits = (TextView) mRootView.findViewById(R.id.txtConsumptionUnits);
		TextView txtViewDistanceUnits = (TextView) mRootView.findViewById(R.id.txtDistanceUnits);
		TextView txtViewPriceUnits = (TextView) mRootView.findViewById(R.id.txtPriceUnits);
		
		// The price unit label joins the preferred currency and the short fuel-unit label with a
		// slash.
		txtViewConsumptionUnits.setText(Utility.getPreferredConsumptionUnitsLabelShort(getActivity()));
		txtViewDistanceUnits.setText(Utility.getPreferredDistanceUnitsLabelShort(getActivity()));
		txtViewPriceUnits.setText(Utility.getPreferredCurrency(getActivity()) +"/" + Utility.getPreferredFuelUnitsLabelShort(getActivity()));
		
		
		// Works out the average again for the currently selected row, so that a consumption-unit
		// preference changed since the last visit is applied. getSelectedItemId returns the row's
		// _id, which is -1 for the manual-entry row.
		double averageConsumption = getAverageConsumptionForVehicle(mVehicleSpinner.getSelectedItemId());
    	if(averageConsumption != 0)    		
    		mEdtConsumption.setText(String.valueOf(decimalFormatHundredth.format(averageConsumption)));
    	else
    		mEdtConsumption.setText("");
		
    	// Earlier results and the distance and price inputs are reset on every resume.
    	mTxtTripCost.setText("");
	    mTxtTripCostLabel.setText("");
	    mTxtFuelUsed.setText("");
	    mTxtFuelUsedLabel.setText("");
    	
		mEdtDistance.setText("");
		mEdtPrice.setText("");
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.btnCalculate){

			double consumption = 0;
			double distance = 0;
			double price = 0;
			
			String consumptionStr = mEdtConsumption.getText().toString();
			String distanceStr = mEdtDistance.getText().toString();
			String priceStr = mEdtPrice.getText().toString();			
			boolean inputHasError = false;			

			// Errors from the previous attempt are cleared before all three fields are validated
			// again.
			mEdtConsumption.setError(null);
			mEdtDistance.setError(null);			
			mEdtPrice.setError(null);

			// All three fields are validated before the single return, so each bad field shows its
			// own error.
			consumptionStr = Utility.validateDecimal(consumptionStr);
			if(consumptionStr.equals("error"))
			{
				mEdtConsumption.setError(getString(R.string.input_error_enter_valid_number));			
				inputHasError = true;				
			}
			distanceStr = Utility.validateDecimal(distanceStr);
			if(distanceStr.equals("error"))
			{
				mEdtDistance.setError(getString(R.string.input_error_enter_valid_number));			
				inputHasError = true;
			}
			priceStr = Utility.validateDecimal(priceStr);
			if(priceStr.equals("error"))
			{		
				inputHasError = true;
				mEdtPrice.setError(getString(R.string.input_error_enter_valid_number));						
			}

			if(inputHasError)
				return;
						
			// The parsed consumption is then converted to litres per 100 km: UK mpg through
			// 282.4809363 / mpg (40 mpg UK gives 7.06), US mpg through 235.2145833 / mpg, and
			// litres per 100 miles by dividing by 1.609344. Litres per 100 km passes through
			// unchanged.
			consumption = Double.valueOf(consumptionStr);
			distance = Double.valueOf(distanceStr);
			price = Double.valueOf(priceStr);
							
			
			// convert consumption to litres per 100 km
			if(prefConsumptionUnits.equals(getActivity().getString(R.string.pref_consumption_units_value_mpg_uk)))
				consumption = 282.4809363 / consumption;
			else if(prefConsumptionUnits.equals(getActivity().getString(R.string.pref_consumption_units_value_mpg_us)))
				consumption = 235.2145833 / consumption;
			else if(prefConsumptionUnits.equals(getActivity().getString(R.string.pref_consumption_units_value_l_miles)))
				consumption = consumption / 1.609344;
			
			
			// A distance in miles becomes kilometres; any other preference is taken to be
			// kilometres already.
			if(prefDistanceUnits.equals(getActivity().getString(R.string.pref_dist_units_value_miles)))
				distance = distance * 1.609344;

			// Litres per 100 km times kilometres over 100 gives litres; for example, 7.06 L/100 km
			// over 250 km gives 17.65 L.
			double fuelUsed = consumption*distance/100;
			
			
			double tripCost=0;
			String fuelLabel;
			
			
			// The litres are converted to the preferred fuel unit before being multiplied, so the
			// entered price is per that unit; for example, 17.65 L × 0.219969 = 3.88 UK gallons.
			if(prefFuelUnits.equals(getActivity().getString(R.string.pref_fuel_units_value_gallons_us))){
				fuelUsed = fuelUsed*0.264172;
				tripCost = price*fuelUsed;
				fuelLabel = getActivity().getString(R.string.pref_fuel_units_label_short_gallons_us);
			}
			else if(prefFuelUnits.equals(getActivity().getString(R.string.pref_fuel_units_value_gallons_uk))){
				fuelUsed = fuelUsed*0.219969;
				tripCost = price*fuelUsed;
				fuelLabel = getActivity().getString(R.string.pref_fuel_units_label_short_gallons_uk);
			}
			else{
				tripCost = price*fuelUsed;
				fuelLabel = getActivity().getString(R.string.pref_fuel_units_label_short_litres);
			}
			
			
		// Labels are filled only after a calculation succeeds; both figures are rounded to at most
		// two decimals.
		mTxtTripCostLabel.setText(getActivity().getString(R.string.calc_trip_cost_txt_tip_cost));
		mTxtTripCost.setText(decimalFormatHundredth.format(tripCost) + " " + Utility.getPreferredCurrency(getActivity()));
		
		mTxtFuelUsedLabel.setText(getActivity().getString(R.string.calc_trip_cost_txt_fuel_used));
		mTxtFuelUsed.setText(decimalFormatHundredth.format(fuelUsed) + " " + fuelLabel);
			
		hideSoftKeyboard();			
			
		}
	}
	
	public void clearValues(){
		
	}
	
	
	/**
	 * Builds the spinner's data as a manual-entry row followed by the stored vehicles, then
	 * reselects the vehicle saved in preferences.
	 */
	protected void loadSpinner() {
		
		Cursor dbCursor = DB.getNonDeletedVehiclesAsCursor();
		
		String[] columns = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };
		
		// first row is the "manual entry" option
		MatrixCursor matrixCursor= new MatrixCursor(new String[] { "_id", "name", "description", "reference_id"});
		// This row's reference id of -1 never matches in the search below, because that search
		// runs only when the stored reference id is not -1.
		matrixCursor.addRow(new Object[] {"-1", getActivity().getString(R.string.calc_trip_cost_vehicle_manual_entry), "", "-1"});
		
		Cursor[] cursors = {matrixCursor, dbCursor};
		MergeCursor mergeCursor = new MergeCursor(cursors);
		
		// SimpleCursorAdapter needs an _id column, which the manual row supplies; only the name
		// column is displayed.
		final SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, mergeCursor, columns, to, 0);
		cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mVehicleSpinner.setAdapter(cursorAdapter);
        		
		// Walks the merged rows and counts positions until a row's reference id equals the stored
		// one, then selects that position; when nothing matches, the selection is not changed
		// here.
		long prefSelectedVehicle_reference_id = Utility.getSelectedVehicleReferenceId(getActivity());		
		if(prefSelectedVehicle_reference_id != -1){
			int i=0;
			mergeCursor.moveToFirst();			
			do{
				if(mergeCursor.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO) == prefSelectedVehicle_reference_id){
					mVehicleSpinner.setSelection(i);				    			
					break;
				}
				i++;
			}while(mergeCursor.moveToNext());
		} else{
			//Always set it to the first element "manual entry"
			mVehicleSpinner.setSelection(0);
		}		
	}
	
	/**
	 * The argument is the vehicle's spinner row id. Returns 0 when the vehicle has no trips.
	 */
	protected double getAverageConsumptionForVehicle(long vehicleId){
		// Sums each trip's stored consumption in litres per 100 km, divides by the trip count,
		// then converts the mean. For example, trips of 6 and 8 average 7, which gives 282.4809363
		// / 7 = 40.35 UK mpg, or 7 × 1.609344 = 11.27 L per 100 miles.
		double averageConsumption = 0;
		int rowTripsCount = 0;
		
		Cursor cursor = DB.getNonDeletedTripsByCarAsCursor(DB.getVehicleReferenceFromId(vehicleId));
		
		// Returning here avoids dividing by a zero count; callers read 0 as "no data".
		if(cursor.getCount() == 0) {
			cursor.close();
			return 0;
		}
		cursor.moveToFirst();
		rowTripsCount=cursor.getCount();
		
			do{
				// the trip consumption is in litres per 100 km
				averageConsumption += cursor.getDouble(TripCursorAdapter.COL_CONSUMPTION);
			}while(cursor.moveToNext());
		cursor.close();
		// The average is taken in litres per 100 km before conversion, because mpg is a reciprocal
		// measure and averaging mpg values directly would give a different figure.
		averageConsumption = averageConsumption/rowTripsCount;
		
		//convert to preferred units after calculated the average consumption
		if(prefConsumptionUnits.equals(getActivity().getString(R.string.pref_consumption_units_value_mpg_uk)))
			averageConsumption = 282.4809363 / averageConsumption;
		else if(prefConsumptionUnits.equals(getActivity().getString(R.string.pref_consumption_units_value_mpg_us)))
			averageConsumption = 235.2145833 / averageConsumption;
		else if(prefConsumptionUnits.equals(getActivity().getString(R.string.pref_consumption_units_value_l_miles)))
			averageConsumption = averageConsumption * 1.609344;
		
		return averageConsumption;
	}
	
	/**
	 * Gets the vehicle's last stored price per litre and returns it in the preferred fuel unit
	 * through Trip's price getters; -1 from the database is passed through unchanged to mean "no
	 * price".
	 */
	protected double getLastFuelPriceForVehicle(long vehicleId){
		double lastFuelPrice = DB.getLastFuelPrice(DB.getVehicleReferenceFromId(vehicleId));
		if(lastFuelPrice == -1)
			return -1;
		
		Trip trip = new Trip();
		trip.setPriceL(lastFuelPrice);
		
		if(prefFuelUnits.equals(getActivity().getString(R.string.pref_fuel_units_value_gallons_uk)))
			return trip.getPriceGalUK();
		else if(prefFuelUnits.equals(getActivity().getString(R.string.pref_fuel_units_value_gallons_us)))
			return trip.getPriceGalUS();
		else
			return trip.getPriceL();
	}
	
	/**
	 * Same focus check and token use as in the consumption calculator.
	 */
	public void hideSoftKeyboard() {

		// Only when some view has focus:
		if(getActivity().getCurrentFocus() != null) {
			InputMethodManager inputManager = (InputMethodManager)
					getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		}
	}
}
