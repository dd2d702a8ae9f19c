/*
 * Wraps one FirebaseAnalytics handle in a process-wide singleton so any code can log named events;
 * init must run before the first logEvent call.
 */
package com.norleren.carddeck.util;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.norleren.carddeck.Activity.BaseActivity;

public class AnalyticsLogger {

    private static final AnalyticsLogger instance = new AnalyticsLogger();
    private FirebaseAnalytics analytics;

    //Prevent Singleton instantiation from outside
    private AnalyticsLogger() { }

    public static AnalyticsLogger getInstance() {
        return instance;
    }

    public void init(BaseActivity activity) {
        this.analytics = FirebaseAnalytics.getInstance(activity);
    }

    /**
     * Sends the event with no parameters; throws NullPointerException if init has not yet set the
     * handle.
     */
    public void logEvent(String key) {
        this.analytics.logEvent(key, null);
    }
}
