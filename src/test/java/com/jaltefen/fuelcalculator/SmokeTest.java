package com.jaltefen.fuelcalculator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    static void settle(androidx.drawerlayout.widget.DrawerLayout dl) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            dl.computeScroll();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void starts() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        ListView drawer = a.findViewById(R.id.left_drawer);
        assertEquals(9, drawer.getAdapter().getCount());
        System.out.println("menu " + shadowOf(a).getOptionsMenu() + " removeAds=" + a.mRemoveAds + " enabled=" + (a.mRemoveAds != null && a.mRemoveAds.isEnabled()));
        System.out.println("frag " + a.getFragmentManager().findFragmentById(R.id.content_frame));
        shadowOf(a).clickMenuItem(android.R.id.home);
        androidx.drawerlayout.widget.DrawerLayout dl = a.findViewById(R.id.drawer_layout);
        settle(dl);
        System.out.println("open " + dl.isDrawerOpen(drawer));
        drawer.performItemClick(drawer.getChildAt(2), 2, drawer.getItemIdAtPosition(2));
        settle(dl);
        System.out.println("open " + dl.isDrawerOpen(drawer) + " children=" + drawer.getChildCount());
        System.out.println("frag " + a.getFragmentManager().findFragmentById(R.id.content_frame));
    }
}
