// Stand-in for the analytics service's tracker: send() reaches no server, it writes each hit's
// fields with the current screen name to the Android log.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";
    private String screenName;

    public void enableAdvertisingIdCollection(boolean enabled) {
        // No advertising id exists here.
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Log.i(TAG, "screen=" + screenName + " " + hit);
    }
}
