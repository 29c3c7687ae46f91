/*
 * Tests the categories and search tabs after a normal launch. The categories list should hold the
 * portal's five feeds, then three edition rows drawn as logos that open the browser. Refreshing
 * from the options menu should bring back a deleted feed. A search started by the button or by
 * Enter must open ArticlesListActivity on the search feed, with the encoded term and a forced
 * load.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;

public class CategoriesSearchTest extends AppTestBase {

    /**
     * The unchecked cast takes T from the caller's variable, so a wrong tab type fails at that
     * assignment.
     */
    private static <T> T tab(TabsActivity tabs, String tag) {
        tabs.getTabHost().setCurrentTabByTag(tag);
        return (T) tabs.getLocalActivityManager().getActivity(tag);
    }

    @Test
    public void categoriesListTheFeedsThenEditionLinksThatOpenTheBrowser() {
        CategoriesActivity categories = tab(launch(), "tab3");
        ListView lv = categories.getListView();
        ListAdapter rows = lv.getAdapter();
        // Five feeds and three edition rows; row 5 is the first edition row, whose view hides its
        // text and shows its image.
        assertEquals(5 + 3, rows.getCount());
        assertEquals("ΡΟΗ ΕΙΔΗΣΕΩΝ", ((Feed) rows.getItem(0)).title);
        View logo = rows.getView(5, null, lv);
        assertEquals(View.GONE, logo.findViewById(R.id.categoryText).getVisibility());
        assertEquals(View.VISIBLE, logo.findViewById(R.id.categoryImage).getVisibility());

        lv.performItemClick(logo, 5, lv.getItemIdAtPosition(5));
        Intent browser;
        // Started activities with a component are skipped, and the first intent without one is the
        // browser's.
        do browser = shadowOf(app()).getNextStartedActivity(); while (browser.getComponent() != null); // the survey
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(categories.getString(R.string.url_inbusinessnews_digital_edition), browser.getDataString());
    }

    @Test
    public void refreshReloadsTheCategoriesFromThePortal() {
        TabsActivity tabs = launch();
        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        // The first feed is deleted before tab3 first opens, so the list starts with four feeds.
        db.deleteFeed(db.getFeeds(true).get(0).feedId);
        CategoriesActivity categories = tab(tabs, "tab3");
        assertEquals(4 + 3, categories.getListAdapter().getCount());

        tabs.findViewById(R.id.radio_button).performClick();
        shadowOf(categories).getOptionsMenu().performIdentifierAction(1, 0);
        // The reload finishes in the background; the wait ends when five feeds are back, with the
        // deleted one first again.
        idleUntil(() -> categories.getListAdapter().getCount() == 5 + 3);
        assertEquals("ΡΟΗ ΕΙΔΗΣΕΩΝ", ((Feed) categories.getListAdapter().getItem(0)).title);
    }

    private static EditText searchFor(TabsActivity tabs, String text) {
        SearchActivity search = tab(tabs, "tab4");
        EditText field = search.findViewById(R.id.search_text);
        field.setText(text);
        return field;
    }

    private static void assertSearch(Intent started) throws Exception {
        assertEquals(-2L, started.getLongExtra(Utils.bundleFeedId, 0));
        // The URL must be Utils.searchUrl plus the term URL-encoded as UTF-8.
        assertEquals(Utils.searchUrl + java.net.URLEncoder.encode("Βουλή", "UTF-8"), started.getStringExtra(Utils.bundleUrl));
        assertTrue(started.getBooleanExtra(Utils.bundleForceLoad, false));
    }

    @Test
    public void theSearchButtonListsThePortalsHits() throws Exception {
        TabsActivity tabs = launch();
        searchFor(tabs, "Βουλή");
        tabs.getLocalActivityManager().getActivity("tab4").findViewById(R.id.search_button).performClick();

        Intent started = nextStarted(ArticlesListActivity.class);
        assertSearch(started);
        // Built from the started intent, so the forced load fetches the search URL at once.
        ListActivity list = org.robolectric.Robolectric.buildActivity(ArticlesListActivity.class, started).setup().get();
        idleUntil(() -> list.getListAdapter().getCount() > 0);
        assertEquals(5 + 1, list.getListAdapter().getCount()); // 5 hits and a banner
        assertEquals(1051, ((Article) list.getListAdapter().getItem(0)).guid);
    }

    @Test
    public void enterSearchesOncePerPress() throws Exception {
        EditText field = searchFor(launch(), "Βουλή");
        // One DOWN and UP pair must start exactly one search, and every later started intent must
        // be the survey.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertSearch(nextStarted(ArticlesListActivity.class));
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; )
            assertTrue(next.getComponent().getClassName().endsWith("SurveyActivity"));
    }
}
