/*
 * Binds each row of a trip cursor to a list item layout and shows the stored distance, fuel and
 * consumption in the units chosen in preferences. newView inflates a row and caches its child
 * views in a ViewHolder tag, which bindView reads back each time the row is filled. The unit
 * preferences are cached as fields, set in the constructor and refreshed in changeCursor, and
 * bindView compares them against resource strings to pick a conversion. Vehicle icons load off the
 * UI thread through BitmapWorkerTask, and the image view's tag lets a late result be dropped.
 */
package com.jaltefen.fuelcalculator;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TripCursorAdapter extends CursorAdapter {

    /**
     * Positions of columns in the trip cursor; values are read by index, so these must follow the
     * column order of the query that produces the cursor.
     */
    public final static int COL_ID = 0;
    public final static int COL_DATE = 1;
    public final static int COL_CAR = 2;
    public final static int COL_DISTANCE = 3;
    public final static int COL_FUEL = 4;
    public final static int COL_COMMENT = 5;
    public final static int COL_CONSUMPTION = 6;
    public final static int COL_CAR_ID = 7;
    public final static int COL_CAR_REF_ID = 8;

    String prefDistanceUnits;
    String prefFuelUnits;
    Context mContext;
    String prefConsumptionUnits;
    String prefDistanceUnitsLabelShort;
    String prefFuelUnitsLabelShort;
    String prefConsumptionUnitsLabelShort;

    /**
     * "###.#" keeps at most one decimal and drops a trailing zero, so 50.0 shows as "50" and
     * 62.137 as "62.1"; the hundredth format does the same with two decimals.
     */
    DecimalFormat decimalFormatTenth = new DecimalFormat("###.#");
    DecimalFormat decimalFormatHundredth = new DecimalFormat("###.##");

    public TripCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        // Unit preferences and their short labels are cached here rather than read per row, so
        // bindView only compares strings.
        prefDistanceUnits = Utility.getPreferredDistanceUnits(context);
        prefFuelUnits = Utility.getPreferredFuelUnits(context);
        mContext = context;
        prefConsumptionUnits = Utility.getPreferredConsumptionUnits(context);
        prefDistanceUnitsLabelShort = Utility.getPreferredDistanceUnitsLabelShort(context);
        prefFuelUnitsLabelShort = Utility.getPreferredFuelUnitsLabelShort(context);
        prefConsumptionUnitsLabelShort = Utility.getPreferredConsumptionUnitsLabelShort(context);
    }

    /**
     * Holds the row's child views so that findViewById runs once per inflated row, not on every
     * bind.
     */
    public static class ViewHolder {
        public final TextView dateView;
        public final TextView carView;
        public final TextView distanceView;
        public final TextView distanceUnitsView;
        public final TextView fuelView;
        public final TextView fuelViewUnits;
        public final TextView commentView;
        public final TextView consumptionView;
        public final TextView consumptionUnitsView;
        public final ImageView iconView;

        public ViewHolder(View view) {
            dateView = (TextView) view.findViewById(R.id.txtListItemDate);
            carView = (TextView) view.findViewById(R.id.txtListItemCar);
            distanceView = (TextView) view.findViewById(R.id.txtListItemDistance);
            distanceUnitsView = (TextView) view.findViewById(R.id.txtListItemDistanceUnits);
            fuelView = (TextView) view.findViewById(R.id.txtListItemFuel);
            fuelViewUnits = (TextView) view.findViewById(R.id.txtListItemFuelUnits);
            commentView = (TextView) view.findViewById(R.id.txtListItemComment);
            consumptionView = (TextView) view.findViewById(R.id.txtListItemConsumption);
            consumptionUnitsView = (TextView) view.findViewById(R.id.txtListItemConsumptionUnits);
            iconView = (ImageView) view.findViewById(R.id.imgListItemIcon);
        }
    }

    /**
     * The row view's tag holds the ViewHolder, while this image view's own tag holds the image
     * key, so the two tags do not clash.
     */
    public void loadBitmap(String imageKey, ImageView imageView) {
        // The view keeps the key of its latest load, so an earlier load that ends later is dropped.
        imageView.setTag(imageKey);
        // The thread pool executor lets several row icons load in parallel instead of one after
        // another.
        new BitmapWorkerTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageKey);
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        //Inflate a new layout from XML
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_trip, viewGroup, false);
        // The holder is stored as the view's tag, which bindView casts back.
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // The preferences are re-read after the cursor is swapped, so rows bound from the new
        // cursor use units changed in settings since the constructor ran.
        super.changeCursor(cursor);
        prefDistanceUnits = Utility.getPreferredDistanceUnits(mContext);
        prefDistanceUnitsLabelShort = Utility.getPreferredDistanceUnitsLabelShort(mContext);
        prefFuelUnits = Utility.getPreferredFuelUnits(mContext);
        prefFuelUnitsLabelShort = Utility.getPreferredFuelUnitsLabelShort(mContext);
        prefConsumptionUnits = Utility.getPreferredConsumptionUnits(mContext);
        prefConsumptionUnitsLabelShort = Utility.getPreferredConsumptionUnitsLabelShort(mContext);
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Only views built by newView reach here, so the tag is always a ViewHolder.
        ViewHolder viewHolder = (ViewHolder) view.getTag();

        long dateInMillis = cursor.getLong(COL_DATE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateInMillis);
        Date date = calendar.getTime();

        // The pattern gives a two-digit day, short month name and two-digit year in the default
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yy");
        viewHolder.dateView.setText(String.valueOf(simpleDateFormat.format(date)));
        viewHolder.carView.setText(cursor.getString(COL_CAR));

