package com.melvario.btcom;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;
import com.orm.SugarContext;

import java.util.Map;

/**
 * The app's Application: readies Sugar ORM before any record is used and reports analytics
 * hits.
 */
public class BlueFiPhoneApplication extends Application {

    /**
     * One tracker for the whole process; static, so callers need no Application instance.
     */
    private static final Tracker tracker = new Tracker();

    @Override
    public void onCreate() {
        super.onCreate();
        // Done in Application.onCreate so it runs before any activity or service touches a record.
        SugarContext.init(this);
    }

    /**
     * Sends a hit built with HitBuilders, e.g. the call time from InCallTimerThread.
     */
    public static void sendEvent(Map<String, String> event) {
        tracker.send(event);
    }
}
