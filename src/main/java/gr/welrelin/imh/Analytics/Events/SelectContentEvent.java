/*
 * Select-content event carrying id, title and category as attributes, named with Firebase's
 * standard select-content event.
 */
package gr.welrelin.imh.Analytics.Events;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SelectContentEvent extends Event {

    public SelectContentEvent(long id, String title, String category) {
        this.name = FirebaseAnalytics.Event.SELECT_CONTENT;

        setContent(id, title, category);
    }
}
