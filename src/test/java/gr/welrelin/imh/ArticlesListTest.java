/*
 * Tests ArticlesListActivity through each way in: a category's feed, the initial feed with and
 * without a forced load, the footer, and the saved tab. It also covers one NetworkXMLHandler parse
 * case. Counts include three banner rows and, where more is available, one footer. Loads finish on
 * a worker thread and arrive as a new adapter, so the tests poll the adapter rather than waiting
 * once.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;

public class ArticlesListTest extends AppTestBase {

    /**
     * An empty first fill from the database does not end the wait; only rows do.
     */
    private static ListAdapter idleUntilListed(ListActivity list) {
        idleUntil(() -> list.getListAdapter() != null && list.getListAdapter().getCount() > 0);
        return list.getListAdapter();
    }

    private static void click(ListActivity list, int position) {
        ListView lv = list.getListView();
        // Passes the row's own id from the ListView, as a real tap would.
        lv.performItemClick(null, position, lv.getItemIdAtPosition(position));
    }

    @Test
    public void aFeedOpenedFromTheCategoriesListsThePortalsArticles() {
        TabsActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("tab3");
        CategoriesActivity categories = (CategoriesActivity) tabs.getLocalActivityManager().getActivity("tab3");
        ListAdapter feeds = categories.getListAdapter();
        int economy = 0;
        // The category is found by title, so its place in the list does not matter.
        while (!"Οικονομία".equals(((Feed) feeds.getItem(economy)).title))
            economy++;
        click(categories, economy);

        ArticlesListActivity list = open(ArticlesListActivity.class);
        ListAdapter articles = idleUntilListed(list);
        assertEquals("Ρεκόρ αφίξεων τουριστών τον Νοέμβριο", ((Article) articles.getItem(0)).title);
        assertEquals(13 + 3, articles.getCount()); // 13 articles and 3 banners
    }

    private ArticlesListActivity openInitialList(boolean forceLoad) {
        TabsActivity tabs = launch();
        Feed initial = GlobalApp.getNewsFeedDb().getInitialFeed();
        // With the stored articles gone, only a fetch can fill the list, which lets the two tests
        // tell a load from no load.
        GlobalApp.getNewsFeedDb().deleteAllArticles(initial.feedId);
        Intent intent = Utils.initialListActivity(tabs).putExtra(Utils.bundleForceLoad, forceLoad);
        return Robolectric.buildActivity(ArticlesListActivity.class, intent).setup().get();
    }

    @Test
    public void aGuidWithWhitespaceAroundItIsRead() throws Exception {
        launch();
        Feed feed = GlobalApp.getNewsFeedDb().getInitialFeed();
        Path rss = Files.createTempFile("item", ".xml");
        // The guid is wrapped in a newline and spaces, and it must still be stored under 7001.
        Files.writeString(rss, "<rss><channel><item><title>T</title><pubDate>Fri, 11 Dec 2026 08:35:00 +0200</pubDate>"
                + "<guid>\n  7001\n</guid></item></channel></rss>");
        // Read from a file URL, so no server is involved.
        new NetworkXMLHandler().updateArticle(app(), feed, rss.toUri().toURL());
        assertNotNull(GlobalApp.getNewsFeedDb().getArticle(feed.feedId, 7001L));
    }

    @Test
    public void aFreshFeedIsNotFetched() {
        ArticlesListActivity list = openInitialList(false);
        idleUntil(() -> true);
        // The launch has just updated this feed, so it is fresh. No progress dialog appears, and
        // the emptied list stays at zero rows.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, list.getListAdapter().getCount());
    }

    @Test
    public void aForcedLoadFetchesTheFeed() {
        ArticlesListActivity list = openInitialList(true);
        assertEquals(50 + 3 + 1, idleUntilListed(list).getCount()); // and banners and the footer
    }

    @Test
    public void theFooterShowsTheFeedsLargerSet() {
        TabsActivity tabs = launch();
        ListActivity tab1 = (ListActivity) tabs.getLocalActivityManager().getActivity("tab1");
        ListAdapter limited = tab1.getListAdapter();
        // 54 rows are 50 articles, 3 banners and the footer at position 53.
        assertEquals(54, limited.getCount());
        click(tab1, 53);

        // A new adapter object marks the refill after the larger fetch.
        idleUntil(() -> tab1.getListAdapter() != limited);
        // 56 articles and 3 banners; the footer is gone because allLoaded is now set.
        assertEquals(56 + 3, tab1.getListAdapter().getCount());
    }

    @Test
    public void theSavedListIsReadAgainWhenItsTabComesBack() {
        TabsActivity tabs = launch();
        tabs.getTabHost().setCurrentTabByTag("tab5");
        ListActivity saved = (ListActivity) tabs.getLocalActivityManager().getActivity("tab5");
        assertEquals(0, saved.getListAdapter().getCount());

        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        Article article = db.getArticles(db.getInitialFeed().feedId, true).get(0);
        // Written straight into the saved feed, without going through the article view.
        db.insertArticle(Utils.savedFeedId, article.title, article.description, article.date, article.link,
                article.guid, article.media, 0);
        tabs.getTabHost().setCurrentTabByTag("tab1");
        // Leaving and coming back to tab5 runs its onResume, which rereads the saved feed, so the
        // same activity now lists the article.
        tabs.getTabHost().setCurrentTabByTag("tab5");

        assertEquals(article.title, ((Article) saved.getListAdapter().getItem(0)).title);
    }
}
