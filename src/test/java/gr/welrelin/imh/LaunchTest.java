/*
 * Tests the start-up path: launch() goes through the splash to the tabs screen. The tabs screen
 * must have stored the portal's initial feed with its 50 articles and listed them in tab1. With
 * the portal stopped, it must toast and finish. A stored version code of 0 must reset the
 * articles-per-feed preference.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;
import android.content.SharedPreferences;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class LaunchTest extends AppTestBase {

    @Test
    public void theSplashStoresTheInitialFeedAndTheTabsListIt() {
        TabsActivity tabs = launch();

        Feed initial = GlobalApp.getNewsFeedDb().getInitialFeed();
        assertEquals("Κύριες Ειδήσεις", initial.title);
        List<Article> stored = GlobalApp.getNewsFeedDb().getArticles(initial.feedId, false);
        assertEquals(50, stored.size());
        assertEquals("Ρεκόρ αφίξεων τουριστών τον Νοέμβριο", stored.get(0).title);

        ListActivity tab1 = (ListActivity) tabs.getLocalActivityManager().getActivity("tab1");
        assertEquals(stored.get(0).title, ((Article) tab1.getListAdapter().getItem(0)).title);
    }

    @Test
    public void withThePortalDownTheTabsScreenCannotStartAndCloses() {
        // Stopping the test portal makes the start-up fetch fail.
        portal.stop();
        TabsActivity tabs = launch();

        assertEquals(tabs.getString(R.string.cannot_start), ShadowToast.getTextOfLatestToast());
        // The screen finishes later, so its finishing state is polled.
        idleUntil(tabs::isFinishing);
    }

    @Test
    public void aNewVersionCodeResetsTheArticlesPerFeed() {
        SharedPreferences prefs = app().getSharedPreferences(Utils.prefsFileName, 0);
        // commit() writes at once, so the old values are in place when launch reads them.
        prefs.edit().putInt(Utils.prefsItemsNum, 30).putInt(Utils.prefsVersion, 0).commit();

        launch();

        // Once the stored version is 1, the article count is back to 10.
        idleUntil(() -> prefs.getInt(Utils.prefsVersion, 0) == 1);
        assertEquals(10, prefs.getInt(Utils.prefsItemsNum, 0));
    }
}
