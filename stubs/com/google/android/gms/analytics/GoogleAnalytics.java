// Stand-in for Google Analytics: getInstance(Context) the one instance, newTracker(id) a Tracker (kept in trackers,
// for tests), getLogger() the logger, whose setLogLevel sets the level.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public final List<Tracker> trackers = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker t = new Tracker(trackingId);
        trackers.add(t);
        return t;
    }

    public Logger getLogger() {
        return logger;
    }

    public static final class Logger {
        public int level;

        public void setLogLevel(int level) {
            this.level = level;
        }
    }
}
