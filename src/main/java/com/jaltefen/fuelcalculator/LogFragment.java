/*
 * Lists the trips from MySQLiteHelper and lets the user filter them by vehicle, and add, edit and
 * delete them. onCreateView puts the database helper, the application context and the trip adapter
 * into static fields. onResume rebuilds the vehicle spinner, whose selection writes the chosen
 * reference id to Utility and reloads the list through refreshListView. getTripsCursor reads that
 * same stored id, so the spinner, the list and any later caller of refreshListView agree on the
 * filter. Edits open TripEditActivity with the trip's row id; deletes mark the trip and start a
 * Sync a second later.
 */
package com.jaltefen.fuelcalculator;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.jaltefen.fuelcalculator.data.DatabaseContract;
import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

/**
 * The fuel log: the trips, newest first, of all vehicles or of the vehicle chosen in the spinner
 * (Utility's selected vehicle, -1 for all). A tap edits a trip, a long press offers edit and
 * delete, and the menu adds a trip.
 */
public class LogFragment extends Fragment {

    /**
     * Static so the static refreshListView, which Sync calls, can reach them. They are rebuilt on
     * every onCreateView.
     */
    static MySQLiteHelper DB;
    static Context mAppContext;
    static CursorAdapter mDataAdapter;  //ListView adapter for trips

    View mRootView;

    private static final int CONTEXT_MENU_EDIT = 0;
    private static final int CONTEXT_MENU_DELETE = 1;

    public LogFragment() {
        // Set in the constructor so the log menu, with its new-trip action, is offered as soon as
        // the fragment is attached.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_log, container, false);

        getActivity().getActionBar().setLogo(R.drawable.ic_pump);
        getActivity().getActionBar().setTitle(getString(R.string.drawer_item_fuel_log));

        // DB and mAppContext must be set before the adapter is built, because getTripsCursor reads
        // both of them.
        DB = new MySQLiteHelper(getActivity());
        mAppContext = getActivity().getApplicationContext();
        mDataAdapter = new TripCursorAdapter(getActivity(), getTripsCursor(), 0);

        ListView listView = (ListView) mRootView.findViewById(R.id.listViewTrips);
        listView.setAdapter(mDataAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long tripId) {
                // The long passed here is the cursor row id of the tapped trip, which
                // CursorAdapter takes from the _id column.
                editTrip(tripId);
            }
        });
        // A long press on a row opens onCreateContextMenu.
        registerForContextMenu(listView);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // content_frame is the container that MainActivity shows its fragments in; it is made
        // visible whenever this list resumes.
        getActivity().findViewById(R.id.content_frame).setVisibility(View.VISIBLE);
        // Another screen may have changed the vehicles, the selected vehicle or the trips. The
        // spinner's new adapter reports its selection again, and that reloads the list.
        loadVehiclesSpinner();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.log, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_new_trip) {
            // Only the new-trip item is acted on here, and every item, this one included, still
            // goes on to the superclass.
            startActivity(new Intent(getActivity(), TripNewActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    // The trips of the selected vehicle, or of all vehicles when none is selected
    private static Cursor getTripsCursor() {
        long selectedVehicleReferenceId = Utility.getSelectedVehicleReferenceId(mAppContext);
        if (selectedVehicleReferenceId == -1) {
            return DB.getNonDeletedTripsAsCursor();
        }
        // Trips are filtered by the vehicle's reference id, not by its row id.
        return DB.getNonDeletedTripsByCarAsCursor(selectedVehicleReferenceId);
    }

    /**
     * Reloads the list for the current choice of vehicle. Needs onCreateView to have run first.
     */
    public static void refreshListView() {
        // changeCursor swaps in a fresh query and closes the previous cursor.
        mDataAdapter.changeCursor(getTripsCursor());
    }

    // The first row is "all vehicles" (reference id -1), then the non-deleted vehicles
    private void loadVehiclesSpinner() {
        MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "name", "description", "reference_id"});
        // Its reference id of -1 is the same value that getTripsCursor treats as all vehicles.
        matrixCursor.addRow(new Object[]{"-1", getString(R.string.log_all_vehicles), "", "-1"});
        // Both parts are read below with the one index CarEntry.COLUMN_REFERENCE_ID_NO, so the
        // matrix's reference_id column has to sit at that index too.
        final MergeCursor mergeCursor = new MergeCursor(new Cursor[]{matrixCursor, DB.getNonDeletedVehiclesAsCursor()});

        SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item,
                mergeCursor, new String[]{"name"}, new int[]{android.R.id.text1}, 0);
        cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner spinner = (Spinner) mRootView.findViewById(R.id.spnLogVehicles);
        spinner.setAdapter(cursorAdapter);
        long selectedVehicleReferenceId = Utility.getSelectedVehicleReferenceId(getActivity());
        // The first row always exists, so the do-while can read before testing; when no row
        // carries the stored id, the spinner stays on its first row, all vehicles.
        mergeCursor.moveToFirst();
        do {
            if (mergeCursor.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO) == selectedVehicleReferenceId) {
                spinner.setSelection(mergeCursor.getPosition());
                break;
            }
        } while (mergeCursor.moveToNext());

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions equal cursor positions because the adapter is built on this
                // same cursor; for example, position 0 stores -1 and shows every trip.
                mergeCursor.moveToPosition(position);
                Utility.setSelectedVehicleReferenceId(getActivity(),
                        mergeCursor.getLong(DatabaseContract.CarEntry.COLUMN_REFERENCE_ID_NO));
                refreshListView();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, CONTEXT_MENU_EDIT, CONTEXT_MENU_EDIT, getString(R.string.context_menu_item_edit));
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, CONTEXT_MENU_DELETE, getString(R.string.context_menu_item_delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's id is the row id of the long-pressed trip, the same value that a tap
        // passes to editTrip.
        long tripId = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id;
        if (item.getItemId() == CONTEXT_MENU_EDIT) {
            editTrip(tripId);
        } else if (item.getItemId() == CONTEXT_MENU_DELETE) {
            deleteTrip(tripId);
        } else {
            // Returning false leaves items with other ids to other handlers.
            return false;
        }
        return true;
    }

    private void editTrip(long tripId) {
        Intent intent = new Intent(getActivity(), TripEditActivity.class);
        // The id is sent as a String under SELECTED_TRIP_ID, so the receiver has to read it as a
        // string extra.
        intent.putExtra("SELECTED_TRIP_ID", String.valueOf(tripId));
        startActivity(intent);
    }

    // Asks first, then marks the trip deleted; the deletion is synced one second later
    private void deleteTrip(final long tripId) {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.alert_delete_trip_message))
                .setPositiveButton(getString(R.string.alert_button_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The trip is only marked deleted, and the refreshed list drops it because
                        // both trip queries return only non-deleted trips.
                        DB.markTripDeleted(tripId);
                        refreshListView();
                        // The delayed Sync uses the application context and no view, so it does
                        // not depend on this fragment still being shown when it runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Sync sync = new Sync(mAppContext, Sync.CALLED_FROM_LOG, null);
                                sync.execute();
                            }
                        }, 1000);
                    }
                })
                .setNegativeButton(getString(R.string.alert_button_no), null)
                .show();
    }
}
