/*
 * Lazily creates one Google Analytics tracker per TrackerName and caches it, so every later call
 * with that name returns the same Tracker.
 */
package com.talvarix.bpmtap;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The manifest's application: keeps one analytics tracker per name.
 */
public class BPMTapApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    public synchronized Tracker getTracker(TrackerName trackerName) {
        // The synchronized check-then-put stops two threads from creating separate trackers, and
        // every name uses the same ga_trackingId.
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return trackers.get(trackerName);
    }
}
