/*
 * Holds the table and column names for two SQLite tables, car and trip. Each name is paired with
 * an Integer giving that column's zero-based position. The name constants give queries and schema
 * code one shared spelling, while the position constants serve code that reads cursor columns by
 * index. Both tables use the same five names for global_id, dirty, deleted, server_row_version and
 * local_timestamp, though at different positions.
 */
package com.jaltefen.fuelcalculator.data;

import android.provider.BaseColumns;

public class DatabaseContract {

    // Car Table definition
    public static final class CarEntry implements BaseColumns {
        // Car Table name
        public static final String TABLE_NAME = "car";

        // Car Table fields
        public static final String COLUMN_ID = BaseColumns._ID;
        /**
         * The id column reuses BaseColumns._ID, the "_id" name that Android cursor adapters
         * expect; position 0 holds only when a projection or full-row query lists it first.
         */
        public static final Integer COLUMN_ID_NO = 0;
        public static final String COLUMN_NAME = "name";
        public static final Integer COLUMN_NAME_NO = 1;
        public static final String COLUMN_DESCRIPTION = "description";
        public static final Integer COLUMN_DESCRIPTION_NO = 2;
        public static final String COLUMN_REFERENCE_ID = "reference_id";
        public static final Integer COLUMN_REFERENCE_ID_NO = 3;
        public static final String COLUMN_GLOBAL_ID = "global_id";
        public static final Integer COLUMN_GLOBAL_ID_NO = 4;
        public static final String COLUMN_DIRTY = "dirty";
        public static final Integer COLUMN_DIRTY_NO = 5;
        public static final String COLUMN_DELETED = "deleted";
        public static final Integer COLUMN_DELETED_NO = 6;
        public static final String COLUMN_SERVER_ROW_VERSION = "server_row_version";
        public static final Integer COLUMN_SERVER_ROW_VERSION_NO = 7;
        public static final String COLUMN_LOCAL_TIMESTAMP = "local_timestamp";
        /**
         * Car positions run from 0 to 8 without gaps, so a row read by these indexes has nine
         * columns; a new column would take 9, and any projection must keep this order.
         */
        public static final Integer COLUMN_LOCAL_TIMESTAMP_NO = 8;
    }

    // Trip Table definition
    public static final class TripEntry implements BaseColumns {
        // Trip Table name
        public static final String TABLE_NAME = "trip";

        // Trip Table fields
        public static final String COLUMN_ID = BaseColumns._ID;
        /**
         * Trip positions run from 0 to 12, giving thirteen columns, and the shared names differ
         * from car's positions (for example, global_id is 6 here but 4 in car).
         */
        public static final Integer COLUMN_ID_NO = 0;
        public static final String COLUMN_DATE = "date";
        public static final Integer COLUMN_DATE_NO = 1;
        public static final String COLUMN_CAR_REFERENCE_ID = "car_reference_id";
        public static final Integer COLUMN_CAR_REFERENCE_ID_NO = 2;
        public static final String COLUMN_DISTANCE = "distance";
        public static final Integer COLUMN_DISTANCE_NO = 3;
        public static final String COLUMN_FUEL = "fuel";
        public static final Integer COLUMN_FUEL_NO = 4;
        public static final String COLUMN_COMMENT = "comment";
        public static final Integer COLUMN_COMMENT_NO = 5;
        public static final String COLUMN_GLOBAL_ID = "global_id";
        public static final Integer COLUMN_GLOBAL_ID_NO = 6;
        public static final String COLUMN_DIRTY = "dirty";
        public static final Integer COLUMN_DIRTY_NO = 7;
        public static final String COLUMN_DELETED = "deleted";
        public static final Integer COLUMN_DELETED_NO = 8;
        public static final String COLUMN_SERVER_ROW_VERSION = "server_row_version";
        public static final Integer COLUMN_SERVER_ROW_VERSION_NO = 9;
        public static final String COLUMN_LOCAL_TIMESTAMP = "local_timestamp";
        public static final Integer COLUMN_LOCAL_TIMESTAMP_NO = 10;
        public static final String COLUMN_ODOMETER = "odometer";
        /**
         * Odometer and price come after local_timestamp, at 11 and 12, rather than next to
         * distance and fuel, so index-based reads must use these numbers.
         */
        public static final Integer COLUMN_ODOMETER_NO = 11;
        public static final String COLUMN_PRICE = "price";
        public static final Integer COLUMN_PRICE_NO = 12;
    }
}
