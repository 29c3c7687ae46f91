/*
 * Screen-view event that stores the screen name under the Listview attribute key, named as
 * Firebase's screen-view event.
 */
package gr.welrelin.imh.Analytics.Events;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SetScreenNameEvent extends Event {

    public SetScreenNameEvent(String screenName) {
        this.name = FirebaseAnalytics.Event.SCREEN_VIEW;

        setScreenName(screenName);
    }
}
