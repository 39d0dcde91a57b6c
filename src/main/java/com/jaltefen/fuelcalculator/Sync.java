/*
 * Runs a two-way sync of vehicles and trips between the local SQLite database and the accounts web
 * service as an AsyncTask. onPreExecute cancels the task when there is no active network, no API
 * key, or, for automatic calls, auto sync is off; manual calls also start a spinning sync icon.
 * doInBackground runs four phases in fixed order (pull cars, push cars, pull trips, push trips),
 * then purges synced deletions, and returns "OK" or a localized error message. onPostExecute sets
 * mSyncEnded, which the icon's animation listener checks on each repeat to stop spinning, and
 * records the sync time or refreshes a list.
 */
package com.jaltefen.fuelcalculator;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class Sync extends AsyncTask<Void, String, String> {

    /**
     * Tag for every Log.e call in the background phases.
     */
    private final String LOG_TAG = "AccountsSyncActivity";
    private Context mContext;
    private ProgressDialog pDialog;
    MySQLiteHelper db;
    /**
     * Written in onPostExecute and read by the manual-sync animation listener; both run on the UI
     * thread, so a plain field is enough to hand over the end signal.
     */
    boolean mSyncEnded = false;
    int mCalledFrom;
    View mCurrentView;
    /**
     * Caller codes stored in mCalledFrom: only CALLED_FROM_MANUAL gets the animation and failure
     * toasts, and LOG and VEHICLE choose which list is refreshed after a successful sync.
     */
    static final int CALLED_FROM_MANUAL = 1;
    static final int CALLED_FROM_LOG = 2;
    static final int CALLED_FROM_VEHICLE = 3;

    /**
     * Opens its own MySQLiteHelper for this task; for manual calls currentView must contain the
     * sync icon, button and last-synced views, since onPreExecute and onPostExecute look them up
     * in it.
     */
    public Sync(Context myContext, int calledFrom, View currentView) {
        // Save the context
        mContext = myContext;
        db = new MySQLiteHelper(mContext);
        mCalledFrom = calledFrom;
        mCurrentView = currentView;
    }

    /**
     * Runs on the UI thread before doInBackground; per AsyncTask, a cancel here means
     * doInBackground and onPostExecute are skipped and onCancelled is called instead.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        //Check for internet connection
        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Only the absence of an active network counts as offline here; any returned NetworkInfo
        // lets the sync go ahead.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null;
        if (!isConnected){
            // Automatic calls from the log or vehicle screens fail silently; only a manual sync
            // tells the user to check the connection.
            if (mCalledFrom == CALLED_FROM_MANUAL)
                Toast.makeText(mContext, mContext.getString(R.string.msg_error_please_check_your_connection), Toast.LENGTH_SHORT).show();
            cancel(true);
        }
        else{
            // See if api key exists
            String account_api_key = Utility.getAccountApiKey(mContext);
            // Sync needs a stored account API key; with an empty key the task is cancelled with no
            // message, even for a manual call.
            if (account_api_key.equals(""))
                cancel(true);
            else {

                // Manual sync: the button and last-synced labels are hidden or disabled while the
                // icon spins, and restored only by the listener below.
                if (mCalledFrom == CALLED_FROM_MANUAL) {
                    //Change sync icon animation
                    final ImageView syncIcon = (ImageView) mCurrentView.findViewById(R.id.imgSyncIcon);
                    final Button syncButton = (Button) mCurrentView.findViewById(R.id.btnAccountsSync);
                    final TextView lastSyncedText = (TextView) mCurrentView.findViewById(R.id.txtAccountsSyncLastSyncedText);
                    final TextView lastSyncedValue = (TextView) mCurrentView.findViewById(R.id.txtAccountsSyncLastSyncedValue);
                    syncButton.setEnabled(false);
                    lastSyncedText.setVisibility(View.INVISIBLE);
                    lastSyncedValue.setVisibility(View.INVISIBLE);
                    Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.rotate);
                    // The rotation repeats forever, so the only way it stops is the clearAnimation
                    // call in onAnimationRepeat.
                    animation.setRepeatCount(Animation.INFINITE);
                    syncIcon.startAnimation(animation);
                    // The listener can only react at a repeat boundary, so after the sync ends the
                    // icon finishes its current turn before the button and labels come back.
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Ends animation on next repeat once mSyncEnded is set to true in onPostExecute
                            if (mSyncEnded){
                                syncIcon.clearAnimation();
                                syncButton.setEnabled(true);
                                lastSyncedText.setVisibility(View.VISIBLE);
                                lastSyncedValue.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
                else {
                    //We are called from either Log or Vehicle activity
                    // so check if sync is turned on
                    boolean autoSync = Utility.getAutoSyncStatus(mContext);
                    // For log and vehicle callers the auto-sync setting decides; when it is off
                    // the task is cancelled before any network work.
                    if (!autoSync){
                        //If autosync is turned off then don't sync and cancel the task
                        cancel(true);
                    }
                }
            }

        }
    }

    @Override
    protected String doInBackground(Void... params) {

        // Shared working variables reused across all four phases; each phase overwrites them per
        // row before use.
        JSONArray jsonResult;
        long global_id = -1L;
        long local_id = -1L;
        String name;
        String description;
        long reference_id;
        long date;
        long car_reference_id;
        double odometer;
        double distance;
        double fuel;
        double price;
        String comment;
        long local_timestamp;
        int server_row_version;
        String[] responseString = null;
        int deleted;

        // ======================================== check connection ========================================
        if (!AccountsWebService.testConnection(mContext)){
            // A failed connection test stops the sync before any local data is touched and reports
            // its own message rather than the generic error.
            return mContext.getString(R.string.accounts_connection_failed);
        }

        // ======================================== get cars from server ========================================
        jsonResult = AccountsWebService.getCarsToSync(mContext);

        //Get cars from server that need to be synced and put them in the phone
        if (jsonResult == null)
            return mContext.getString(R.string.sync_error_generic_error_message);
        else if (jsonResult.length() > 0){
            // Pull phase for cars: a null result is an error, an empty array skips straight to the
            // push phase.
            boolean exist;
            String responseStr = "";
            // One cursor over all local vehicles is reused for every server entry, and each entry
            // rescans it from the first row, so the work grows with server rows times local rows.
            Cursor cursor = db.getAllVehiclesAsCursor();
            try {
                for (int i = 0; i < jsonResult.length(); i++) {
                    JSONObject serverData = jsonResult.getJSONObject(i);
                    global_id = serverData.getInt("id");
                    name = serverData.getString("name");
                    description = serverData.getString("description");
                    reference_id = serverData.getLong("reference_id");
                    deleted = serverData.getInt("deleted");
                    //Use different name as the server uses row_version
                    server_row_version = serverData.getInt("row_version");
                    // The server's local_timestamp is the edit time that is compared against the
                    // locally stored timestamp for conflict resolution.
                    local_timestamp = serverData.getInt("local_timestamp");


                    //Check if car already exists
                    exist = false;
                    // A match breaks out with the cursor still on the matched row, which is what
                    // lets the block below read that row's local columns directly.
                    if (cursor.moveToFirst()){
                        do {
                            if (global_id == cursor.getInt(DatabaseContract.CarEntry.COLUMN_GLOBAL_ID_NO)){
                                exist = true;
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                    if (exist){
                        //Car exists, resolve it by dirty flag and timestamps
                        long localRowVersion = 0;
                        // Local values are read here because a local win must push exactly the
                        // stored row back to the server.
                        local_id = cursor.getLong(DatabaseContract.CarEntry.COLUMN_ID_NO);
                        String local_name = cursor.getString(DatabaseContract.CarEntry.COLUMN_NAME_NO);
                        String local_description = cursor.getString(DatabaseContract.CarEntry.COLUMN_DESCRIPTION_NO);
                        long local_reference_id = cursor.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO);
                        int local_dirty = cursor.getInt(DatabaseContract.CarEntry.COLUMN_DIRTY_NO);
                        int local_deleted = cursor.getInt(DatabaseContract.CarEntry.COLUMN_DELETED_NO);
                        long stored_timestamp = cursor.getLong(DatabaseContract.CarEntry.COLUMN_LOCAL_TIMESTAMP_NO);
                        // Conflict rule: a dirty local row loses only if its stored timestamp is
                        // strictly older, e.g. stored 1000 vs server 1200 takes the server copy,
                        // while stored 1200 vs server 1200 pushes the local copy.
                        if (local_dirty == 1){
                            // On a server win the row gets dirty 0, the server row version and the
                            // current time in seconds as its timestamp, not the server's
                            // timestamp.
                            if (stored_timestamp < local_timestamp){
                                // If local timestamp is less than server stamp then server wins
                                db.updateVehicle(new Vehicle(local_id, name, description, reference_id, global_id, 0, deleted, server_row_version, System.currentTimeMillis()/1000));
                            }
                            else {
                                //Server doesn't have the latest so update the server with the local data
                                //Then set car entry to not dirty and update it's row version
                                responseStr =   AccountsWebService.updateCar(mContext, global_id, local_name, local_description, local_reference_id, local_deleted, stored_timestamp);
                                // An update that reports an unknown id is treated as fatal here,
                                // unlike the push phase, which recreates the car.
                                if (responseStr.equals("no such id"))  {
                                    //Should not happen so treat it as an error
                                    cursor.close();
                                    return mContext.getString(R.string.sync_error_generic_error_message);
                                }
                                else if (responseStr.equals("exception") || !Utility.validateInt(responseStr)) {
                                    cursor.close();
                                    return mContext.getString(R.string.sync_error_generic_error_message);
                                }
                                else {
                                    // The update reply is the new server row version; storing it
                                    // with dirty 0 marks the row as matching the server.
                                    localRowVersion = Long.valueOf(responseStr);
                                    db.updateVehicle(new Vehicle(local_id, local_name, local_description, local_reference_id, global_id, 0, local_deleted, localRowVersion, stored_timestamp));
                                }
                            }
                        }
                        else
                            db.updateVehicle(new Vehicle(local_id, name, description, reference_id, global_id, 0, deleted, server_row_version, System.currentTimeMillis()/1000));
                    }
                    else {
                        //New car on server so add it to phone
                        db.addVehicle(new Vehicle(name, description, reference_id, global_id, 0, deleted, server_row_version, System.currentTimeMillis()/1000));
                    }
                }
                // The cursor is closed on every exit path, including each early error return
                // inside the loop.
                cursor.close();
            }
            catch (Exception e){
                Log.e(LOG_TAG, "Error inside car table sync from server loop: " + e);
                cursor.close();
                return mContext.getString(R.string.sync_error_generic_error_message);
            }
        }

        //==================================== get cars from local database that should be on server and sync them ===========================
        Cursor cursor = db.getVehiclesToSyncAsCursor();
        // Push phase for cars runs after the pull has written its results, so the query sees rows
        // the pull has just marked with dirty 0.
        try {
            if (cursor.moveToFirst()) {
                do {
                    local_id = cursor.getLong(DatabaseContract.CarEntry.COLUMN_ID_NO);
                    name = cursor.getString(DatabaseContract.CarEntry.COLUMN_NAME_NO);
                    description = cursor.getString(DatabaseContract.CarEntry.COLUMN_DESCRIPTION_NO);
                    reference_id = cursor.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO);
                    global_id = cursor.getLong(DatabaseContract.CarEntry.COLUMN_GLOBAL_ID_NO);
                    deleted = cursor.getInt(DatabaseContract.CarEntry.COLUMN_DELETED_NO);
                    local_timestamp = cursor.getLong(DatabaseContract.CarEntry.COLUMN_LOCAL_TIMESTAMP_NO);

                    //new = there is no global id yet
                    if (global_id == -1) {
                        // A global id of -1 means the car has never been created on the server;
                        // createCar's reply holds the new global id in [0] and the row version in
                        // [1].
                        responseString = AccountsWebService.createCar(mContext, name, description, reference_id, deleted, local_timestamp);
                        // Only element [0] is validated; if [1] is not a number the parse below
                        // throws and the catch turns it into the generic error.
                        if (responseString[0].equals("error") || responseString[0].equals("exception") || !Utility.validateInt(responseString[0])) {
                            cursor.close();
                            return mContext.getString(R.string.sync_error_generic_error_message);
                        } else {
                            //Update the rest of the vehicle information
                            db.updateVehicle(new Vehicle(local_id, name, description, reference_id, Long.valueOf(responseString[0]), 0, deleted, Integer.valueOf(responseString[1]), local_timestamp));
                        }
                    }
                    else {
                        //update existing car on server
                        responseString = new String[1];
                        // The single update reply is wrapped in an array so the same
                        // responseString variable can be checked and, on "no such id", replaced by
                        // createCar's two-element reply.
                        responseString[0] = AccountsWebService.updateCar(mContext, global_id, name, description, reference_id, deleted, local_timestamp);
                        // The car is gone on the server, so it is created again and the local row
                        // takes the new global id in place of the old one.
                        if (responseString[0].equals("no such id")) {
                            // Car was removed from server so add it again
                            responseString = AccountsWebService.createCar(mContext, name, description, reference_id, deleted, local_timestamp);
                            if (responseString[0].equals("error") || responseString[0].equals("exception") || !Utility.validateInt(responseString[0])) {
                                cursor.close();
                                return mContext.getString(R.string.sync_error_generic_error_message);
                            } else {
                                //Update the rest of the vehicle information
                                db.updateVehicle(new Vehicle(local_id, name, description, reference_id, Long.valueOf(responseString[0]), 0, deleted, Integer.parseInt(responseString[1]), local_timestamp));
                            }
                        } else if (responseString[0].equals("exception") || !Utility.validateInt(responseString[0])) {
                            cursor.close();
                            return mContext.getString(R.string.sync_error_generic_error_message);
                        } else {
                            //If result is good car was updated on server
                            //Set car entry to not dirty and update it's row version
                            db.updateVehicle(new Vehicle(local_id, name, description, reference_id, global_id, 0, deleted, Integer.parseInt(responseString[0]), local_timestamp));
                        }
                    }
                } while (cursor.moveToNext());
            }
            // All cars are pushed before any trip work starts.
            cursor.close();
        }
        catch (Exception e){
            Log.e(LOG_TAG, "Error inside car table sync from local loop: " + e);
            cursor.close();
            return mContext.getString(R.string.sync_error_generic_error_message);
        }
        // ======================================== get trips from server ========================================
        jsonResult = AccountsWebService.getTripsToSync(mContext);

        //Get trips from server that need to be synced and put them in the phone
        if (jsonResult == null)
            return mContext.getString(R.string.sync_error_generic_error_message);
        else if (jsonResult.length() > 0){
            // Pull phase for trips, the same match-and-resolve logic as for cars, using trip
            // columns and db.addTrip or db.updateTrip.
            boolean exist;
            String responseStr;
            // Reuses the cursor variable from the car push phase, which was already closed there.
            cursor = db.getAllTripsAsCursor();
            try {
                for (int i = 0; i < jsonResult.length(); i++) {
                    JSONObject serverData = jsonResult.getJSONObject(i);
                    global_id = serverData.getInt("id");
                    date = serverData.getLong("date");
                    car_reference_id = serverData.getLong("car_reference_id");
                    odometer = serverData.getDouble("odometer");
                    distance = serverData.getDouble("distance");
                    fuel = serverData.getDouble("fuel");
                    price = serverData.getDouble("price");
                    comment = serverData.getString("comment");
                    deleted = serverData.getInt("deleted");
                    //Use different name as the server uses row_version
                    server_row_version = serverData.getInt("row_version");
                    // Read with getInt, so the server's timestamp goes through int before being
                    // compared.
                    local_timestamp = serverData.getInt("local_timestamp");

                    //Check if trip already exists
                    exist = false;
                    if (cursor.moveToFirst()){
                        do {
                            if (global_id == cursor.getInt(DatabaseContract.TripEntry.COLUMN_GLOBAL_ID_NO)){
                                exist = true;
                                break;
                            }
                        } while (cursor.moveToNext());
                    }
                    if (exist){
                        //Trip exists, resolve it by dirty flag and timestamps
                        int localRowVersion = 0;
                        // Captured so a local win can push the stored trip to the server
                        // unchanged.
                        local_id = cursor.getLong(DatabaseContract.TripEntry.COLUMN_ID_NO);
                        long local_date = cursor.getLong(DatabaseContract.TripEntry.COLUMN_DATE_NO);
                        long local_car_reference_id = cursor.getLong(DatabaseContract.TripEntry.COLUMN_CAR_REFERENCE_ID_NO);
                        double local_odometer = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_ODOMETER_NO);
                        double local_distance = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_DISTANCE_NO);
                        double local_fuel = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_FUEL_NO);
                        double local_price = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_PRICE_NO);
                        String local_comment = cursor.getString(DatabaseContract.TripEntry.COLUMN_COMMENT_NO);
                        int local_dirty = cursor.getInt(DatabaseContract.TripEntry.COLUMN_DIRTY_NO);
                        int local_deleted = cursor.getInt(DatabaseContract.TripEntry.COLUMN_DELETED_NO);
                        long stored_timestamp = cursor.getInt(DatabaseContract.TripEntry.COLUMN_LOCAL_TIMESTAMP_NO);
                        // Same rule as cars: dirty and strictly older loses to the server; equal
                        // or newer is pushed and then stored clean with the returned row version.
                        if (local_dirty == 1){
                            //If local timestamp is less than server stamp then server wins
                            if (stored_timestamp < local_timestamp){
                                db.updateTrip(new Trip(local_id, date, car_reference_id, odometer, distance, fuel, price, comment, global_id, 0, deleted, server_row_version, System.currentTimeMillis() / 1000));
                            }
                            else {
                                //Server doesn't have the latest so update the server with the local data
                                //Then set trip entry to not dirty and update it's row version
                                responseStr =   AccountsWebService.updateTrip(mContext, global_id, local_date, local_car_reference_id, local_odometer, local_distance, local_fuel, local_price, local_comment, local_deleted, stored_timestamp);
                                // An unknown id while resolving a conflict aborts the sync,
                                // whereas the trip push phase below recreates the trip instead.
                                if (responseStr.equals("no such id"))  {
                                    //Should not happen so treat it as an error
                                    cursor.close();
                                    return mContext.getString(R.string.sync_error_generic_error_message);
                                }
                                else if (responseStr.equals("exception") || !Utility.validateInt(responseStr)) {
                                    cursor.close();
                                    return mContext.getString(R.string.sync_error_generic_error_message);
                                }
                                else {
                                    localRowVersion = Integer.valueOf(responseStr);
                                    db.updateTrip(new Trip(local_id, local_date, local_car_reference_id, local_odometer, local_distance, local_fuel, local_price, local_comment, global_id, 0, local_deleted, localRowVersion, stored_timestamp));
                                }
                            }
                        }
                        else {
                            db.updateTrip(new Trip(local_id, date, car_reference_id, odometer, distance, fuel, price, comment, global_id, 0, deleted, server_row_version, System.currentTimeMillis()/1000));
                        }
                    }
                    else {
                        //Trip does not exist locally so add it
                        db.addTrip(new Trip(-1, date, car_reference_id, odometer, distance, fuel, price, comment, global_id, 0, deleted, server_row_version, System.currentTimeMillis()/1000));
                    }
                }
                cursor.close();
            }
            catch (Exception e){
                Log.e(LOG_TAG, "Error inside trip sync from server loop: " + e);
                cursor.close();
                return mContext.getString(R.string.sync_error_generic_error_message);
            }
        }

        //==================================== get trips from local database that should be on server and sync them ===========================
        cursor = db.getTripsToSyncAsCursor();
        // Push phase for trips; a trip with global id -1 is created on the server, others are
        // updated and recreated if the server no longer knows the id.
        try {
            if (cursor.moveToFirst()) {
                do {
                    local_id = cursor.getLong(DatabaseContract.TripEntry.COLUMN_ID_NO);
                    date = cursor.getLong(DatabaseContract.TripEntry.COLUMN_DATE_NO);
                    car_reference_id = cursor.getLong(DatabaseContract.TripEntry.COLUMN_CAR_REFERENCE_ID_NO);
                    odometer = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_ODOMETER_NO);
                    distance = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_DISTANCE_NO);
                    fuel = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_FUEL_NO);
                    price = cursor.getDouble(DatabaseContract.TripEntry.COLUMN_PRICE_NO);
                    comment = cursor.getString(DatabaseContract.TripEntry.COLUMN_COMMENT_NO);
                    global_id = cursor.getInt(DatabaseContract.TripEntry.COLUMN_GLOBAL_ID_NO);
                    deleted = cursor.getInt(DatabaseContract.TripEntry.COLUMN_DELETED_NO);
                    local_timestamp = cursor.getLong(DatabaseContract.TripEntry.COLUMN_LOCAL_TIMESTAMP_NO);

                    //new = there is no global id yet
                    if (global_id == -1) {
                        responseString = AccountsWebService.createTrip(mContext, date, car_reference_id, odometer, distance, fuel, price, comment, deleted, local_timestamp);
                        // As with cars, only [0] of the create reply is checked before [0] and [1]
                        // are parsed as global id and row version.
                        if (responseString[0].equals("error") || responseString[0].equals("exception") || !Utility.validateInt(responseString[0])) {
                            cursor.close();
                            return mContext.getString(R.string.sync_error_generic_error_message);
                        } else {
                            //Update the rest of the trip information
                            db.updateTrip(new Trip(local_id, date, car_reference_id, odometer, distance, fuel, price, comment, Long.valueOf(responseString[0]), 0, deleted, Integer.valueOf(responseString[1]), local_timestamp));
                        }
                    }
                    else {
                        //update existing trip on server
                        responseString = new String[1];
                        responseString[0] = AccountsWebService.updateTrip(mContext, global_id, date, car_reference_id, odometer, distance, fuel, price, comment, deleted, local_timestamp);
                        // The recreated trip gets a new global id from the server, which replaces
                        // the stale one locally.
                        if (responseString[0].equals("no such id")) {
                            // Trip was removed from server so add it again
                            responseString = AccountsWebService.createTrip(mContext, date, car_reference_id, odometer, distance, fuel, price, comment, deleted, local_timestamp);
                            if (responseString[0].equals("error") || responseString[0].equals("exception") || !Utility.validateInt(responseString[0])) {
                                cursor.close();
                                return mContext.getString(R.string.sync_error_generic_error_message);
                            } else {
                                //Update the rest of the trip information
                                db.updateTrip(new Trip(local_id, date, car_reference_id, odometer, distance, fuel, price, comment, Long.valueOf(responseString[0]), 0, deleted, Integer.parseInt(responseString[1]), local_timestamp));
                            }
                        } else if (responseString[0].equals("exception") || !Utility.validateInt(responseString[0])) {
                            cursor.close();
                            return mContext.getString(R.string.sync_error_generic_error_message);
                        } else {
                            //If result is good trip was updated on server so change trip entry to not dirty and update row version
                            db.updateTrip(new Trip(local_id, date, car_reference_id, odometer, distance, fuel, price, comment, global_id, 0, deleted, Integer.parseInt(responseString[0]), local_timestamp));
                        }
                    }
                } while (cursor.moveToNext());
            }
            // Trips are pushed only after the trip pull, mirroring the car order.
            cursor.close();
        }
        catch (Exception e){
            Log.e(LOG_TAG, "Error inside trip sync from local loop: " + e);
            cursor.close();
            return mContext.getString(R.string.sync_error_generic_error_message);
        }

        // ==============================DELETE PERMANENTLY ALL TRIPS AND VEHICLES THAT WERE DELETED AND SYNCED WITH SERVER========================

        db.removeDeletedVehiclesAfterSync();
        // Purging runs only when every phase finished, since each error returns earlier, so rows
        // marked deleted are removed locally only after the push phases have sent them.
        db.removeDeletedTripsAfterSync();
        // Vehicles that came from the server get their brand badge
        Utility.autoAddAllBadges(mContext);
        // The literal "OK" is the success sentinel that onPostExecute compares against; every
        // other return value is a message shown to the user.
        return "OK";
    }

    /**
     * Calls super with no progress values; doInBackground never calls publishProgress, so this
     * receives nothing.
     */
    @Override
    protected void onProgressUpdate(String... progress) {
        super.onProgressUpdate();
    }

    /**
     * Runs on the UI thread only for tasks that were not cancelled, and result is never null since
     * every path of doInBackground returns a string.
     */
    @Override
    protected void onPostExecute(String result) {

        // signal the end of sync
        mSyncEnded = true;

        // A manual sync reports both outcomes: success refreshes the last-synced label, failure
        // shows the returned message.
        if (mCalledFrom == CALLED_FROM_MANUAL) {
            //Called on manual sync so show toast regardless of sync result
            if (result.equals("OK")) {
                // Stored in milliseconds, and the label text is then built from that stored value.
                Utility.setLastSyncTime(mContext, System.currentTimeMillis());
                TextView lastSyncedValue = (TextView) mCurrentView.findViewById(R.id.txtAccountsSyncLastSyncedValue);
                lastSyncedValue.setText(Utility.timeSinceLastSync(mContext));
            } else {
                Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
            }
        }
        else {
            //If called from log or vehicles then set the time and refresh listview only if sync was succesful.
            // Don't show failed sync toast as it gets annoying
            if (result.equals("OK")){
                // Automatic syncs record the time and refresh the calling screen's list only on
                // success; a caller code that matches neither LOG nor VEHICLE refreshes nothing.
                Utility.setLastSyncTime(mContext, System.currentTimeMillis());
                if (mCalledFrom == CALLED_FROM_LOG)
                    LogFragment.refreshListView();
                if (mCalledFrom == CALLED_FROM_VEHICLE)
                    VehiclesFragment.refreshListView();
            }
        }

    }

    /**
     * Every cancel in onPreExecute happens before the icon animation starts, so there is no UI to
     * restore here.
     */
    @Override
    protected void onCancelled() {
        //if cancelled due to no connection
        //do nothing
    }
}
