// Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics for Android
// (play-services-analytics), which no package registry here serves. No hit leaves the device:
// each one is written to the log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Sends analytics hits built by {@link HitBuilders}.
 */
public class Tracker {

    public void send(Map<String, String> params) {
        Log.d("Tracker", "hit " + params);
    }
}
