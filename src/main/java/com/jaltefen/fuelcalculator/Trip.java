/*
 * Holds one fuel log entry in metric units (kilometres, litres, price per litre) together with its
 * sync metadata, and derives imperial and US values and rounded consumption figures from those
 * stored fields. Sync builds entries positionally through the full constructor when merging server
 * and local data.
 */
package com.jaltefen.fuelcalculator;

public class Trip {
    private long id;
    private long date;
    private long carReferenceId;
    private double odometerKm;
    private double distanceKm;
    private double fuelL;
    private double price;
    private String comment;
    /**
     * -1 marks a trip not yet created on the server; Sync checks for that value before deciding
     * between create and update.
     */
    private long globalId;
    /**
     * Used as a 0/1 flag: Sync treats 1 as a locally changed row and stores 0 after a successful
     * sync.
     */
    private int dirty;
    private int deleted;
    private long serverRowVersion;
    /**
     * Seconds since the epoch, as Sync stores System.currentTimeMillis()/1000 here.
     */
    private long localTimestamp;

    //Empty constructor of a trip entry
    public Trip(){
    }

    /**
     * Argument order matters because callers pass values positionally; fuel_price is the price per
     * litre that getPriceL returns.
     */
    public Trip(long id, long date, long car_reference_id, double odometer, double distance, double fuel, double fuel_price, String comment, long global_id, int dirty, int deleted, long server_row_version, long local_timestamp){
        this.id = id;
        this.date = date;
        this.carReferenceId = car_reference_id;
        this.odometerKm = odometer;
        this.distanceKm = distance;
        this.fuelL = fuel;
        this.price = fuel_price;
        this.comment = comment;
        this.globalId = global_id;
        this.dirty = dirty;
        this.deleted = deleted;
        this.serverRowVersion = server_row_version;
        this.localTimestamp = local_timestamp;
    }
    //Now the getters
    public long getId(){
        return id;
    }

    public long getDate(){
        return date;
    }

    public long getCarReferenceId() {return carReferenceId;}

    public double getFuelL(){
        return fuelL;
    }

    public double getFuelGalUK(){
        // Litres scaled by a fixed factor, e.g. 10 L gives 2.19969.
        return fuelL * 0.219969;
    }

    public double getFuelGalUS(){
        return fuelL * 0.264172;
    }

    public double getOdometerKm(){
        return odometerKm;
    }

    public double getOdometerMiles(){
        // Example: 100 km gives 62.1371192 miles; getDistanceMiles uses the same factor.
        return odometerKm * 0.621371192;
    }

    public double getDistanceKm(){
        return distanceKm;
    }

    public double getDistanceMiles(){
        return distanceKm * 0.621371192;
    }

    public double getPriceL(){
        return price;
    }

    public double getPriceGalUK(){
        // Scales the per-litre price up to the larger unit, e.g. 1.50 per litre gives 6.819135.
        return price * 4.54609;
    }

    public double getPriceGalUS(){
        return price * 3.78541;
    }

    public String getComment(){
        return comment;
    }

    public long getGlobalId(){return globalId;}

    public int getDirty(){return dirty;}

    public int getDeleted(){return deleted;}

    public long getServerRowVersion(){return serverRowVersion;}

    public long getLocalTimestamp(){return localTimestamp;}

    //And now the setters
    public void setId(int id){
        this.id = id;
    }

    public void setDate(long date){
        this.date = date;
    }

    public void setCarReferenceId(long carReferenceId){this.carReferenceId = carReferenceId;}

    public void setOdometerKm(double odometer){
        this.odometerKm = odometer;
    }

    public void setDistanceKm(double distance){
        this.distanceKm = distance;
    }

    public void setFuelL(double fuel){
        this.fuelL = fuel;
    }

    public void setPriceL(double price){
        this.price = price;
    }

    public void setComment(String comment){
        this.comment = comment;
    }

    public void setGlobalId(long id){this.globalId = id;}

    public void setDirty(int dirty){this.dirty = dirty;}

    public void setDeleted(int deleted){this.deleted = deleted;}

    public void setServerRowVersion(long server_row_version){this.serverRowVersion = server_row_version;}

    public void setLocalTimestamp(long local_timestamp){this.localTimestamp = local_timestamp;}

    public double getConsumptionL100Km(){
        // Example: 6 L over 80 km gives 7.5; the result is rounded to two decimals by scaling by
        // 100, rounding and dividing. A zero distance gives Infinity, which Math.round turns into
        // Long.MAX_VALUE, and 0 fuel over 0 distance gives NaN, which Math.round turns into 0.
        double consumption = (fuelL * 100) / distanceKm;
        return Math.round(consumption * 100)/100.0;
    }

    public double getConsumptionL100Miles(){
        double distanceMiles = getDistanceMiles();
        // Example: 10 L over 100 km is 62.137 miles, so 1000 / 62.137 gives 16.09 after rounding.
        double consumption = (fuelL * 100) / distanceMiles;
        return Math.round(consumption * 100)/100.0;
    }

    public double getConsumptionMpgUK(){
        // Example: 100 km and 10 L give 62.137 miles over 2.19969 gallons, about 28.248, rounded
        // to 28.25.
        double consumption = getDistanceMiles()/getFuelGalUK();
        return Math.round(consumption * 100)/100.0;
    }

    public double getConsumptionMpgUS(){
        // Same inputs give 62.137 over 2.64172, about 23.521, rounded to 23.52; zero fuel divides
        // by zero as in the litre-based figures.
        double consumption = getDistanceMiles()/getFuelGalUS();
        return Math.round(consumption * 100)/100.0;
    }
}
