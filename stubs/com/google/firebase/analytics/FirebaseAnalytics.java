// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here): only
// the members that MainActivity and TripNewActivity call. Events are written to the log under the
// tag "FirebaseAnalytics" and sent nowhere.

package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", name + " " + params);
    }
}
