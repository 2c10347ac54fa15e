package com.obsano.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics tracker, which can't be had here: every event and screen view is
 * written to the log instead of being sent.
 */
public class AnalyticsManager {
    private static final String TAG = AnalyticsManager.class.getSimpleName();

    public static void initializeAnalyticsTracker(Context context) {
        Log.i(TAG, "Analytics tracker (log only) for " + context.getPackageName());
    }

    public static void sendEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void sendScreenView(String screenName) {
        Log.i(TAG, "screen view: " + screenName);
    }
}
