/*
 * Shows a banner ad in the fragment's layout unless Utility reports that ads were removed. The ad
 * view is kept in a static field so killAds can tear it down without a fragment reference. The
 * pause, resume and destroy callbacks forward to that view, and their null checks cover the case
 * where no view was ever loaded.
 */
package com.jaltefen.fuelcalculator;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdFragment extends Fragment {
    /**
     * The field is static, so it is shared by every AdFragment; if two are alive at once, the last
     * one to load an ad owns it.
     */
    private static AdView mAdView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Sets up Ads
        Resources r = getResources();
        List<String> testDeviceIds = new ArrayList<> ();
        // Test device IDs are read from resources
        testDeviceIds.addAll(Arrays.asList(r.getStringArray(R.array.test_devices_ids_array)));
        // Test device IDs are applied before any ad request, on every activity creation.
        MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build());
        if (!Utility.getAreAdsRemoved(getActivity().getApplicationContext())) {
            // getView is non-null here because onCreateView has already returned the inflated
            // layout.
            mAdView = getView().findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            Log.i("aaa", "AdFragment will not load ads due to AdsRemoved");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ad_fragment, container, false);
    }

    /** Called when leaving the activity */
    @Override
    public void onPause() {
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    /** Called when returning to the activity */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /** Called before the activity is destroyed */
    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
            // The next instance assigns its own view, or none when ads are removed.
            mAdView = null;
        }
        super.onDestroy();
    }

    public static void killAds() {
        if (mAdView != null) {
            // The field is not cleared, so later onPause or onDestroy calls still reach this view;
            // onDestroy finally sets the field to null.
            mAdView.removeAllViews();
            mAdView.destroy();
            Log.i("aaa", "Ads killed in AdFragment");
        }
    }
}
