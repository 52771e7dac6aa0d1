/*
 * Lazily creates one analytics tracker from the tracker XML with advertising-ID collection on;
 * synchronized so concurrent first calls get the same instance.
 */
package org.elrator.colorbubble;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class ColorBubbleGameApplication extends Application {
    private Tracker tracker;

    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics manager = GoogleAnalytics.getInstance(this);
            tracker = manager.newTracker(R.xml.tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }
}
