package com.jaltefen.fuelcalculator;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * The settings screen: distance, fuel and consumption units, distance type and currency, stored
 * under the pref_*_key strings that Utility reads. Each list shows its choice through its "%s"
 * summary; the currency shows its value. The selected vehicle is not a setting here.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        Preference currency = findPreference(getString(R.string.pref_currency_key));
        currency.setSummary(Utility.getPreferredCurrency(this));
        currency.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });
    }
}
