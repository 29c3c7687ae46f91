/*
 * Single shared entry point for analytics: each event is first written to Logcat under the
 * "Analytics" tag through its toString, then the whole list is passed to the FirebaseClient
 * singleton. sendEvent wraps one event in a one-element list.
 */
package gr.welrelin.imh.Analytics.Events;

import android.util.Log;

import gr.welrelin.imh.Analytics.FirebaseClient;

import java.util.Arrays;
import java.util.List;

public class AnalyticsManager {
    private static AnalyticsManager instance;

    private FirebaseClient firebaseClient = FirebaseClient.getInstance();

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void sendEvent(Event event) {
        sendEvents(Arrays.asList(event));
    }

    public void sendEvents(List<Event> events) {
        for (Event event : events) {
            Log.i("Analytics", event.toString());
        }
        // Logging above happens even when FirebaseClient drops the events because its setup() has
        // not run yet.
        firebaseClient.sendEvents(events);
    }
}
