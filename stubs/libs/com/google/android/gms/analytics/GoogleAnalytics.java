// Stand-in for Google Analytics: its service can't be had here; trackers log what they would send.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Ignores the config resource that the SDK reads tracker settings from.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
