package com.jaltefen.fuelcalculator;

import android.content.Context;
import android.database.Cursor;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

/**
 * Holds one vehicle row. referenceId, not id, keys this vehicle's trips and its icon file. Every
 * statistic method below opens its own MySQLiteHelper and queries the trips again on each call.
 */
public class Vehicle {
    // Database fields
    private long id;
    private String name;
    private String description;
    private long referenceId;
    private long globalId;
    private int dirty;
    private int deleted;
    private long serverRowVersion;
    private long localTimestamp;

    // Constructor no args
    public Vehicle() {
    }

    // Constructor without id
    public Vehicle(String name, String description, long referenceId, long globalId, int dirty, int deleted,
                   long serverRowVersion, long localTimestamp)
    {
        // id is left at 0 by this constructor.
        this.name = name;
        this.description = description;
        this.referenceId = referenceId;
        this.globalId = globalId;
        this.dirty = dirty;
        this.deleted = deleted;
        this.serverRowVersion = serverRowVersion;
        this.localTimestamp = localTimestamp;
    }

    // Constructor with id
    public Vehicle(long id, String name, String description, long referenceId, long globalId, int dirty, int deleted,
                   long serverRowVersion, long localTimestamp)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.referenceId = referenceId;
        this.globalId = globalId;
        this.dirty = dirty;
        this.deleted = deleted;
        this.serverRowVersion = serverRowVersion;
        this.localTimestamp = localTimestamp;
    }

    // Getters
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public long getReferenceId() { return referenceId; }

    public long getGlobalId() { return globalId; }

    public int getDirty() { return dirty; }

    public int getDeleted() { return deleted; }

    public long getServerRowVersion() { return serverRowVersion; }

    public long getLocalTimestamp() { return localTimestamp; }

    // Setters
    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setReferenceId(long referenceId) { this.referenceId = referenceId; }

    public void setGlobalId(long globalId) { this.globalId = globalId; }

    public void setDirty(int dirty) { this.dirty = dirty; }

    public void setDeleted(int deleted) { this.deleted = deleted; }

    public void setServerRowVersion(long serverRowVersion) { this.serverRowVersion = serverRowVersion; }

    public void setLocalTimestamp(long localTimestamp) { this.localTimestamp = localTimestamp; }

    // Returns the average consumption for the vehicle in the preferred units
    public double getAverageConsumption(Context context) {
        // The TripCursorAdapter column positions used below follow the column order of
        // getNonDeletedTripsByCarAsCursor. Reordering that query breaks these reads.
        MySQLiteHelper DB = new MySQLiteHelper(context);
        Cursor tripsForCar = DB.getNonDeletedTripsByCarAsCursor(referenceId);
        int numberOfTrips;
        double totalConsumption=0;
        String prefConsUnit;
        double firstConversionFactor = 0;			// For mpg uk, us
        double secondConversionFactor = 0;			// For l/miles

        // The do-while reads a row before it tests, so an empty cursor must be caught here first.
        // This check also keeps the division below from dividing by zero. Callers test the -1
        // marker with < 0.
        if (tripsForCar.getCount()==0) {
            // No data available
            tripsForCar.close();
            DB.close();
            return -1;
        } else {
            // Any unit value other than the three below leaves both factors at 0, so the result
            // stays in L/100Km.
            prefConsUnit = Utility.getPreferredConsumptionUnits(context);

            // Assign conversion factors to factors if needed
            if (prefConsUnit.equals(context.getString(R.string.pref_consumption_units_value_mpg_uk))) {
                // Need to convert to from l/100 Km to mpg (uk)
                firstConversionFactor = 282.4809363;
            } else if (prefConsUnit.equals(context.getString(R.string.pref_consumption_units_value_mpg_us))) {
                // Need to convert from l/100 Km to mpg (us)
                firstConversionFactor = 235.2145833;
            } else if (prefConsUnit.equals(context.getString(R.string.pref_consumption_units_value_l_miles))) {
                // L/100 miles = L/100Km × km per mile, e.g. 5 L/100Km → 8.05 L/100 miles.
                secondConversionFactor = 1.609344;
            }

            // Move to the first data element
            tripsForCar.moveToFirst();
            numberOfTrips = tripsForCar.getCount();

            do {
                // The consumption is in L/100Km
                totalConsumption += tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION);
            } while (tripsForCar.moveToNext());
            tripsForCar.close();
            DB.close();

            // The mean is taken over the per-trip L/100Km values and converted afterwards, so mpg
            // is the reciprocal of the mean, not the mean of per-trip mpg. Trips at 4 and 6 give 5
            // L/100Km, which is about 56.5 mpg (UK).
            totalConsumption /= numberOfTrips;
            // We have the total average consumption in L/100Km. Convert it if needed
            if (firstConversionFactor!=0) {
                // mpg varies inversely with L/100Km: 282.48/5 ≈ 56.5 (UK) and 235.21/5 ≈ 47.0
                // (US). A zero average gives Infinity, not an exception.
                totalConsumption = firstConversionFactor/totalConsumption;
            } else if (secondConversionFactor!=0) {
                totalConsumption *= secondConversionFactor;
            }
            return totalConsumption;
        }
    }

    // Returns the average consumption but always in L/100Km, to be used internally
    // when always using the same units is essential
    public double getAverageConsumptionInL100Km(Context context) {
        // Independent of the unit preference, so the result can be combined with per-litre prices.
        // It uses the same -1 no-data rule.
        MySQLiteHelper DB = new MySQLiteHelper(context);
        Cursor tripsForCar = DB.getNonDeletedTripsByCarAsCursor(referenceId);
        int numberOfTrips;
        double totalConsumption=0;

        if (tripsForCar.getCount()==0) {
            // No data available
            tripsForCar.close();
            DB.close();
            return -1;
        } else {
            // Move to the first data element
            tripsForCar.moveToFirst();
            numberOfTrips = tripsForCar.getCount();

            do {
                totalConsumption += tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION);
            } while (tripsForCar.moveToNext());
            tripsForCar.close();
            DB.close();

            totalConsumption /= numberOfTrips;
            return totalConsumption;
        }
    }

    
    // Returns the min consumption trip
    public Trip getMinConsumptionTrip(Context context) {
        MySQLiteHelper DB = new MySQLiteHelper(context);
		Cursor tripsForCar = DB.getNonDeletedTripsByCarAsCursor(referenceId);
		double minConsumption;
		long minConsumptionTripId;

        // Returns null rather than a sentinel when there are no non-deleted trips.
        if (tripsForCar.getCount()==0) {
            tripsForCar.close();
            DB.close();
            return null;
        } else {
            // Move to the first data element
            tripsForCar.moveToFirst();

            // Assume first trip has min consumption
            minConsumption=tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION);
            // Strict < keeps the earliest row among equal minima. Only the id is kept, and the
            // full Trip is read again by id at the end.
            minConsumptionTripId=tripsForCar.getLong(TripCursorAdapter.COL_ID);

            while (tripsForCar.moveToNext()) {
                if (tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION) < minConsumption) {
                    minConsumption = tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION);
                    minConsumptionTripId = tripsForCar.getLong(TripCursorAdapter.COL_ID);
                }
            }

            // getTripById closes the database when it has read the trip.
            tripsForCar.close();
            return DB.getTripById(minConsumptionTripId);
        }

	}
	
	// Returns the max consumption trip
    public Trip getMaxConsumptionTrip(Context context) {
        MySQLiteHelper DB = new MySQLiteHelper(context);
        Cursor tripsForCar = DB.getNonDeletedTripsByCarAsCursor(referenceId);
        double maxConsumption;
        long maxConsumptionTripId;

        if (tripsForCar.getCount()==0) {
            tripsForCar.close();
            DB.close();
            return null;
        } else {
            // Move to the first data element
            tripsForCar.moveToFirst();

            // Assume first trip has max consumption
            maxConsumption=tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION);
            // Strict > keeps the earliest row among equal maxima.
            maxConsumptionTripId=tripsForCar.getLong(TripCursorAdapter.COL_ID);

            while (tripsForCar.moveToNext()) {
                if (tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION) > maxConsumption) {
                    maxConsumption = tripsForCar.getDouble(TripCursorAdapter.COL_CONSUMPTION);
                    maxConsumptionTripId = tripsForCar.getLong(TripCursorAdapter.COL_ID);
                }
            }

            tripsForCar.close();
            return DB.getTripById(maxConsumptionTripId);
        }

    }
    
    // Returns the total distance traveled, in the current units preferred by the user
    public double getTotalDistance(Context context) {
        MySQLiteHelper DB = new MySQLiteHelper(context);
        Cursor tripsForCar = DB.getNonDeletedTripsByCarAsCursor(referenceId);
        double totalDistance=0;
        
        if (tripsForCar.getCount()==0) {
            // An empty history totals 0, not -1, so a caller cannot tell "no trips" from zero
            // distance.
            tripsForCar.close();
            DB.close();
            return 0;
        } else {
            String prefDistUnits = Utility.getPreferredDistanceUnits(context);
            do {
                // The distance is in kilometers
                totalDistance += tripsForCar.getDouble(TripCursorAdapter.COL_DISTANCE);
            } while (tripsForCar.moveToNext());
            tripsForCar.close();
            DB.close();

            // We have the total distance traveled in kilometers. Convert it if needed
            if (prefDistUnits.equals(context.getString(R.string.pref_dist_units_value_miles))) {
                // Kilometres to miles, e.g. 100 km → 62.14 miles.
                totalDistance *= 0.621371;
            }

            return totalDistance;
        }
    }
    
    // Returns the total fuel used, in the current units preferred by the user
    public double getTotalFuel(Context context) {
        MySQLiteHelper DB = new MySQLiteHelper(context);
        Cursor tripsForCar = DB.getNonDeletedTripsByCarAsCursor(referenceId);
        double totalFuel=0;
        double conversionFactor=0;
        
        if (tripsForCar.getCount()==0) {
            tripsForCar.close();
            DB.close();
            return 0;
        } else {
            String prefFuelUnits = Utility.getPreferredFuelUnits(context);
            do {
                // The fuel is in liters
                totalFuel += tripsForCar.getDouble(TripCursorAdapter.COL_FUEL);
            } while (tripsForCar.moveToNext());
            tripsForCar.close();
            DB.close();

            // We have the total fuel used in l. Convert it if needed
            if (prefFuelUnits.equals(context.getString(R.string.pref_fuel_units_value_gallons_uk))) {
                // Litres to gallons: 50 L gives 11.0 UK gallons, or 13.2 US gallons with the
                // factor below. Any other unit value leaves the factor at 0 and the total in
                // litres.
                conversionFactor = 0.219969;
            } else if (prefFuelUnits.equals(context.getString(R.string.pref_fuel_units_value_gallons_us))) {
                conversionFactor = 0.264172;
            }
            if (conversionFactor!=0) {
                totalFuel *= conversionFactor;
            }
            return totalFuel;
        }
    }

}
