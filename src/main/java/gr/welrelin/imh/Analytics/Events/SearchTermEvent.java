/*
 * Search event carrying the given term under the Search Term key, named with Firebase's standard
 * search event.
 */
package gr.welrelin.imh.Analytics.Events;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SearchTermEvent extends Event {

    public SearchTermEvent(String searchTerm) {
        this.name = FirebaseAnalytics.Event.SEARCH;

        setSearchTerm(searchTerm);
    }
}
