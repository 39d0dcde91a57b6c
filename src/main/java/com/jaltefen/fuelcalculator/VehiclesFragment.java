/*
 * Lists the vehicles that are not marked deleted, and lets the user add, rename, delete, show info
 * for, and change or reset the icon of each one. onCreateView opens the database helper and a
 * cursor, and wraps them in an adapter whose row buttons call the same edit, delete and info paths
 * as the long-press context menu. The helper, the cursor and the adapter are static, so
 * refreshListView can be called without an instance, but only after onCreateView has set them.
 * Every save or delete refreshes the list, then starts a sync one second later.
 */
package com.jaltefen.fuelcalculator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.InputStream;

import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

public class VehiclesFragment extends Fragment {

    /**
     * Tag used for logging from onActivityResult.
     */
    private final String LOG_TAG = VehiclesFragment.class.getSimpleName();

    /**
     * Shared across instances and set on each onCreateView; it is null until then, so the static
     * refreshListView depends on that call having run.
     */
    static MySQLiteHelper DB;

    View mRootView;

    /**
     * Static so getVehicleCursorDataAdapter and refreshListView can reach the list without a
     * fragment instance.
     */
    static CursorAdapter mDataAdapter;  //ListView adapter for vehicles
    /**
     * The cursor the adapter currently shows, kept in step by refreshListView. The save listener
     * scans it for duplicate names, so it must be current when the user saves.
     */
    static Cursor mVehicleCursor;

    /**
     * Icon preview in the open add/rename dialog. Set each time a dialog opens, so an image picked
     * later goes to the most recent dialog.
     */
    private ImageView mImgVehicleIcon;
    /**
     * True only after an image was picked and resized for the open dialog. The save listener uses
     * it to choose between saving the picked bitmap and calling autoAddSingleBadge.
     */
    private boolean mIconChanged;
    /**
     * Holds the resized picked image until the save listener writes it to storage.
     */
    private Bitmap mResizedBitmap;
    public VehiclesFragment() {
        // Without this flag onCreateOptionsMenu is never called and the new-vehicle action does
        // not show.
        setHasOptionsMenu(true);
    }