//        The distance db column is stored in kilometres, so first we convert it to miles if required, then round it to one decimal place
        double tempDoubleDistance = cursor.getDouble(COL_DISTANCE);
        double distanceValueInPreferredUnits;
        // Any preference value other than the miles one is treated as km; for example 100 km
        // becomes 62.1371192 and shows as "62.1".
        if (prefDistanceUnits.equals(context.getString(R.string.pref_dist_units_value_miles))) {
//            Convert from km to miles
            distanceValueInPreferredUnits = (tempDoubleDistance * 0.621371192);
        } else {
//            Leave as is (km)
            distanceValueInPreferredUnits = tempDoubleDistance;
        }
        viewHolder.distanceView.setText(String.valueOf(decimalFormatTenth.format(distanceValueInPreferredUnits)));
        viewHolder.distanceUnitsView.setText(prefDistanceUnitsLabelShort);


        double fuelAmount = cursor.getDouble(COL_FUEL);
        double fuelAmountInPreferredUnits;
        // Fuel is stored in litres; 40 L shows as "10.6" for US gallons (40 × 0.264172) or "8.8"
        // for UK gallons (40 × 0.219969), and any other preference leaves litres unchanged.
        if (prefFuelUnits.equals(context.getString(R.string.pref_fuel_units_value_gallons_us))) {
            fuelAmountInPreferredUnits = fuelAmount * 0.264172;
        } else if (prefFuelUnits.equals(context.getString(R.string.pref_fuel_units_value_gallons_uk))) {
            fuelAmountInPreferredUnits = fuelAmount * 0.219969;
        } else {
            fuelAmountInPreferredUnits = fuelAmount;
        }
        viewHolder.fuelView.setText(String.valueOf(decimalFormatTenth.format(fuelAmountInPreferredUnits)));
        viewHolder.fuelViewUnits.setText(prefFuelUnitsLabelShort);

        viewHolder.commentView.setText(cursor.getString(COL_COMMENT));

        // Consumption is stored in L/100km; 8 L/100km shows as 35.31 mpg UK, 29.4 mpg US or 12.87
        // L/100miles, and any other preference leaves the stored value as is.
        double consumptionAmount = cursor.getDouble(COL_CONSUMPTION);
        if (prefConsumptionUnits.equals(context.getString(R.string.pref_consumption_units_value_mpg_uk))) {
//            Convert from L/100km to mpg (UK)
            consumptionAmount = 282.4809363/consumptionAmount;
        } else if(prefConsumptionUnits.equals(context.getString(R.string.pref_consumption_units_value_mpg_us))){
//            Convert from L/100km to mpg (US)
            consumptionAmount = 235.2145833/consumptionAmount;
        } else if(prefConsumptionUnits.equals(context.getString(R.string.pref_consumption_units_value_l_miles))) {
//            Convert from L/100km to L/100miles
            consumptionAmount =consumptionAmount * 1.609344;
        }

        viewHolder.consumptionView.setText(String.valueOf(decimalFormatHundredth.format(consumptionAmount)));
        // The short labels come from the cached preference fields, so they always match the unit
        // chosen above.
        viewHolder.consumptionUnitsView.setText(prefConsumptionUnitsLabelShort);

//        Load the vehicle icon
        viewHolder.iconView.setImageResource(0);
        // The icon key is the vehicle reference id from the cursor followed by ".png".
        loadBitmap(cursor.getString(COL_CAR_REF_ID)+".png", viewHolder.iconView);

    }

    /**
     * Reads the image in doInBackground on a worker thread and applies it in onPostExecute on the
     * UI thread; the weak reference lets a row view that has left the screen be collected while
     * the load runs.
     */
    private class BitmapWorkerTask extends AsyncTask<String, ImageView, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data;

        private BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The key is kept so onPostExecute can check it against the view's current tag.
            data = params[0];
            return Utility.loadImageFromStorage(mContext, data);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // If the bitmap is null, the view has been collected or it now shows another row, the
            // result is dropped.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                // The tag holds the key of the latest load for this view; if the row was rebound
                // to another vehicle, the keys differ and this bitmap is skipped.
                if (imageView != null && data.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
