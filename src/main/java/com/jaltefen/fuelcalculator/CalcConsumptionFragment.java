/*
 * Works out four fuel-consumption figures from a distance and an amount of fuel the user enters.
 * onCreateView inflates the layout and makes the fragment the Calculate button's listener.
 * onResume sets both unit spinners from the stored preferences and binds the four label/result
 * view pairs to the four on-screen slots, so that the preferred consumption unit always takes the
 * first slot. onClick validates the input, converts it to kilometres and litres, hands the values
 * to a Trip and writes Trip's four consumption values into the bound views. The label and result
 * fields are assigned only in onResume, so clearValues and onClick rely on onResume having run
 * first.
 */
package com.jaltefen.fuelcalculator;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class CalcConsumptionFragment extends Fragment implements View.OnClickListener{

	
	/**
	 * Kept from onCreateView so that later callbacks can look up child views in it.
	 */
	View mRootView;
	
	/**
	 * One label view per consumption unit; which physical slot each one points at is decided again
	 * on every onResume.
	 */
	TextView mTxtMpgUkLabel;
	TextView mTxtMpgUsLabel;
	TextView mTxtLkmLabel;
	TextView mTxtLMlsLabel;
	
	/**
	 * Result views paired slot for slot with the labels above and rebound together with them.
	 */
	TextView mTxtMpgUkResult;
	TextView mTxtMpgUsResult;
	TextView mTxtLkmResult;
	TextView mTxtLMlsResult;
	
	
	/**
	 * Item positions in the distance spinner; onResume selects by them and onClick compares the
	 * selected position against them, so they must follow the order of the spinner's entries.
	 */
	final int DISTANCE_SPINNER_MILES = 0;
	final int DISTANCE_SPINNER_KM = 1;
	
	/**
	 * Item positions in the fuel spinner, used the same way as the distance positions.
	 */
	final int FUEL_SPINNER_LITRES = 0;
	final int FUEL_SPINNER_GAL_UK = 1;
	final int FUEL_SPINNER_GAL_US = 2;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's returned view is added to the container for
        // it.
        mRootView = inflater.inflate(R.layout.fragment_calc_consumption, container, false);   
		
		Button button = (Button) mRootView.findViewById(R.id.btnCalculate);
		button.setOnClickListener(this);
        
        if(getActivity().getActionBar()!=null)
        	getActivity().getActionBar().setLogo(R.drawable.ic_calculator);
        
        getActivity().getActionBar().setTitle(getString(R.string.calculator_consumption_fragment_label));		
        
		return mRootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Shows the shared content container again each time this fragment comes to the front.
		getActivity().findViewById(R.id.content_frame).setVisibility(View.VISIBLE);

		Spinner distSpinner = (Spinner) mRootView.findViewById(R.id.spnDistance);
		Spinner fuelSpinner = (Spinner) mRootView.findViewById(R.id.spnFuel);

		String prefDistUnits = Utility.getPreferredDistanceUnits(getActivity());
		String prefFuelUnits = Utility.getPreferredFuelUnits(getActivity());
		String prefConsumptionUnits = Utility.getPreferredConsumptionUnits(getActivity());
		
		// Any value other than kilometres, including an unrecognised one, falls back to miles.
		if(prefDistUnits.equals(getString(R.string.pref_dist_units_value_kilometers)))
			distSpinner.setSelection(DISTANCE_SPINNER_KM);			
		else
			distSpinner.setSelection(DISTANCE_SPINNER_MILES);			
	

		// Gallons UK and US are matched explicitly; any other value falls back to litres.
		if(prefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_uk)))
			fuelSpinner.setSelection(FUEL_SPINNER_GAL_UK);				
		else if(prefFuelUnits.equals(getString(R.string.pref_fuel_units_value_gallons_us)))
			fuelSpinner.setSelection(FUEL_SPINNER_GAL_US);				
		else
			fuelSpinner.setSelection(FUEL_SPINNER_LITRES);				

		// Each branch binds the preferred unit to slot 1; for example, with US mpg preferred, US
		// mpg goes to slot 1, L/100 km to slot 2, L/100 miles to slot 3 and UK mpg to slot 4.
		if(prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_mpg_uk))){

			mTxtMpgUkLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption1);
			mTxtMpgUsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption4);
			mTxtLkmLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption2);
			mTxtLMlsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption3);

			mTxtMpgUkResult = (TextView) mRootView.findViewById(R.id.txtConsumption1);
			mTxtMpgUsResult = (TextView) mRootView.findViewById(R.id.txtConsumption4);
			mTxtLkmResult = (TextView) mRootView.findViewById(R.id.txtConsumption2);
			mTxtLMlsResult = (TextView) mRootView.findViewById(R.id.txtConsumption3);

		}
		else if(prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_mpg_us))){

			mTxtMpgUkLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption4);
			mTxtMpgUsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption1);
			mTxtLkmLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption2);
			mTxtLMlsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption3);

			mTxtMpgUkResult = (TextView) mRootView.findViewById(R.id.txtConsumption4);
			mTxtMpgUsResult = (TextView) mRootView.findViewById(R.id.txtConsumption1);
			mTxtLkmResult = (TextView) mRootView.findViewById(R.id.txtConsumption2);
			mTxtLMlsResult = (TextView) mRootView.findViewById(R.id.txtConsumption3);
		}
		else if(prefConsumptionUnits.equals(getString(R.string.pref_consumption_units_value_l_km))){

			mTxtMpgUkLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption2);
			mTxtMpgUsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption4);
			mTxtLkmLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption1);
			mTxtLMlsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption3);

			mTxtMpgUkResult = (TextView) mRootView.findViewById(R.id.txtConsumption2);
			mTxtMpgUsResult = (TextView) mRootView.findViewById(R.id.txtConsumption4);
			mTxtLkmResult = (TextView) mRootView.findViewById(R.id.txtConsumption1);
			mTxtLMlsResult = (TextView) mRootView.findViewById(R.id.txtConsumption3);
		}
		else{
			// Any other preference value is treated as litres per 100 miles, which then takes slot
			// 1.
			mTxtMpgUkLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption2);
			mTxtMpgUsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption4);
			mTxtLkmLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption3);
			mTxtLMlsLabel = (TextView) mRootView.findViewById(R.id.txtLabelConsumption1);

			mTxtMpgUkResult = (TextView) mRootView.findViewById(R.id.txtConsumption2);
			mTxtMpgUsResult = (TextView) mRootView.findViewById(R.id.txtConsumption4);
			mTxtLkmResult = (TextView) mRootView.findViewById(R.id.txtConsumption3);
			mTxtLMlsResult = (TextView) mRootView.findViewById(R.id.txtConsumption1);
		}			
		
		// Blanks all eight views so that figures shown under the previous unit layout do not stay
		// on screen.
		clearValues();
	}

	@Override
	public void onClick(View v) {
		// The Calculate button is the only view registered with this listener.
		if(v.getId()==R.id.btnCalculate){

			EditText distEditText = (EditText) mRootView.findViewById(R.id.edtDistance);
			EditText fuelEditText = (EditText) mRootView.findViewById(R.id.edtFuel);
			Spinner distSpinner = (Spinner) mRootView.findViewById(R.id.spnDistance);
			Spinner fuelSpinner = (Spinner) mRootView.findViewById(R.id.spnFuel);

			String distanceStr = distEditText.getText().toString();
			String fuelUsed = fuelEditText.getText().toString();

			double distance = 0;
			double fuel = 0;
			boolean inputHasError = false;			

			// Old results and error markers are cleared before validation, so a failed attempt
			// leaves nothing stale behind.
			clearValues();				
			distEditText.setError(null);
			fuelEditText.setError(null);

			// validateDecimal returns the literal "error" for unusable input, and otherwise a
			// string that Double.valueOf parses below. Both fields are checked before returning,
			// so each bad field shows its own error.
			distanceStr = Utility.validateDecimal(distanceStr);
			if(distanceStr.equals("error"))
			{
				distEditText.setError(getString(R.string.input_error_enter_valid_number));			
				inputHasError = true;				
			}
			fuelUsed = Utility.validateDecimal(fuelUsed);
			if(fuelUsed.equals("error"))
			{						
				fuelEditText.setError(getString(R.string.input_error_enter_valid_number));			
				inputHasError = true;
			}

			if(inputHasError)
				//TODO this will hide rest of the fragments info if user changes
				//TODO units and then tries to calculate with textboxes with errors
				return;

			distance = Double.valueOf(distanceStr);
			fuel = Double.valueOf(fuelUsed);

			// The spinner positions decide the conversion to km and litres: for example, 300 miles
			// becomes 300 × 1.609344 = 482.8 km, and 10 UK gallons becomes 45.46 litres. A
			// position that matches no known entry sets the value to 0.
			int distUnits = distSpinner.getSelectedItemPosition();
			int fuelUnits = fuelSpinner.getSelectedItemPosition();

			// km per mile
			if(distUnits == DISTANCE_SPINNER_MILES)
				distance = distance *  1.609344;
			else if(distUnits != DISTANCE_SPINNER_KM)
				distance = 0;

			// litres per UK / US gallon
			if(fuelUnits == FUEL_SPINNER_GAL_UK)
				fuel = fuel * 4.54609;
			else if(fuelUnits == FUEL_SPINNER_GAL_US)
				fuel = fuel * 3.78541;
			else if(fuelUnits != FUEL_SPINNER_LITRES)
				fuel = 0;

			// Trip gets only the normalised kilometres and litres and works out every figure shown
			// from them.
			Trip trip = new Trip();
			trip.setDistanceKm(distance);			
			trip.setFuelL(fuel);			

			// Labels are written only here, so they stay blank until a calculation succeeds.
			mTxtMpgUkLabel.setText(getString(R.string.txt_MPG_UK));
			mTxtMpgUsLabel.setText(getString(R.string.txt_MPG_US));
			mTxtLkmLabel.setText(getString(R.string.txt_l_100_km));
			mTxtLMlsLabel.setText(getString(R.string.txt_l_100_miles));

			// Each value is shown as its unrounded String.valueOf form.
			mTxtMpgUkResult.setText(String.valueOf(trip.getConsumptionMpgUK()));
			mTxtMpgUsResult.setText(String.valueOf(trip.getConsumptionMpgUS()));		
			mTxtLkmResult.setText(String.valueOf(trip.getConsumptionL100Km()));			
			mTxtLMlsResult.setText(String.valueOf(trip.getConsumptionL100Miles()));

			// Dismisses the keyboard so that it does not cover the results.
			hideSoftKeyboard();

		}

	}

	/**
	 * Needs the eight views bound in onResume; called at the end of onResume and at the start of
	 * each calculation.
	 */
	public void clearValues(){

		mTxtMpgUkLabel.setText("");
		mTxtMpgUsLabel.setText("");
		mTxtLkmLabel.setText("");
		mTxtLMlsLabel.setText("");

		mTxtMpgUkResult.setText("");
		mTxtMpgUsResult.setText("");
		mTxtLkmResult.setText("");
		mTxtLMlsResult.setText("");
	}

	/**
	 * Hides the soft keyboard through the focused view's window token; when no view has focus
	 * there is no token, so it does nothing.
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
