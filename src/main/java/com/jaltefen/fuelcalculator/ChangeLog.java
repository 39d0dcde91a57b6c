package com.jaltefen.fuelcalculator;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Tells what is new once per version. firstRun() is true on the first start of a version that was
 * not seen before, and remembers that version.
 */
public class ChangeLog {
    private static final String LAST_VERSION_KEY = "changelog_last_version_code";
    private final Context mContext;

    public ChangeLog(Context context) {
        mContext = context;
    }

    public boolean firstRun() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (prefs.getInt(LAST_VERSION_KEY, -1) == BuildConfig.VERSION_CODE) {
            return false;
        }
        prefs.edit().putInt(LAST_VERSION_KEY, BuildConfig.VERSION_CODE).apply();
        return true;
    }

    public AlertDialog getDialog() {
        return new AlertDialog.Builder(mContext)
                .setTitle(mContext.getString(R.string.changelog_title, BuildConfig.VERSION_NAME))
                .setMessage(R.string.changelog_text)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
    }
}
