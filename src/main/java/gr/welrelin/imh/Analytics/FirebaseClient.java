/*
 * Turns app events into Firebase Analytics calls: one logEvent per event, with each attribute
 * copied into a Bundle as a string. setup() must run once the app context is available; until then
 * sendEvents returns at once and the events are dropped, not queued.
 */
package gr.welrelin.imh.Analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import gr.welrelin.imh.Analytics.Events.Event;
import gr.welrelin.imh.GlobalApp;

import java.util.List;
import java.util.Map;

public class FirebaseClient {

    private static FirebaseClient instance;

    private FirebaseAnalytics analytics;

    public static FirebaseClient getInstance() {
        if (instance == null) {
            instance = new FirebaseClient();
        }
        return instance;
    }

    private FirebaseClient() {
    }

    public void setup() {
        analytics = FirebaseAnalytics.getInstance(GlobalApp.getAppContext());
    }

    public void sendEvents(List<Event> events) {
        if (analytics == null) return;
        for (Event event : events) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : event.attributes.entrySet()) {
                // Spaces become underscores, so the stored key "Content Title " goes out as
                // "Content_Title_".
                bundle.putString(entry.getKey().replaceAll(" ", "_"), entry.getValue());
            }
            analytics.logEvent(event.name, bundle);
        }
    }
}
