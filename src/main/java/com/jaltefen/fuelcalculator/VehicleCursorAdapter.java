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

import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

/**
 * Lists vehicles. Binding each row also runs a vehicle lookup and a trips query to show that
 * vehicle's average consumption.
 */
public class VehicleCursorAdapter extends CursorAdapter {
    MySQLiteHelper DB;
    Context mContext;
    Cursor mVehicleCursor;
    String prefConsumptionUnits;
    String prefConsumptionUnitsLabelShort;
    private BtnEditListener mEditClickListener = null;
    private BtnDeleteListener mDeleteClickListener = null;
    private BtnInfoListener mInfoClickListener = null;
    /**
     * At most two decimals, trailing zeros dropped: 56.4962 → "56.5", 12.0 → "12".
     */
    DecimalFormat decimalFormatHundredth = new DecimalFormat("###.##");

    public interface BtnEditListener {
        /**
         * Receives the value of cursor column 0 for the clicked row, not a list position.
         */
        void onBtnClick(long pos);
    }

    public interface BtnDeleteListener {
        void onBtnClick(long pos);
    }

    public interface BtnInfoListener {
        void onBtnClick(long pos);
    }

    public VehicleCursorAdapter(Context context, Cursor c,
            int flags, BtnEditListener onBtnClickListener,
            BtnDeleteListener onBtnDeleteClickListener,
            BtnInfoListener onBtnInfoClickListener) {
        super(context, c, flags);

        // Keeps a reference to the Context
        mContext = context;

        // Gets a handle to the database helper object.
        DB = new MySQLiteHelper(mContext);

        // Keeps a reference to the Cursor
        mVehicleCursor = c;
        
        // Keep the click listeners
        mEditClickListener = onBtnClickListener;
		mDeleteClickListener = onBtnDeleteClickListener;
		mInfoClickListener = onBtnInfoClickListener;
        
        // Get the preferred units
        prefConsumptionUnits = Utility.getPreferredConsumptionUnits(context);
        prefConsumptionUnitsLabelShort = Utility.getPreferredConsumptionUnitsLabelShort(context);
        
    }

    /**
     * Cache of the children views for a vehicle list item.
     */
    public static class ViewHolder {
        public final TextView vehicleName;
        public final TextView vehicleDescription;
        public final TextView vehicleConsumption;
        public final TextView vehicleConsumptionUnits;
        public final ImageView vehicleIcon;
        public ViewHolder(View view) {
            vehicleName = (TextView) view.findViewById(R.id.txtListItemVehicleName);
            vehicleDescription = (TextView) view.findViewById(R.id.txtListItemVehicleDescription);
            vehicleConsumption = (TextView) view.findViewById(R.id.txtListItemVehicleConsumption);
            vehicleConsumptionUnits = (TextView) view.findViewById(R.id.txtListItemVehicleConsumptionUnits);
            vehicleIcon = (ImageView) view.findViewById(R.id.imgListItemVehicleIcon);
        }
    }

    /**
     * Decoding runs on the shared thread pool, so several rows load in parallel and may finish in
     * any order.
     */
    public void loadBitmap(String imagePath, ImageView imageView) {
        // The view keeps the path of its latest load, so an earlier load that ends later is dropped.
        imageView.setTag(imagePath);
        BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imagePath);
    }

    private class BitmapWorkerTask extends AsyncTask<String, ImageView, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data;

        private BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0];
            return Utility.loadImageFromStorage(mContext, data);
        }

        // Once complete, see if ImageView is still around and still shows this image, and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // With a null bitmap the view keeps the empty image set at bind time.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null && data.equals(imageView.getTag())) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // Unit labels are cached per adapter. Reading them again on each cursor swap picks up a
        // changed setting before the new rows are bound.
        super.changeCursor(cursor);

        // Reset view, take into account possible setting change
        prefConsumptionUnits = Utility.getPreferredConsumptionUnits(mContext);
        prefConsumptionUnitsLabelShort = Utility.getPreferredConsumptionUnitsLabelShort(mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Choose the layout type
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_vehicle, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // bindView casts this tag to ViewHolder, so every row view must come from newView.
        view.setTag(viewHolder);
        return view;
    }

    @Override
    public void bindView(View view, final Context context, final Cursor cursor) {

        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Read vehicle data from the cursor
        viewHolder.vehicleName.setText(cursor.getString(DatabaseContract.CarEntry.COLUMN_NAME_NO));
        String description = cursor.getString(DatabaseContract.CarEntry.COLUMN_DESCRIPTION_NO);
        // An empty description collapses the line with GONE. VISIBLE is set again because a
        // recycled view may have been hidden for an earlier row.
        if (description.equals("")) {
            viewHolder.vehicleDescription.setVisibility(View.GONE);
        } else {
            viewHolder.vehicleDescription.setText(description);
            viewHolder.vehicleDescription.setVisibility(View.VISIBLE);
        }

        // Run the image loading on its own thread.
        viewHolder.vehicleIcon.setImageResource(0);
        // Icon files are named by reference id, not by row id.
        loadBitmap(cursor.getString(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO)+".png", viewHolder.vehicleIcon);

        // Calculate the average consumption for this vehicle using info stored in db
        double avgConsumption = DB.getVehicleById(cursor.getLong(DatabaseContract.CarEntry.COLUMN_ID_NO)).getAverageConsumption(context);

        // A negative value means the vehicle has no trips.
        if (avgConsumption < 0) {
            viewHolder.vehicleConsumption.setText(context.getString(R.string.vehicle_average_consumption_no_data));
            // The units label is cleared so a recycled row shows no label next to the no-data
            // text.
            viewHolder.vehicleConsumptionUnits.setText("");
        } else {
            viewHolder.vehicleConsumption.setText(String.valueOf(decimalFormatHundredth.format(avgConsumption)));
            viewHolder.vehicleConsumptionUnits.setText(prefConsumptionUnitsLabelShort);
        }


        // Action images of the list item
        ImageView imgToDelete;
        ImageView imgToEdit;
        ImageView imgInfo;
        // Store the vehicle id in the tag of each image
        int id = cursor.getInt(DatabaseContract.CarEntry.COLUMN_ID_NO);

        // Set the delete callback
        imgToDelete = (ImageView) view.findViewById(R.id.imgListItemDelete);
        imgToDelete.setTag(new Integer(id));
        imgToDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
                // A click is ignored when no listener was supplied.
                if (mDeleteClickListener != null)
                	mDeleteClickListener.onBtnClick(Long.parseLong(v.getTag().toString()));
            }
        });

        // Set the edit callback
        imgToEdit = (ImageView) view.findViewById(R.id.imgListItemEdit);
        imgToEdit.setTag(new Integer(id));
        imgToEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mEditClickListener != null)
                	mEditClickListener.onBtnClick(Long.parseLong(v.getTag().toString()));
            }
        });
        
        // Set the info callback
        imgInfo = (ImageView) view.findViewById(R.id.imgListItemInfo);
        imgInfo.setTag(new Integer(id));
        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mInfoClickListener != null)
                	mInfoClickListener.onBtnClick(Long.parseLong(v.getTag().toString()));
            }
        });
    }

}