    /**
     * Exposes the shared adapter, which is null before the first onCreateView.
     */
    public static CursorAdapter getVehicleCursorDataAdapter()
    {
        return mDataAdapter;
    }



    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_vehicles, container, false);

        getActivity().getActionBar().setLogo(R.drawable.ic_car);
        getActivity().getActionBar().setTitle(getString(R.string.manage_vehicles_fragment_label));

        // A new helper each time the view is made; it replaces the static one that earlier
        // instances used.
        DB = new MySQLiteHelper(getActivity());

        mVehicleCursor = DB.getNonDeletedVehiclesAsCursor();

        // The row buttons go through the same code as the context menu: edit and delete use the
        // same methods, and info starts the same activity with the same extra.
        mDataAdapter = new VehicleCursorAdapter(
                getActivity(),
                mVehicleCursor,
                0,
                new VehicleCursorAdapter.BtnEditListener() {
                    @Override
                    public void onBtnClick(long vehicleId) {
                        NewEditVehicleDialogAlert(vehicleId);
                    }
                },
                new VehicleCursorAdapter.BtnDeleteListener() {
                    @Override
                    public void onBtnClick(long vehicleId) {
                        DeleteVehicle(vehicleId);
                    }
                },
                new VehicleCursorAdapter.BtnInfoListener() {
                    @Override
                    public void onBtnClick(long vehicleId) {
                        Intent intent = new Intent(getActivity(),VehicleInfoActivity.class);
                        // The key the info activity reads to find the vehicle; the context-menu
                        // path uses the same key.
                        intent.putExtra("VEHICLE_ID",vehicleId);
                        startActivity(intent);
                    }
                }
        );


        ListView listView = (ListView) mRootView.findViewById(R.id.listViewCars);
        listView.setAdapter(mDataAdapter);
        // Long-pressing a row then calls onCreateContextMenu with this list as the view.
        registerForContextMenu(listView);
        return mRootView;
    }





    @Override
    public void onResume()
    {
        super.onResume();
        // Makes sure the shared content frame shows this fragment when it comes back.
        getActivity().findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        // Reloads the list so changes made while the fragment was paused, such as in the info
        // activity, appear.
        refreshListView();
    }

    @Override
    public void onDestroyView()
    {
        // The cursor of this view's own list goes with the view. A new view, which may be made
        // before this one goes, opens its own and keeps it.
        ((CursorAdapter) ((ListView) mRootView.findViewById(R.id.listViewCars)).getAdapter()).getCursor().close();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.manage_vehicles,menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if( item.getItemId() == R.id.action_new_vehicle ) {
            // -1 as the id opens the dialog in add mode instead of rename mode.
            NewEditVehicleDialogAlert(-1);
        }
        // The item is not consumed here; the result comes from the superclass, so the activity may
        // also handle it.
        return super.onOptionsItemSelected(item);
    }


    /**
     * Queries again instead of calling requery. CursorAdapter.changeCursor closes the cursor it
     * held before, so the old mVehicleCursor must not be used after this.
     */
    public static void refreshListView()
    {
        Cursor newCursor = DB.getNonDeletedVehiclesAsCursor();
        mVehicleCursor = newCursor;
        mDataAdapter.changeCursor(newCursor);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Only the vehicle list gets these entries; other views registered for context menus are
        // left alone.
        if (v.getId() == R.id.listViewCars) {
            //get id of the item clicked
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // For a CursorAdapter this is the row's _id, which is the vehicle id the database
            // methods take.
            long carId = info.id;

            menu.setHeaderTitle(DB.getVehicleById(carId).getName());
            String[] menuItems = new String[]{
                    this.getString(R.string.context_menu_item_info),
                    this.getString(R.string.context_menu_item_rename),
                    this.getString(R.string.context_menu_item_delete),
                    this.getString(R.string.context_menu_item_reset_icon)};
            for (int i = 0; i < menuItems.length; i++) {
                // Item ids and orders are 0 to 3 in array order, but onContextItemSelected matches
                // by title, not by id.
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        //get item index clicked (long) id
        long carId = menuInfo.id;

        // Dispatch compares the title with the same string resources used to build the menu, so
        // both must use the same keys.
        if (item.getTitle().equals(this.getString(R.string.context_menu_item_info)))
        {

            Intent intent = new Intent(getActivity(),VehicleInfoActivity.class);
            intent.putExtra("VEHICLE_ID",carId);
            startActivity(intent);
        }
        else if (item.getTitle().equals(this.getString(R.string.context_menu_item_rename)))
        {
            NewEditVehicleDialogAlert(carId);
        }
        else if(item.getTitle().equals(this.getString(R.string.context_menu_item_delete)))
        {
            DeleteVehicle(carId);
        }
        else if (item.getTitle().equals(this.getString(R.string.context_menu_item_reset_icon)))
        {
            long vehicleRefId = DB.getVehicleReferenceFromId(carId);
            // The icon file is named after the vehicle's reference id, not its row id, for example
            // reference 1234 gives "1234.png". Deleting it resets the icon, and the refresh
            // redraws the row.
            Utility.deleteImage(getActivity(), String.valueOf(vehicleRefId) + ".png");
            Toast.makeText(getActivity(), this.getString(R.string.msg_done),Toast.LENGTH_SHORT).show();
            refreshListView();
        }
        else
        {
            // Items not added by this fragment are left for other handlers.
            return false;
        }


        return true;
    }

    private void DeleteVehicle(long carId)
    {
        // Opened to count the remaining vehicles; it is closed at the end of the method, after the
        // dialogs have been built.
        Cursor vehicles = DB.getNonDeletedVehiclesAsCursor();
        // The handlers below only use these two final values, so they still work after the cursors
        // here are closed.
        final long vehicleRefId = DB.getVehicleReferenceFromId(carId);
        final long defaultVehicleRefId = Utility.getSelectedVehicleReferenceId(getActivity());
        //first make sure that this is not the only available vehicle record
        if( vehicles.getCount() == 1 )
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
            builder1.setTitle(this.getString(R.string.alert_title_error));
            builder1.setMessage(this.getString(R.string.alert_delete_vehicle_error_message));
            builder1.setPositiveButton(this.getString(R.string.alert_button_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }

            });
            AlertDialog alert1 = builder1.create();
            alert1.show();

        }
        else
        {
            //if trip(s) exist for this vehicle then we confirm delete with the user and mark the record as deleted

            Cursor trips = DB.getNonDeletedTripsByCarAsCursor(vehicleRefId);

            // The two confirm branches differ only in their message: whether trips exist or not,
            // confirming soft-deletes the vehicle the same way.
            if( trips.getCount() > 0)
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle(this.getString(R.string.alert_delete_vehicle_title));
                builder1.setMessage(this.getString(R.string.alert_delete_vehicle_with_trips_message));
                builder1.setPositiveButton(this.getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //mark the vehicle record as deleted
                        DB.markVehicleDeleted(vehicleRefId);
                        // Removes the icon file named after the reference id, the same one the
                        // reset-icon action removes.
                        Utility.deleteImage(getActivity(), String.valueOf(vehicleRefId) + ".png");
                        //If the deleted vehicle is the currently selected default vehicle in preferences - reset
                        if( vehicleRefId == defaultVehicleRefId)
                            Utility.setSelectedVehicleReferenceId(getActivity(), -1);

                        Toast.makeText(getActivity(), getString(R.string.msg_vehicle_deleted), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        refreshListView();
                        // The sync starts one second after the delete, not immediately. It is made
                        // now, with the application context, so it also runs when the user has left.
                        final Sync sync = new Sync(getActivity().getApplicationContext(),Sync.CALLED_FROM_VEHICLE,null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sync.execute();
                            }
                        },1000);
                    }

                });
                builder1.setNegativeButton(this.getString(R.string.alert_button_no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getActivity(), getString(R.string.msg_cancelled), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();

                    }
                });
                AlertDialog alert11 = builder1.create();
                alert11.show();

            }
            else
            {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
                builder1.setTitle(this.getString(R.string.alert_delete_vehicle_title));
                builder1.setMessage(this.getString(R.string.alert_delete_vehicle_with_no_trips_message));
                builder1.setPositiveButton(this.getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Same steps as the branch with trips: soft delete, remove the icon, clear
                        // the selection if it matched, refresh, then sync after one second.
                        DB.markVehicleDeleted(vehicleRefId);
                        Utility.deleteImage(getActivity(), String.valueOf(vehicleRefId) + ".png");
                        if( vehicleRefId == defaultVehicleRefId)
                            Utility.setSelectedVehicleReferenceId(getActivity(), -1);

                        Toast.makeText(getActivity(), getString(R.string.msg_vehicle_deleted), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                        refreshListView();
                        final Sync sync = new Sync(getActivity().getApplicationContext(),Sync.CALLED_FROM_VEHICLE,null);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sync.execute();
                            }
                        },1000);
                    }

                });
                builder1.setNegativeButton(this.getString(R.string.alert_button_no), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Toast.makeText(getActivity(), getString(R.string.msg_cancelled), Toast.LENGTH_SHORT).show();
                        dialog.dismiss();

                    }
                });
                AlertDialog alert11 = builder1.create();
                alert11.show();
            }

            // Closed once the dialog is shown; the dialog handlers do not read this cursor.
            trips.close();

        }
        vehicles.close();
    }

    private void NewEditVehicleDialogAlert(final long carId) {

        // -1 is the sentinel for a new vehicle. The listener later tests the same value through
        // selectedVehicle's id.
        boolean isNew = (carId == -1);
        Vehicle selectedVehicle;

        // In add mode this empty Vehicle, with its id set to -1 below, is what tells the save
        // listener to insert instead of update.
        selectedVehicle = new Vehicle();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final View view = inflater.inflate(R.layout.new_vehicle_entry, null);



        if( !isNew )
        {
            //if we are renaming the vehicle, make sure we get the current vehicle data
            Vehicle vehicle = DB.getVehicleById(carId);
            final EditText etVehicleName = (EditText) view.findViewById(R.id.etInputVehicleName);
            etVehicleName.setText(vehicle.getName());
            //move cursor to end of text
            etVehicleName.setSelection(etVehicleName.getText().length());
            ((EditText) view.findViewById(R.id.etInputVehicleDescription)).setText(vehicle.getDescription());
            selectedVehicle = vehicle;
        }
        else
        {
            selectedVehicle.setId(-1);
        }



        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if( isNew ) {
            builder.setTitle(getString(R.string.input_new_vehicle_alert_title));
            builder.setView(view);
            // These empty listeners only make the buttons exist. The real save handler is attached
            // after show.
            builder.setPositiveButton(getString(R.string.btn_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setNegativeButton(getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        else
        {
            // Formats the stored name into the rename title.
            builder.setTitle(getString(R.string.format_dialog_rename_vehicle_title,selectedVehicle.getName()));
            builder.setView(view);
            builder.setPositiveButton(getString(R.string.btn_save),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.setNegativeButton(getString(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

        }


        final AlertDialog dialog = builder.create();

        // Asks for the soft keyboard as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so this must come
        // after show. Setting the listener on the button directly stops the dialog from closing by
        // itself when a check fails.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new NewEditVehicleButtonListener(dialog, selectedVehicle));
        // Reset for each dialog so an image picked for an earlier dialog does not carry over.
        mIconChanged = false;
        mImgVehicleIcon = (ImageView) dialog.findViewById(R.id.imgVehicleIconNewVehicle);
        // Shows the stored icon file for this vehicle's reference id. In add mode the id passed is
        // -1.
        mImgVehicleIcon.setImageBitmap(Utility.loadImageFromStorage(getActivity(),String.valueOf(DB.getVehicleReferenceFromId(carId)) + ".png" ));

        mImgVehicleIcon.setClickable(true);
        mImgVehicleIcon.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               Intent intent = new Intent(Intent.ACTION_PICK);
               intent.setType("image/*");
               // Request code 1 is the one onActivityResult checks for.
               startActivityForResult(intent,1);
           }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with other codes, or with cancel, are ignored, so mIconChanged stays as it was.
        if( requestCode == 1 && resultCode == Activity.RESULT_OK ) {
            try {
                final Uri imageUri = data.getData();
                // Reads the picked image through the content resolver because the Uri usually
                // belongs to another app's provider.
                final InputStream imageStream = getActivity().getContentResolver().openInputStream(imageUri);
                final Bitmap updatedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                // Scales to 300 by 300 before showing, and keeps the scaled bitmap for the save
                // step.
                mResizedBitmap = Utility.resizeBitmap(updatedImage,300,300);
                mImgVehicleIcon.setImageBitmap(mResizedBitmap);
                mIconChanged = true;
            }
            catch( Exception e )
            {
                // On any failure only a log entry is written. The preview and mIconChanged stay as
                // they were, so saving falls back to autoAddSingleBadge.
                Log.e(LOG_TAG,"Error decoding and resizing bitmap from Uri (onActivityResult): ",e);
            }
        }
    }

    /**
     * Class to handle the new/edit vehicle dialog box's Positive Button Click
     * This allows me to set the basic onClick handler when creating the dialog in
     * the NewEditVehicleDialogAlert() method and then override it afterwards
     * This will prevent the dialog from auto-closing when displaying error messages.
     */
    class NewEditVehicleButtonListener implements View.OnClickListener {
        /**
         * The dialog whose fields are read on each click; it is dismissed only when saving
         * succeeds.
         */
        private final Dialog dialog;
        /**
         * Copied from vehicleToEdit at construction: -1 in add mode, otherwise the row id used in
         * the update.
         */
        private final long carId;
        /**
         * Supplies the reference id, global id and server row version that the update carries over
         * unchanged.
         */
        private final Vehicle vehicleToEdit;
        public NewEditVehicleButtonListener(Dialog dialog, Vehicle vehicleToEdit) {
            this.dialog = dialog;
            this.carId = vehicleToEdit.getId();
            this.vehicleToEdit = vehicleToEdit;
        }
        @Override
        public void onClick(View v) {

            final EditText etVehicleName = (EditText) dialog.findViewById(R.id.etInputVehicleName);
            final EditText etVehicleDescription = (EditText) dialog.findViewById(R.id.etInputVehicleDescription);
            // Both values are trimmed, so "  Van " is checked and saved as "Van". A name of only
            // spaces becomes empty and fails validation.
            String vehicleName = etVehicleName.getText().toString().trim();
            String vehicleDescription = etVehicleDescription.getText().toString().trim();
            boolean errorsExist = false;
            //clear any errors displayed
            etVehicleName.setError(null);

            // -1 means add mode, set in NewEditVehicleDialogAlert; any other id means rename.
            if( vehicleToEdit.getId() == -1)
            {

                if( !Utility.validateNotEmpty(vehicleName))
                {
                    etVehicleName.setError(getString(R.string.input_error_enter_vehicle_name));
                    errorsExist = true;
                }

                //check to see if the vehicle is already on file.
                if (!errorsExist && mVehicleCursor.getCount() > 0) {
                    mVehicleCursor.moveToFirst();
                    //if the vehicle already exists, display an error that the vehicle already exists.
                    do {
                        if (mVehicleCursor.getString(DatabaseContract.CarEntry.COLUMN_NAME_NO).equals(vehicleName)) {
                            etVehicleName.setError(getString(R.string.format_msg_vehicle_already_exists));
                            errorsExist = true;
                            break;
                        }
                    } while (mVehicleCursor.moveToNext());
                }
                if( !errorsExist) {
                    // The creation time in milliseconds becomes the reference id, which also names
                    // the icon file written below.
                    long referenceId = System.currentTimeMillis();
                    DB.addVehicle(new Vehicle(
                            vehicleName,
                            vehicleDescription,
                            referenceId,
                            -1,
                            1,0,-1, System.currentTimeMillis()/1000));
                    if( mIconChanged) {
                        // Saved under the reference id, so the icon loaders find it under the same
                        // name they build.
                        Utility.saveToInternalStorageAsPng(getActivity(),mResizedBitmap,String.valueOf(referenceId));
                    }
                    else
                        Utility.autoAddSingleBadge(vehicleName,referenceId,getActivity());
                    Toast.makeText(getActivity(), getString(R.string.msg_vehicle_saved), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Refreshing after the insert means the next duplicate check also sees the
                    // vehicle just added.
                    refreshListView();
                    final Sync sync = new Sync(getActivity().getApplicationContext(),Sync.CALLED_FROM_VEHICLE,null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sync.execute();
                        }
                    },1000);
                }
            }
            else
            {
                //renaming the vehicle
                //make sure the name isn't empty
                if( !Utility.validateNotEmpty(vehicleName))
                {
                    etVehicleName.setError(getString(R.string.input_error_enter_vehicle_name));
                    errorsExist = true;
                }

                // The name scan runs only if the name changed. Keeping the same name skips it, so
                // a vehicle does not match itself.
                if( !errorsExist && !DB.getVehicleById(vehicleToEdit.getId()).getName().equals(vehicleName)) {
                    mVehicleCursor.moveToFirst();
                    //if renaming, the user shouldn't be able to rename it using the name of another vehicle
                    do {
                        if (mVehicleCursor.getString(DatabaseContract.CarEntry.COLUMN_NAME_NO).equals(vehicleName)) {
                            etVehicleName.setError(getString(R.string.format_msg_vehicle_already_exists));
                            errorsExist = true;
                            break;
                        }
                    } while (mVehicleCursor.moveToNext());
                }
                if( !errorsExist ) {
                    // Keeps the row id, reference id, global id and server row version, and
                    // replaces the name, description and timestamp.
                    DB.updateVehicle(new Vehicle(carId, vehicleName, vehicleDescription,vehicleToEdit.getReferenceId(),vehicleToEdit.getGlobalId(),1,0,vehicleToEdit.getServerRowVersion(),System.currentTimeMillis()/1000));
                    if( mIconChanged)
                        Utility.saveToInternalStorageAsPng(getActivity(),mResizedBitmap,String.valueOf(vehicleToEdit.getReferenceId()));
                    else
                        Utility.autoAddSingleBadge(vehicleName,vehicleToEdit.getReferenceId(),getActivity());
                    Toast.makeText(getActivity(), getString(R.string.msg_saved), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    // Refreshes so the list and the shared cursor show the new name for later
                    // checks.
                    refreshListView();
                    final Sync sync = new Sync(getActivity().getApplicationContext(),Sync.CALLED_FROM_VEHICLE,null);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sync.execute();
                        }
                    },1000);
                }

            }
        }
    }
}
