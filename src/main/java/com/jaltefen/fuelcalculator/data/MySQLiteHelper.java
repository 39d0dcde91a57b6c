package com.jaltefen.fuelcalculator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jaltefen.fuelcalculator.R;
import com.jaltefen.fuelcalculator.Trip;
import com.jaltefen.fuelcalculator.Utility;
import com.jaltefen.fuelcalculator.Vehicle;
import com.jaltefen.fuelcalculator.data.DatabaseContract.CarEntry;
import com.jaltefen.fuelcalculator.data.DatabaseContract.TripEntry;

public class MySQLiteHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "TripDB";
    private Context mContext;

    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The context is kept for the default car name in onCreate and for renaming image files
        // during upgrade.
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Sync columns use -1 for "not set", and dirty defaults to 1 so new rows count as needing
        // sync. car.reference_id is INTEGER while trip.car_reference_id is TEXT, and the two are
        // compared in joins.
        String sqlCreateCarTable = "CREATE TABLE car ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', description TEXT DEFAULT '', reference_id INTEGER NOT NULL DEFAULT -1, global_id INTEGER NOT NULL DEFAULT -1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, server_row_version INTEGER NOT NULL DEFAULT -1, local_timestamp INTEGER NOT NULL DEFAULT -1 )";
        db.execSQL(sqlCreateCarTable);

        // odometer and price default to -1. getLastOdometerReading and getLastFuelPrice skip rows
        // holding -1.
        String sqlCreateTripTable = "CREATE TABLE trip ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, car_reference_id TEXT, distance REAL, fuel REAL, comment TEXT DEFAULT '', global_id INTEGER NOT NULL DEFAULT -1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, server_row_version INTEGER NOT NULL DEFAULT -1, local_timestamp INTEGER NOT NULL DEFAULT -1, odometer REAL NOT NULL DEFAULT -1, price REAL NOT NULL DEFAULT -1 )";
        db.execSQL(sqlCreateTripTable);
        // Every new database starts with one car. Its reference_id is the creation time in
        // milliseconds, and its other columns take their defaults, so it is dirty and is picked up
        // for sync.
        String defaultCarName = mContext.getString(R.string.sqlite_default_car);
        ContentValues values = new ContentValues();
        values.put("name", defaultCarName);
        values.put("reference_id", System.currentTimeMillis());
        db.insert("car", null, values);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 2 get description here before the version-3 step copies it
        // into car_tmp.
        if (oldVersion < 2){
            String addDescriptionColumnSQL = "ALTER TABLE car ADD description TEXT DEFAULT ''";
            db.execSQL(addDescriptionColumnSQL);
        }

        if (oldVersion < 3){
            // columns _id and car_id are being renamed to reference_id
            // and are no longer the primary key.
            // All content is copied over into new tables and the old tables are dropped.

            // Create the new tables to copy old data into
            String sqlCreateCarTable = "CREATE TABLE car_tmp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT DEFAULT '', description TEXT DEFAULT '', reference_id INTEGER NOT NULL DEFAULT -1, global_id INTEGER NOT NULL DEFAULT -1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, server_row_version INTEGER NOT NULL DEFAULT -1, local_timestamp INTEGER NOT NULL DEFAULT -1 )";
            db.execSQL(sqlCreateCarTable);

            // trip_tmp has no odometer or price column. The version-4 step and the price step
            // below add them to the renamed table, so they must stay after this block.
            String sqlCreateTripTable = "CREATE TABLE trip_tmp ( _id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, car_reference_id TEXT, distance REAL, fuel REAL, comment TEXT DEFAULT '', global_id INTEGER NOT NULL DEFAULT -1, dirty INTEGER NOT NULL DEFAULT 1, deleted INTEGER NOT NULL DEFAULT 0, server_row_version INTEGER NOT NULL DEFAULT -1, local_timestamp INTEGER NOT NULL DEFAULT -1 )";
            db.execSQL(sqlCreateTripTable);

            // Copy the data into the new tables and drop the old ones
            db.execSQL("INSERT INTO car_tmp (name, description, reference_id) SELECT name, description, _id FROM car");
            // The old trip.car_id held the car's old _id, so it matches the reference_id copied
            // into car_tmp above.
            db.execSQL("INSERT INTO trip_tmp (date, car_reference_id, distance, fuel, comment) SELECT date, car_id, distance, fuel, comment FROM trip");
            // Each old table is dropped only after its data has been copied, and the temporary
            // table then takes the old name that all queries use.
            db.execSQL("DROP TABLE trip");
            db.execSQL("ALTER TABLE trip_tmp RENAME TO trip");
            db.execSQL("DROP TABLE car");
            db.execSQL("ALTER TABLE car_tmp RENAME TO car");


            // Each old reference id, which was the car's old _id, is offset by the current time.
            // For example, with currentTimeMillis = 1000000, old ids 1 and 3 become 1000001 and
            // 1000003. New cars created in onCreate also get a time-based reference_id.
            String selectCarReferenceIdQuery = "SELECT reference_id FROM car";
            Cursor cursor = db.rawQuery(selectCarReferenceIdQuery, null);
            final long currentTimeMillis = System.currentTimeMillis(); // offset added to the old reference ids

            // The car row and its trips are updated in the same iteration with the same old and
            // new values, so the trip.car_reference_id = car.reference_id join still matches after
            // the offset.
            if (cursor.moveToFirst()){
                do{
                    long oldReferenceId = cursor.getLong(0);
                    long newReferenceId = currentTimeMillis + oldReferenceId;
                    String updateCarSQL = "UPDATE car SET reference_id = " + newReferenceId
                            + " WHERE reference_id = " + oldReferenceId;
                    db.execSQL(updateCarSQL);
                    String updateTripSQL = "UPDATE trip SET car_reference_id = " + newReferenceId
                            + " WHERE car_reference_id = " + oldReferenceId;
                    db.execSQL(updateTripSQL);
                    // also update the images
                    Utility.renameImage(mContext,
                            String.valueOf(oldReferenceId) + ".png",
                            String.valueOf(newReferenceId) + ".png");
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        if (oldVersion < 4){
            String odometerColumnSQL = "ALTER TABLE trip ADD odometer REAL NOT NULL DEFAULT -1";
            db.execSQL(odometerColumnSQL);
        }
        // Runs on every upgrade without a version check. DATABASE_VERSION is 4, so every upgrade
        // starts below 4, and neither the version-3 copy tables nor the version-4 step add the
        // price column.
        String priceColumnSQL = "ALTER TABLE trip ADD price REAL NOT NULL DEFAULT -1";
        db.execSQL(priceColumnSQL);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A downgrade discards all cars and trips and rebuilds the current schema with the default
        // car.
        db.execSQL("DROP TABLE IF EXISTS car");
        db.execSQL("DROP TABLE IF EXISTS trip");
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }

    /**
     * Gets the trip that has the given ID.
     *
     * @param tripId The trip ID
     * @return The trip that has tripId as its ID.
     */
    public Trip getTripById(long tripId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The column order must match the TripEntry *_NO index constants used by the reads below.
        String sql = "SELECT _id,date,car_reference_id,distance,fuel,comment,global_id,dirty,deleted,server_row_version,local_timestamp,odometer,price FROM trip WHERE _id = "
                + String.valueOf(tripId);

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        Trip trip = new Trip();
        trip.setId(Integer.parseInt(cursor.getString(TripEntry.COLUMN_ID_NO)));
        trip.setDate(Long.parseLong(cursor.getString(TripEntry.COLUMN_DATE_NO)));
        trip.setCarReferenceId(Long.parseLong(cursor.getString(TripEntry.COLUMN_CAR_REFERENCE_ID_NO)));
        trip.setDistanceKm(cursor.getDouble(TripEntry.COLUMN_DISTANCE_NO));
        trip.setFuelL(cursor.getDouble(TripEntry.COLUMN_FUEL_NO));
        trip.setComment(cursor.getString(TripEntry.COLUMN_COMMENT_NO));
        trip.setGlobalId(cursor.getLong(TripEntry.COLUMN_GLOBAL_ID_NO));
        trip.setDirty(cursor.getInt(TripEntry.COLUMN_DIRTY_NO));
        trip.setDeleted(cursor.getInt(TripEntry.COLUMN_DELETED_NO));
        trip.setServerRowVersion(cursor.getLong(TripEntry.COLUMN_SERVER_ROW_VERSION_NO));
        trip.setLocalTimestamp(cursor.getLong(TripEntry.COLUMN_LOCAL_TIMESTAMP_NO));
        trip.setOdometerKm(cursor.getDouble(TripEntry.COLUMN_ODOMETER_NO));
        trip.setPriceL(cursor.getDouble(TripEntry.COLUMN_PRICE_NO));

        cursor.close();
        db.close();
        return trip;
    }

    /**
     * Gets all non deleted trips from the database. Returns cursor to the trips.
     *
     * @return Cursor to all non deleted trips
     */
    public Cursor getNonDeletedTripsAsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        // consumption is litres per 100 km: 6 L over 80 km gives 6 * 100 / 80 = 7.5. A distance of
        // 0 gives NULL in SQLite rather than an error. The inner join leaves out trips whose
        // car_reference_id matches no car row.
        String sql = "SELECT trip._id,date,car.name,distance,fuel,comment,fuel *100/ distance AS consumption,car._id AS car_id,car.reference_id AS car_reference_id FROM trip INNER JOIN car ON trip.car_reference_id = car.reference_id WHERE trip.deleted = 0 ORDER BY date DESC";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets all non deleted trips that belong to the given car reference. Returns cursor to the trips.
     *
     * @param carReferenceId The car reference
     * @return Cursor to the trips belonging to the car reference
     */
    public Cursor getNonDeletedTripsByCarAsCursor(long carReferenceId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The same projection and join as getNonDeletedTripsAsCursor, limited to one car
        // reference.
        String sql = "SELECT trip._id,date,car.name,distance,fuel,comment,fuel *100/ distance AS consumption,car._id AS car_id,car.reference_id AS car_reference_id FROM trip INNER JOIN car ON trip.car_reference_id = car.reference_id WHERE car_reference_id = "
                + String.valueOf(carReferenceId) + " AND trip.deleted = 0 ORDER BY date DESC";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets all trips from the database. Returns cursor to the trips.
     * Includes deleted trips.
     * @return Cursor to all trips
     */
    public Cursor getAllTripsAsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Includes deleted and unsynced rows, with the same column order as getTripById.
        String sql = "SELECT _id,date,car_reference_id,distance,fuel,comment,global_id,dirty,deleted,server_row_version,local_timestamp,odometer,price FROM trip";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets the trips that are dirty and need to be synced.
     * Returns a cursor to the trips.
     *
     * @return Cursor to the trips to be synced.
     */
    public Cursor getTripsToSyncAsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        // dirty = 1 covers new, edited and deleted-but-not-yet-synced trips.
        String sql = "SELECT _id,date,car_reference_id,distance,fuel,comment,global_id,dirty,deleted,server_row_version,local_timestamp,odometer,price FROM trip WHERE dirty = 1";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets the highest trip server row version from the database.
     *
     * @return The last trip row version stored in the DB, or -1 if there are no trips.
     */
    public int getLastSyncedTripRowVersion() {
        // Unsynced rows hold the default server_row_version of -1. A table with only unsynced rows
        // therefore also gives -1.
        int lastRowVersion = -1;
        String query = "SELECT server_row_version FROM trip ORDER BY server_row_version DESC LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastRowVersion = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return lastRowVersion;
    }


    /**
     * Adds a trip to the database.
     *
     * @param trip The trip to add
     */
    public void addTrip(Trip trip) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // All sync fields come from the Trip as given. The column defaults only apply to columns
        // not put here.
        values.put("date", trip.getDate());
        values.put("car_reference_id", trip.getCarReferenceId());
        values.put("distance", trip.getDistanceKm());
        values.put("fuel", trip.getFuelL());
        values.put("comment", trip.getComment());
        values.put("global_id", trip.getGlobalId());
        values.put("dirty", trip.getDirty());
        values.put("deleted", trip.getDeleted());
        values.put("server_row_version", trip.getServerRowVersion());
        values.put("local_timestamp", trip.getLocalTimestamp());
        values.put("odometer", trip.getOdometerKm());
        values.put("price", trip.getPriceL());
        db.insert("trip", null, values);
        db.close();
    }


    /**
     * Updates an entry in the trips table.
     *
     * @param trip The trip holding the new values
     * @return The number of rows updated
     */
    public int updateTrip(Trip trip) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Every column is overwritten, including the sync fields, so the Trip must carry their
        // current values. dirty is not forced here.
        values.put("date", trip.getDate());
        values.put("car_reference_id", trip.getCarReferenceId());
        values.put("distance", trip.getDistanceKm());
        values.put("fuel", trip.getFuelL());
        values.put("comment", trip.getComment());
        values.put("global_id", trip.getGlobalId());
        values.put("dirty", trip.getDirty());
        values.put("deleted", trip.getDeleted());
        values.put("server_row_version", trip.getServerRowVersion());
        values.put("local_timestamp", trip.getLocalTimestamp());
        values.put("odometer", trip.getOdometerKm());
        values.put("price", trip.getPriceL());

        int result = db.update("trip", values, "_id = ?",
                new String[]{String.valueOf(trip.getId())});
        db.close();
        return result;
    }

    /**
     * Marks a trip as deleted in the database, but does not
     * remove the trip just yet. Deleted trips are removed
     * after sync.
     * @param id The trip id to "delete"
     * @return The number of rows updated
     */
    public int markTripDeleted(long id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // dirty is set together with deleted so the deletion is sent to the server.
        // removeDeletedTripsAfterSync only removes the row once dirty is back to 0.
        values.put("deleted", 1);
        values.put("dirty", 1);
        int result = db.update("trip", values, "_id = ?",
                new String[]{String.valueOf(id)});

        db.close();
        return result;
    }

    /**
     * Removes previously deleted trips.
     * Selects deleted and synced trips, and deletes them.
     */
    public void removeDeletedTripsAfterSync() {
        // Only rows strictly below the highest version are removed. The row holding the highest
        // version is kept so getLastSyncedTripRowVersion still reports it on the next sync. For
        // example, with deleted clean trips at versions 5, 7 and 9, the rows at 5 and 7 go and 9
        // stays. With no trips the value is -1, and nothing is below -1.
        int lastSyncedRowVersion = getLastSyncedTripRowVersion();
        SQLiteDatabase db = this.getWritableDatabase();
        // dirty = 0 is required, so a deletion marked locally with dirty = 1 stays in the table
        // until a sync has cleared the flag.
        db.delete("trip",
                "deleted = ? AND dirty =? AND server_row_version <?",
                new String[]{
                        String.valueOf(1),// deleted = 1
                        String.valueOf(0),// dirty = 0
                        String.valueOf(lastSyncedRowVersion)});
        db.close();
    }


    /**
     * Gets the data from the car table that has the given ID.
     *
     * @param carId The car ID
     * @return The car data matching the car ID
     */
    public Vehicle getVehicleById(long carId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The column order must match the CarEntry *_NO index constants used by the reads below.
        String sql = "SELECT _id,name,description,reference_id,global_id,dirty,deleted,server_row_version,local_timestamp FROM car WHERE _id="
                + String.valueOf(carId);

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        Vehicle vehicle = new Vehicle();
        vehicle.setId(cursor.getInt(CarEntry.COLUMN_ID_NO));
        vehicle.setName(cursor.getString(CarEntry.COLUMN_NAME_NO));
        vehicle.setDescription(cursor.getString(CarEntry.COLUMN_DESCRIPTION_NO));
        vehicle.setReferenceId(cursor.getLong(CarEntry.COLUMN_REFERENCE_ID_NO));
        vehicle.setGlobalId(cursor.getLong(CarEntry.COLUMN_GLOBAL_ID_NO));
        vehicle.setDirty(cursor.getInt(CarEntry.COLUMN_DIRTY_NO));
        vehicle.setDeleted(cursor.getInt(CarEntry.COLUMN_DELETED_NO));
        vehicle.setServerRowVersion(cursor.getLong(CarEntry.COLUMN_SERVER_ROW_VERSION_NO));
        vehicle.setLocalTimestamp(cursor.getLong(CarEntry.COLUMN_LOCAL_TIMESTAMP_NO));
        cursor.close();
        db.close();
        return vehicle;
    }

    /**
     * Gets all the cars from the database that are not marked as deleted.
     * Returns a cursor to the car data.
     *
     * @return Cursor to the car data
     */
    public Cursor getNonDeletedVehiclesAsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();

        // Sorting is case-insensitive, so "audi" and "Audi" sort together.
        String sql = "SELECT _id,name,description,reference_id,global_id,dirty,deleted,server_row_version,local_timestamp FROM car WHERE deleted = 0 ORDER BY name COLLATE NOCASE ASC";


        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets all the cars from the database, including deleted ones.
     * Returns a cursor to the car data.
     *
     * @return Cursor to the car data
     */
    public Cursor getAllVehiclesAsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        String sql = "SELECT _id,name,description,reference_id,global_id,dirty,deleted,server_row_version,local_timestamp FROM car";

        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets the cars that are dirty and need to be synced.
     * Returns a cursor to the cars.
     *
     * @return Cursor to the cars to be synced.
     */
    public Cursor getVehiclesToSyncAsCursor() {
        SQLiteDatabase db = this.getReadableDatabase();
        // dirty = 1 covers new, edited and deleted-but-not-yet-synced cars.
        String sql = "SELECT _id,name,description,reference_id,global_id,dirty,deleted,server_row_version,local_timestamp FROM car WHERE dirty = 1";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor != null) {
            cursor.moveToFirst();
        }

        // The database stays open under the cursor. The caller closes the cursor, then its helper.
        return cursor;
    }

    /**
     * Gets the highest car server row version from the database.
     *
     * @return The last car row version stored in the DB, or -1 if there are no cars.
     */
    public int getLastSyncedVehicleRowVersion() {
        // Unsynced cars hold the default -1, so a table with only unsynced cars also gives -1.
        int lastRowVersion = -1;
        String query = "SELECT server_row_version FROM car ORDER BY server_row_version DESC LIMIT 1";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastRowVersion = cursor.getInt(0);
        }
        cursor.close();
        db.close();
        return lastRowVersion;
    }

    /**
     * Gets the car reference from the database.
     *
     * @param id ID of the car in the database
     * @return The car reference, or -1 if not found.
     */
    public long getVehicleReferenceFromId(long id) {
        String query = "SELECT reference_id FROM car WHERE _id=" + String.valueOf(id);
        SQLiteDatabase db = this.getReadableDatabase();
        long reference = -1;
        Cursor cursor = db.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            reference = Long.valueOf(cursor.getString(0));
        } catch (Exception e) {
            // no matching car, keep -1
        }
        cursor.close();
        return reference;
    }

    /**
     * Gets the car ID from the car reference.
     *
     * @param reference Car reference.
     * @return The car ID, or -1 if not found.
     */
    public long getVehicleIdFromReference(long reference) {
        String query = "SELECT _id FROM car WHERE reference_id=" + String.valueOf(reference);
        SQLiteDatabase db = this.getReadableDatabase();
        long id = -1;
        Cursor cursor = db.rawQuery(query, null);
        try {
            cursor.moveToFirst();
            id = Long.valueOf(cursor.getString(0));
        } catch (Exception e) {
            // no matching car, keep -1
        }
        cursor.close();

        return id;
    }

    /**
     * Adds a car to the database.
     *
     * @param vehicle The car to add
     * @return The row ID of the new car
     */
    public long addVehicle(Vehicle vehicle) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", vehicle.getName());
        values.put("description", vehicle.getDescription());
        values.put("reference_id", vehicle.getReferenceId());
        values.put("global_id", vehicle.getGlobalId());
        values.put("dirty", vehicle.getDirty());
        values.put("deleted", vehicle.getDeleted());
        values.put("server_row_version", vehicle.getServerRowVersion());
        values.put("local_timestamp", vehicle.getLocalTimestamp());
        long newId = db.insert("car", null, values);
        db.close();
        return newId;
    }

    /**
     * Updates a car in the database.
     *
     * @param vehicle The Car object representing the update
     * @return The number of rows updated
     */
    public int updateVehicle(Vehicle vehicle) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column is overwritten, including reference_id, which trips join on, so the Vehicle
        // must carry the current reference.
        values.put("name", vehicle.getName());
        values.put("description", vehicle.getDescription());
        values.put("reference_id", vehicle.getReferenceId());
        values.put("global_id", vehicle.getGlobalId());
        values.put("dirty", vehicle.getDirty());
        values.put("deleted", vehicle.getDeleted());
        values.put("server_row_version", vehicle.getServerRowVersion());
        values.put("local_timestamp", vehicle.getLocalTimestamp());
        int i = db.update("car",
                values,
                "_id = ?",
                new String[]{String.valueOf(vehicle.getId())});
        db.close();
        return i;
    }

    /**
     * Marks a car and its trips as deleted in the database, but does not
     * remove them just yet. Deleted cars are removed after sync.
     *
     * @param carReference The car reference to "delete"
     */
    public void markVehicleDeleted(long carReference) {
        // Both the car and every trip with its reference are marked deleted and dirty. Trip
        // queries filter on trip.deleted, not on the car, so the trips would otherwise stay
        // visible.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("dirty", 1);
        db.update("car", values, "reference_id = ?",
                new String[]{String.valueOf(carReference)});

        ContentValues values2 = new ContentValues();
        values2.put("deleted", 1);
        values2.put("dirty", 1);
        db.update("trip", values2, "car_reference_id = ?",
                new String[]{String.valueOf(carReference)});
        db.close();
    }

    /**
     * Removes previously deleted Cars.
     * Selects deleted and synced cars, and deletes them.
     */
    public void removeDeletedVehiclesAfterSync() {
        // Same rule as for trips: the car row with the highest server_row_version is kept so the
        // last synced version is still found afterwards.
        int lastSyncedRowVersion = getLastSyncedVehicleRowVersion();
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("car",
                "deleted = ? AND dirty = ? AND server_row_version < ?",
                new String[]{
                        String.valueOf(1),// deleted = 1
                        String.valueOf(0),// dirty = 0
                        String.valueOf(lastSyncedRowVersion)});
        db.close();
    }

    /**
     * Returns the odometer value from the latest date
     */
    public double getLastOdometerReading(long carReference)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String orderByLimitStatement = " ORDER BY date DESC LIMIT 1";

        // The latest reading by trip date for this car. Trips without an odometer value (-1) and
        // deleted trips are skipped. Returns -1 when no trip qualifies.
        String rawQuery = "SELECT odometer FROM trip INNER JOIN car ON trip.car_reference_id = car.reference_id WHERE car_reference_id = "
                + String.valueOf(carReference)
                + " AND odometer != -1  AND trip.deleted = 0"
                + orderByLimitStatement;
        Cursor cursor = db.rawQuery(rawQuery, null);
        double lastReading = -1d;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastReading = cursor.getDouble(0);
        }
        cursor.close();
        db.close();
        return lastReading;
    }

    /**
     * Returns the price value from the latest date
     */
    public double getLastFuelPrice(long carReference)
    {
        SQLiteDatabase db = this.getWritableDatabase();

        String orderByLimitStatement = " ORDER BY date DESC LIMIT 1";

        // The latest price by trip date for this car. Trips without a price (-1) and deleted trips
        // are skipped. Returns -1 when no trip qualifies.
        String rawQuery = "SELECT price FROM trip INNER JOIN car ON trip.car_reference_id = car.reference_id WHERE car_reference_id = "
                + String.valueOf(carReference)
                + " AND price != -1  AND trip.deleted = 0"
                + orderByLimitStatement;
        Cursor cursor = db.rawQuery(rawQuery, null);
        double lastPrice = -1d;
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            lastPrice = cursor.getDouble(0);
        }
        cursor.close();
        db.close();
        return lastPrice;
    }
}
