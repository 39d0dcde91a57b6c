package com.jaltefen.fuelcalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.jaltefen.fuelcalculator.data.MySQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the tests do as a user would: start the app, tap, wait; and the data they start from. */
final class App {
    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets time pass frame by frame, drawing the screen, so animations run. */
    static void frames(Activity activity, int count) {
        View screen = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            idle(16);
            screen.draw(canvas);
        }
        idle(0);
    }

    private static ActivityController<MainActivity> main;

    static MainActivity start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        idle(300);
        return main.get();
    }

    /** Back on the main screen after another one: it pauses and resumes. */
    static void returnToMain() {
        main.pause().resume();
        idle(300);
    }

    /** Back on the main screen: the app closes, and the system destroys it. */
    static void back() {
        main.get().onBackPressed();
        main.pause().stop().destroy();
    }

    /** Opens the drawer with the action bar's button, unless it is open, and taps the row at the position. */
    static void openDrawerItem(MainActivity activity, int position) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        if (!((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer)) {
            shadowOf(activity).clickMenuItem(android.R.id.home);
            frames(activity, 40);
        }
        drawer.performItemClick(drawer.getChildAt(position), position, drawer.getItemIdAtPosition(position));
        frames(activity, 40);
    }

    /** The activity that the last one started, with the intent it was started with. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(100);
        return activity;
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, String text) {
        findByText(activity.getWindow().getDecorView(), text).performClick();
        idle(100);
    }

    /** Taps the row of a list dialog that shows the text. */
    static void choose(AlertDialog dialog, String text) {
        idle(0);
        ListView list = dialog.getListView();
        for (int position = 0; position < list.getCount(); position++) {
            if (text.equals(list.getItemAtPosition(position).toString())) {
                list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
            }
        }
        idle(100);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void setPreference(int key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(key), context().getString(value)).commit();
    }

    static void useMilesAndUsGallons() {
        setPreference(R.string.pref_dist_units_key, R.string.pref_dist_units_value_miles);
        setPreference(R.string.pref_fuel_units_key, R.string.pref_fuel_units_value_gallons_us);
        setPreference(R.string.pref_consumption_units_key, R.string.pref_consumption_units_value_mpg_us);
    }

    /** Waits for the work that runs off the main thread, and runs what it hands back, until it is done. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Adds a vehicle as the app does and returns its reference id. */
    static long addVehicle(String name, long referenceId) {
        new MySQLiteHelper(context()).addVehicle(new Vehicle(name, "", referenceId, -1, 1, 0, -1, 1));
        return referenceId;
    }

    static void addTrip(long carReferenceId, long date, double km, double litres, double pricePerLitre, double odometerKm) {
        new MySQLiteHelper(context()).addTrip(new Trip(-1, date, carReferenceId, odometerKm, km, litres,
                pricePerLitre, "", -1, 1, 0, -1, 1));
    }
}
