/*
 * Reads and writes the app's default shared preferences: unit choices, the selected vehicle,
 * account and sync values, and a few flags. Stored unit codes become display labels by comparing
 * them with string resources. Other helpers check user text (emails, decimals, integers, blank
 * fields) and turn the stored sync timestamp into elapsed-time text. Vehicle pictures live as
 * files in one private directory named imageDir, where they are saved, loaded with a fallback
 * drawable, renamed and deleted. Badge images are picked by matching a vehicle name against brand
 * substrings and saved as the vehicle id plus '.png', for every vehicle in a database cursor or
 * for one vehicle, and only where no such file exists yet.
 */
package com.jaltefen.fuelcalculator;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;

import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Every member is static and nothing is kept between calls except the log tag, so each method
 * reads preferences or the file system again each time it runs.
 */
public class Utility {

    private static final String LOG_TAG = Utility.class.getSimpleName();

    // Get values saved as preferences, if they don't exist the value
    // in the parameters will be the default
    // Get distance units to use
    public static String getPreferredDistanceUnits(Context context) {
        // A key that was never written returns the default string resource; the stored code is
        // returned as is, without being mapped to a label.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(context.getString(R.string.pref_dist_units_key),
                context.getString(R.string.pref_dist_units_default));
    }

    // Get distance units label
    public static String getPreferredDistanceUnitsLabel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored code is compared only with the miles value resource; any other value, the
        // default or an unrecognised code included, gives the kilometres label.
        String units = prefs.getString(context.getString(R.string.pref_dist_units_key),
                context.getString(R.string.pref_dist_units_default));
        if (units.equals(context.getString(R.string.pref_dist_units_value_miles))) {
            return context.getString(R.string.pref_dist_units_label_miles);
        } else {
            return context.getString(R.string.pref_dist_units_label_kilometers);
        }
    }

    // Get distance units label (short)
    public static String getPreferredDistanceUnitsLabelShort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Same decision as the long label: only the miles value gives the short miles label, and
        // everything else gives the short kilometres one.
        String units = prefs.getString(context.getString(R.string.pref_dist_units_key),
                context.getString(R.string.pref_dist_units_default));
        if (units.equals(context.getString(R.string.pref_dist_units_value_miles))) {
            return context.getString(R.string.pref_dist_units_label_short_miles);
        } else {
            return context.getString(R.string.pref_dist_units_label_short_kilometers);
        }
    }

    // Get fuel units to use
    public static String getPreferredFuelUnits(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the raw stored fuel code; the two label methods below read the same key and
        // compare it against the value resources.
        return prefs.getString(context.getString(R.string.pref_fuel_units_key),
                context.getString(R.string.pref_fuel_units_default));
    }

    // Get fuel units label
    public static String getPreferredFuelUnitsLabel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Checks UK gallons first, then US gallons; every other stored value, not just the litres
        // code, falls through to the litres label.
        String units = prefs.getString(context.getString(R.string.pref_fuel_units_key),
                context.getString(R.string.pref_fuel_units_default));
        if (units.equals(context.getString(R.string.pref_fuel_units_value_gallons_uk))) {
            return context.getString(R.string.pref_fuel_units_label_gallons_uk);
        } else if (units.equals(context.getString(R.string.pref_fuel_units_value_gallons_us))) {
            return context.getString(R.string.pref_fuel_units_label_gallons_us);
        } else {
            return context.getString(R.string.pref_fuel_units_label_litres);
        }
    }

    // Get fuel units label (short)
    public static String getPreferredFuelUnitsLabelShort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Mirrors the long fuel label but returns the short resources; an unknown code also ends
        // at litres.
        String units = prefs.getString(context.getString(R.string.pref_fuel_units_key),
                context.getString(R.string.pref_fuel_units_default));
        if (units.equals(context.getString(R.string.pref_fuel_units_value_gallons_uk))) {
            return context.getString(R.string.pref_fuel_units_label_short_gallons_uk);
        } else if (units.equals(context.getString(R.string.pref_fuel_units_value_gallons_us))) {
            return context.getString(R.string.pref_fuel_units_label_short_gallons_us);
        } else {
            return context.getString(R.string.pref_fuel_units_label_short_litres);
        }
    }

    // Get consumption units to use
    public static String getPreferredConsumptionUnits(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Raw consumption code from the same key that the two consumption label methods read.
        return prefs.getString(context.getString(R.string.pref_consumption_units_key),
                context.getString(R.string.pref_consumption_units_default));
    }

    // Get consumption units label
    public static String getPreferredConsumptionUnitsLabel(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Three comparisons give four outcomes: UK mpg, US mpg, litres per miles, and a final
        // branch that returns the litres per kilometre label for that code or for any value that
        // matched none of the others.
        String units = prefs.getString(context.getString(R.string.pref_consumption_units_key),
                context.getString(R.string.pref_consumption_units_default));
        if (units.equals(context.getString(R.string.pref_consumption_units_value_mpg_uk))) {
            return context.getString(R.string.pref_consumption_units_label_mpg_uk);
        } else if (units.equals(context.getString(R.string.pref_consumption_units_value_mpg_us))) {
            return context.getString(R.string.pref_consumption_units_label_mpg_us);
        } else if (units.equals(context.getString(R.string.pref_consumption_units_value_l_miles))) {
            return context.getString(R.string.pref_consumption_units_label_l_miles);
        } else {
            return context.getString(R.string.pref_consumption_units_label_l_km);
        }
    }

    // Get consumption units label (short)
    public static String getPreferredConsumptionUnitsLabelShort(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Uses the same three comparisons as the long consumption label and returns the short
        // resource strings instead.
        String units = prefs.getString(context.getString(R.string.pref_consumption_units_key),
                context.getString(R.string.pref_consumption_units_default));
        if (units.equals(context.getString(R.string.pref_consumption_units_value_mpg_uk))) {
            return context.getString(R.string.pref_consumption_units_label_short_mpg_uk);
        } else if (units.equals(context.getString(R.string.pref_consumption_units_value_mpg_us))) {
            return context.getString(R.string.pref_consumption_units_label_short_mpg_us);
        } else if (units.equals(context.getString(R.string.pref_consumption_units_value_l_miles))) {
            return context.getString(R.string.pref_consumption_units_label_short_l_miles);
        } else {
            return context.getString(R.string.pref_consumption_units_label_short_l_km);
        }
    }

    // Get distance type
    public static String getPreferredDistanceType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns the stored code unchanged; no label lookup exists for the distance type here.
        return prefs.getString(context.getString(R.string.pref_dist_type_key),
                context.getString(R.string.pref_dist_type_default));
    }

    // Get selected currency
    public static String getPreferredCurrency(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns whatever currency code is stored, or the default resource when none has been
        // set.
        return prefs.getString(context.getString(R.string.pref_currency_key),
                context.getString(R.string.pref_currency_default));
    }

    // Get selected Vehicle
    public static long getSelectedVehicleReferenceId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 is returned when no vehicle id has been stored, which keeps a missing selection apart
        // from a real id.
        return prefs.getLong(context.getString(R.string.pref_selected_vehicle_id_key), -1);
    }

    // Get boolean for just saved trip
    public static boolean getJustSavedTrip(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This flag uses a literal key rather than a string resource, so setJustSavedTrip must
        // write exactly the same literal for the value to be found.
        return prefs.getBoolean("justSavedTrip", false);
    }

    // Get boolean for ads removed
    public static boolean getAreAdsRemoved(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false until setAreAdsRemoved stores a value under the same literal key.
        return prefs.getBoolean("ads_removed", false);
    }

    // Get boolean for billing is ready
    public static boolean getIsBillingReady(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false; in this code only setIsBillingReady writes this key.
        return prefs.getBoolean("billing_ready", false);
    }

    // Set just saved trip
    public static void setJustSavedTrip(Context context, boolean justSavedTrip) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("justSavedTrip", justSavedTrip);
        // commit writes to storage synchronously on the calling thread, whereas most of the other
        // setters here use apply, which writes in the background.
        editor.commit();
    }

    // Set selected Vehicle
    public static void setSelectedVehicleReferenceId(Context context, long vehicleId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Written under the same string-resource key that getSelectedVehicleReferenceId reads, and
        // also saved with a synchronous commit.
        editor.putLong(context.getString(R.string.pref_selected_vehicle_id_key), vehicleId);
        editor.commit();
    }

    // Set ads removed value
    public static void setAreAdsRemoved(Context context, boolean AdsRemoved) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ads_removed", AdsRemoved);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so no
        // success result is returned.
        editor.apply();
    }

    // Set billing is ready
    public static void setIsBillingReady(Context context, boolean billingIsReady) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("billing_ready", billingIsReady);
        editor.apply();
    }

    // Get selected Account name
    public static String getAccountName(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("account_name", "");
    }

    // Get selected Account email
    public static String getAccountEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("account_email", "");
    }

    // Get selected Account API key
    public static String getAccountApiKey(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("account_api_key", "");
    }

    // Get last sync time
    public static long getLastSyncTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // -1 marks that no sync time has been stored; timeSinceLastSync checks for exactly this
        // value to show its never-synced text.
        return prefs.getLong("last_sync", -1);
    }

    // Get selected auto sync status
    public static boolean getAutoSyncStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike the other boolean flags here, auto sync defaults to true when it has never been
        // set.
        return prefs.getBoolean("auto_sync", true);
    }

    // Set account name
    public static void setAccountName(Context context, String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored with apply, like the other account setters, so the disk write finishes in the
        // background.
        editor.putString("account_name", name);
        editor.apply();
    }

    // Set account email
    public static void setAccountEmail(Context context, String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_email", email);
        editor.apply();
    }

    // Set account API key
    public static void setAccountApiKey(Context context, String apiKey) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("account_api_key", apiKey);
        editor.apply();
    }

    // Set last sync time
    public static void setLastSyncTime(Context context, long time) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_sync", time);
        // Stored as given; timeSinceLastSync subtracts it from System.currentTimeMillis, so it is
        // read back as epoch milliseconds.
        editor.apply();
    }

    // Set auto sync status
    public static void setAutoSyncStatus(Context context, boolean autoSync) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("auto_sync", autoSync);
        editor.apply();
    }

    // Validate email address
    public static boolean validateEmail(String input) {
        // Blank or whitespace-only input is rejected first. The pattern is then matched against
        // the untrimmed text, so an address with leading or trailing spaces fails.
        if (input.trim().isEmpty()) {
            return false;
        } else return Patterns.EMAIL_ADDRESS.matcher(input).matches();
    }

    // Validate numeric (double) fields; returns the normalised value or "error"
    public static String validateDecimal(String input) {
        // A comma decimal separator is swapped for a dot before parsing, so '12,5' is accepted and
        // returned as '12.5'.
        String fixedInput = input.replace(',', '.');
        try {
            // This first parse only tests the format; if it throws, the literal string 'error' is
            // returned in place of a number.
            Double.parseDouble(fixedInput);
        } catch (Exception ignored) {
            return "error";
        }
        double inDouble = Double.parseDouble(fixedInput);
        // Both bounds are inclusive: 0.1 and 10000000 pass, while 0.05 or 10000001 return 'error'.
        // A passing value is returned as its dot-separated text, not reformatted, so '1e3' comes
        // back as '1e3'.
        if (inDouble > 10000000 || inDouble < 0.1) {
            return "error";
        } else {
            return fixedInput;
        }
    }

    // Check if the string is empty
    public static boolean validateNotEmpty(String input) {
        // Whitespace-only text counts as empty, so '   ' returns false.
        if (input.trim().isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    // Check if the string is really int
    public static boolean validateInt(String input) {
        try {
            // parseInt neither trims nor accepts decimals. So ' 3', '1.5' and values beyond the
            // int range such as 2147483648 all return false. Null also lands in the catch, because
            // parseInt throws NumberFormatException for it.
            Integer.parseInt(input);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Get string displaying how long the last sync occurred
    public static String timeSinceLastSync(Context mContext) {
        long lastSyncTime = getLastSyncTime(mContext);
        // The -1 default from getLastSyncTime means no sync has been recorded.
        if (lastSyncTime == -1) {
            return mContext.getString(R.string.accounts_time_since_last_sync_never);
        } else {
            // Elapsed milliseconds are truncated to whole seconds, so any gap under one second
            // reads as just now.
            long timeSinceLastSync = (System.currentTimeMillis() - lastSyncTime)/1000;
            if (timeSinceLastSync == 0) {
                return mContext.getString(R.string.accounts_time_since_last_sync_just_now);
            } else if (timeSinceLastSync < 60) {
                return String.valueOf(timeSinceLastSync) +
                        mContext.getString(R.string.accounts_time_since_last_sync_sec);
            } else if (timeSinceLastSync < 3600) {
                // Each larger unit uses integer division and rounds down. 90 seconds gives 1 plus
                // the minutes suffix, and 7200 seconds, being under 86400, gives 2 plus the hours
                // suffix.
                return String.valueOf(timeSinceLastSync/60) +
                        mContext.getString(R.string.accounts_time_since_last_sync_min);
            } else if (timeSinceLastSync < 86400) {
                return String.valueOf(timeSinceLastSync/3600) +
                        mContext.getString(R.string.accounts_time_since_last_sync_hours);
            } else {
                // From one day upward only whole days are shown; 200000 seconds gives 2 plus the
                // days suffix.
                return String.valueOf(timeSinceLastSync/86400) +
                        mContext.getString(R.string.accounts_time_since_last_sync_days);
            }
        }
    }

    // Resize image bitmap keeping its aspect ratio
    public static Bitmap resizeBitmap(Bitmap bm, int maxWidth, int maxHeight) {
        // A zero or negative bound skips scaling and returns the original bitmap. Scaling works in
        // both directions, so a 100x50 image in a 300x300 box is enlarged to 300x150.
        if (maxHeight> 0 && maxWidth> 0) {
            int width = bm.getWidth();
            int height = bm.getHeight();
            // Width over height. A 400x200 image has ratio 2.0; in a 300x300 box the box ratio 1.0
            // is not greater, so it becomes 300 wide and 300/2.0 = 150 high. A 200x400 image
            // (ratio 0.5) takes the first branch and becomes 150x300.
            float ratio = (float) width / (float) height;
            // When the box is wider in proportion than the image, the image fills its height,
            // otherwise its width, so it always fits inside the box.
            if (((float) maxWidth / (float) maxHeight) > ratio) {
                width = (int) ((float) maxHeight * ratio);
                height = maxHeight;
            }
            else {
                width = maxWidth;
                height = (int)((float)maxWidth/ratio);
            }
            // The int casts above truncate, so a computed 149.9 becomes 149; the last argument
            // asks for filtered scaling.
            bm = Bitmap.createScaledBitmap(bm, width, height, true);
        }
        return bm;
    }

    // Load image from storage and return bitmap. If no image exists load generic logo
    public static  Bitmap loadImageFromStorage(Context context, String photoName) {
        Bitmap b = null;
        // Search for image in the app directory
        ContextWrapper cw = new ContextWrapper(context);
        // getDir returns the app-private imageDir directory and creates it if it is missing; every
        // image method here resolves its files in this same directory.
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            // photoName must include its extension, because nothing is appended here, unlike in
            // saveToInternalStorageAsPng.
            File f=new File(directory, photoName);
            FileInputStream in = new FileInputStream(f);
            // decodeStream returns null for data it cannot decode, without throwing, so such a
            // file gives null rather than the default logo.
            b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (Exception e)
        {
            // Any exception, a missing file included, is logged at info level and replaced by the
            // bundled pump drawable, so a vehicle without a saved picture still gets a bitmap.
            Log.i(LOG_TAG,"File not found. Using default logo ", e);
            b = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_pump);
            return b;
        }
    }

    // Delete an image based on its filename
    public static boolean deleteImage(Context context, String photoName) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File f=new File(directory,photoName);
        // Returns false when the file could not be deleted, for example when no file of that name
        // exists.
        return f.delete();
    }

    // Save bitmap as PNG to the app's internal storage
    public static void saveToInternalStorageAsPng(Context context, Bitmap bitmapImage, String fileName){
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // '.png' is appended to the given name, so later load, delete or rename calls for this
        // picture must pass fileName plus '.png'.
        File mypath = new File(directory,fileName + ".png");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Always save as PNG with quality 100
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            // Errors are only logged; the caller gets no result saying whether the file was
            // written.
            Log.e(LOG_TAG, "Error saving image file to the internal storage: ", e);
        }
    }

    // Delete all images in the storage directory
    public static void deleteAllImages(Context context){
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        // Deletes every entry listed in imageDir, user pictures and auto-added badges alike, and
        // ignores each delete result.
        File[] files = directory.listFiles();
        for (File file : files) {
            file.delete();
        }
    }

    // Rename an existing file with updated name
    public static void renameImage(Context context, String oldPhotoName, String newPhotoName) {
        // Search for image in the app directory
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        //Proceed only if the directory exists
        if(directory.exists() ) {
            // Both names are resolved inside imageDir, so the rename only moves a picture within
            // that directory.
            File fOld = new File(directory, oldPhotoName);
            File fNew = new File(directory, newPhotoName);
            // Only if old file exists proceed with renaming
            if (fOld.exists()) {
                // A missing old file leaves everything unchanged, with no error and no log entry.
                fOld.renameTo(fNew);
            }
        }
    }

    // Function for adding car's generic badge images for all vehicles with id = Nr.png
    public static void autoAddAllBadges(Context context) {
        // Opens its own database helper, which is closed at the end together with the cursor.
        MySQLiteHelper db = new MySQLiteHelper(context);
        // Columns are read by their CarEntry positions, so the column order of this cursor must
        // not change.
        Cursor cur = db.getAllVehiclesAsCursor();
        Bitmap carImage;
        // Search for image in the app directory
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // An empty cursor skips the loop entirely and goes straight to closing.
        if (cur.moveToFirst()) {
            do {
                // Add only for images that don't exist
                long imageId = cur.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO);
                File fileName = new File(directory, String.valueOf(imageId) + ".png");
                if (!fileName.exists()) {
                    // The name is lowercased here and again inside findCarBadge; a name with no
                    // known brand gives null, and no file is written.
                    carImage = findCarBadge(cur.getString(DatabaseContract.CarEntry.COLUMN_NAME_NO).toLowerCase(), context);
                    if (carImage != null) {
                        // Save badge to internal storage named after the image id
                        FileOutputStream fos = null;
                        try {
                            fos = new FileOutputStream(fileName);
                            // Badges are fitted into a 300x300 box before saving, keeping their
                            // aspect ratio.
                            carImage = resizeBitmap(carImage, 300, 300);
                            // Always save as PNG with quality 100
                            carImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                        } catch (Exception e) {
                            // A failure for one vehicle is only logged, and the loop goes on to
                            // the next row.
                            Log.e(LOG_TAG, "Error saving auto vehicle logo to the internal storage: ", e);
                        }
                    }
                }
            } while (cur.moveToNext());
        }
        // Closed only after the loop, because the loop reads columns from the current row on every
        // pass.
        cur.close();
        db.close();
    }

    // Adds the generic badge for the vehicle if one exists and no image is saved yet
    public static void autoAddSingleBadge(String vehicleName, long imageId, Context context) {
        Bitmap carImage;
        // Search for image in the app directory
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

            // Add only for images that don't exist
            File fileName = new File(directory, String.valueOf(imageId) + ".png");
            // Same rule as the all-vehicles loop: a picture already stored under the id plus
            // '.png' is kept, and no badge is written.
            if (!fileName.exists()) {
                // vehicleName is passed as given; findCarBadge lowercases it before matching.
                carImage = findCarBadge(vehicleName, context);
                if (carImage != null) {
                    // Save badge to internal storage named after the image id
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(fileName);
                        // Fitted into the same 300x300 box as the badges written for all vehicles,
                        // so both paths produce images of the same size.
                        carImage = resizeBitmap(carImage, 300, 300);
                        // Always save as PNG with quality 100
                        carImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.close();
                    } catch (Exception e) {
                        // Errors are only logged; nothing tells the caller that the badge was not
                        // saved.
                        Log.e(LOG_TAG, "Error saving single auto vehicle logo to the internal storage: ", e);
                    }
                }
            }
    }

    // Function for returning car's generic badge images for vehicle
    // - if no badge available returns null
    private static Bitmap findCarBadge(String carName, Context context) {
        // Lowercasing makes matching case-insensitive. The checks run top to bottom and the first
        // substring found wins, so a name containing several brand words gets the earliest one,
        // and a two-word brand string is tested before the single word it contains.
        carName = carName.toLowerCase();
        if (carName.contains("alfa")) {
            // decodeResource builds a new bitmap from the drawable on each call; callers resize it
            // and write it as PNG.
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_alfa);
        } else if (carName.contains("audi")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_audi);
        } else if (carName.contains("bmw")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_bmw);
        } else if (carName.contains("cadillac")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_cadillac);
        } else if (carName.contains("chevrolet") || carName.contains("chevy")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_chevrolet);
        } else if (carName.contains("citroen") || carName.contains("citroën")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_citroen);
        } else if (carName.contains("dacia")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_dacia);
        } else if (carName.contains("dodge")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_dodge);
        } else if (carName.contains("ferrari")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_ferrari);
        } else if (carName.contains("fiat")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_fiat);
        } else if (carName.contains("ford")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_ford);
        } else if (carName.contains("gmc")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_gmc);
        } else if (carName.contains("honda")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_honda);
        } else if (carName.contains("hyundai")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_hyundai);
        } else if (carName.contains("infiniti")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_infiniti);
        } else if (carName.contains("jaguar")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_jaguar);
        } else if (carName.contains("jeep")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_jeep);
        } else if (carName.contains("kia")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_kia);
        } else if (carName.contains("lada")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_lada);
        } else if (carName.contains("lancia")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_lancia);
        } else if (carName.contains("land rover")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_land_rover);
        } else if (carName.contains("lexus")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_lexus);
        } else if (carName.contains("mazda")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_mazda);
        } else if (carName.contains("mercedes")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_mercedes);
        } else if (carName.contains("mg")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_mg);
        } else if (carName.contains("mini")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_mini);
        } else if (carName.contains("mitsubishi")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_mitsubishi);
        } else if (carName.contains("nissan")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_nissan);
        } else if (carName.contains("opel")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_opel);
        } else if (carName.contains("peugeot")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_peugeot);
        } else if (carName.contains("porsche")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_porsche);
        } else if (carName.contains("reno") || carName.contains("renault")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_reno);
        } else if (carName.contains("rover")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_rover);
        } else if (carName.contains("siat")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_siat);
        } else if (carName.contains("skoda") || carName.contains("škoda")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_skoda);
        } else if (carName.contains("smart")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_smart);
        } else if (carName.contains("subaru")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_subaru);
        } else if (carName.contains("suzuki")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_suzuki);
        } else if (carName.contains("toyota")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_toyota);
        } else if (carName.contains("vauxhall")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_vauxhall);
        } else if (carName.contains("volkswagen") || carName.contains("vw")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_volkswagen);
        } else if (carName.contains("volvo")) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.car_volvo);
        }
        // Reached only when no brand string matches; both callers treat null as no badge and write
        // nothing.
        return null;
    }
}
