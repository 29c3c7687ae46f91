/*
 * Exercises ArticleViewActivity as the lists reach it: swipe paging, saving and deleting, link
 * handling, text size, sharing, and the forced load a notification uses. Articles are opened by
 * clicking a list row and building the activity the app starts. The WebView's last loaded URL is
 * then compared with the link of the row expected. Menu items are fired by id through the options
 * panel, and swipes are synthesized touch events dispatched to the activity.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ArticleViewTest extends AppTestBase {
    private TabsActivity tabs;

    private ListView list(String tab) {
        // Selecting the tab first makes its activity current before its ListView is read.
        tabs.getTabHost().setCurrentTabByTag(tab);
        return ((ArticlesListActivity) tabs.getLocalActivityManager().getActivity(tab)).getListView();
    }

    /** Opens the article at that row of the list. */
    private static ArticleViewActivity open(ListView lv, int position) {
        // A null view is enough for the click, and the position doubles as the id.
        lv.performItemClick(null, position, position);
        return open(ArticleViewActivity.class);
    }

    private ArticleViewActivity openInTab1(int position) {
        tabs = launch();
        return open(list("tab1"), position);
    }

    private static String url(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static String link(ListView lv, int position) {
        return ((Article) lv.getAdapter().getItem(position)).link;
    }

    private static void menu(Activity a, int id) {
        // performPanelIdentifierAction returns false when no item has that id, so a missing menu
        // item fails here.
        assertTrue(a.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0));
    }

    private static void swipe(Activity a, float from, float to) {
        // Positions are in dp times density, so the gesture keeps its size on any screen. There
        // are six events 10 ms apart at y=100dp: DOWN at i=0, MOVE at 1 to 4 and UP at 5. Going
        // from 300 to 50 gives x values of 300, 250, 200, 150, 100 and 50 dp.
        float d = a.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 5; i++)
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, (from + (to - from) * i / 5) * d, 100 * d, 0));
    }

    /** The next started intent with that action, others passed over. */
    private static Intent started(String action) {
        Intent[] next = new Intent[1];
        // The assignment inside the condition consumes one intent per poll, and a null result just
        // keeps polling.
        idleUntil(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null && action.equals(next[0].getAction()));
        return next[0];
    }

    @Test
    public void aSwipeMovesThroughTheListAndItsEndIsToasted() {
        ArticleViewActivity article = openInTab1(52); // the last article
        ListView lv = list("tab1");
        // A right-to-left swipe asks for the next article; from the last one there is none, so
        // only the toast appears.
        swipe(article, 300, 50);
        assertEquals(article.getString(R.string.no_older), ShadowToast.getTextOfLatestToast());
        // The opposite swipe moves back one row, to position 51.
        swipe(article, 50, 300);
        assertEquals(link(lv, 51), url(article));
    }

    @Test
    public void aSavedArticleIsListedNewestFirstAndDeletingShowsTheNext() {
        tabs = launch();
        ListView lv = list("tab1");
        // Menu item 3 saves the shown article. Rows 0 and then 1 are saved, and the one saved last
        // heads the saved list.
        menu(open(lv, 0), 3);
        menu(open(lv, 1), 3);
        ListView saved = list("tab5");
        assertEquals(link(lv, 1), link(saved, 0));
        assertEquals(link(lv, 0), link(saved, 1));

        ArticleViewActivity article = open(saved, 0);
        // Item 4 deletes the shown saved article. The view then loads the remaining one, row 0's
        // link, and the database keeps a single saved row.
        menu(article, 4);
        assertEquals(link(lv, 0), url(article));
        assertEquals(1, GlobalApp.getNewsFeedDb().getArticles(Utils.savedFeedId, false).size());
    }

    @Test
    public void theImageLinkOpensTheGalleryAndOtherLinksTheBrowser() {
        ArticleViewActivity article = openInTab1(0);
        WebView wv = article.findViewById(R.id.webview);
        // The client is called directly with the app's image scheme, as a tap in the page would
        // call it. It should start the gallery with this article's id.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "realnews://image");
        assertEquals(((Article) list("tab1").getAdapter().getItem(0)).articleId,
                nextStarted(GalleryImageActivity.class).getLongExtra("article_id", 0));
        // Any other URL should leave as an ACTION_VIEW intent carrying it.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.example.com/");
        assertEquals("http://www.example.com/", started(Intent.ACTION_VIEW).getDataString());
    }

    @Test
    public void aLinkThatNoAppOpensKeepsTheArticle() {
        ArticleViewActivity article = openInTab1(0);
        // checkActivities makes an unresolvable start throw, as on a device; the client must still
        // report the URL handled, and the article must stay open.
        shadowOf(app()).checkActivities(true);
        WebView wv = article.findViewById(R.id.webview);
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "nothing://opens"));
        assertFalse(article.isFinishing());
    }

    @Test
    public void theChosenTextSizeIsStoredAndApplied() {
        menu(openInTab1(0), 1);
        // Item 0 of the size dialog is stored as textSize 0; the 2 passed to getInt is only the
        // default when nothing is stored. A newly opened article then shows LARGEST.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, app().getSharedPreferences(Utils.prefsFileName, 0).getInt("textSize", 2));
        WebView wv = open(list("tab1"), 1).findViewById(R.id.webview);
        assertEquals(WebSettings.TextSize.LARGEST, wv.getSettings().getTextSize());
    }

    @Test
    public void shareSendsTheTitleToTheChosenApp() throws Exception {
        ComponentName sender = new ComponentName("com.example.send", "com.example.send.Send");
        // Registers exactly one app that accepts text/plain ACTION_SEND, so the chooser lists a
        // single row.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(sender);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(sender, new IntentFilter(Intent.ACTION_SEND, "text/plain"));
        ArticleViewActivity article = openInTab1(0);
        menu(article, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView apps = dialog.findViewById(android.R.id.list);
        assertEquals(1, apps.getAdapter().getCount());
        // Choosing that row should start ACTION_SEND aimed at the component, with the article
        // title inside EXTRA_TEXT.
        apps.performItemClick(null, 0, 0);

        Intent sent = started(Intent.ACTION_SEND);
        assertEquals(sender, sent.getComponent());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(((Article) list("tab1").getAdapter().getItem(0)).title));
    }

    /** Opens an article as a notification does: by its guid in the notifications' feed, forcing a load. */
    private static ArticleViewActivity forced(long guid) {
        return Robolectric.buildActivity(ArticleViewActivity.class, new Intent(app(), ArticleViewActivity.class)
                .putExtra("feed_title", "Επικαιρότητα").putExtra("force_load", true).putExtra("guid", guid)).setup().get();
    }

    @Test
    public void aForcedLoadFetchesTheFeedThenTheSingleItem() {
        tabs = launch();
        ArticleViewActivity only = forced(1045); // not in the feed, only on the portal
        // The wait ends when the WebView loads a URL ending in id=1045; String.valueOf keeps a
        // not-yet-loaded null from throwing.
        idleUntil(() -> String.valueOf(url(only)).endsWith("id=1045"));
        // Guid 999 is on neither, so the not-found toast is awaited.
        ArticleViewActivity a = forced(999);
        idleUntil(() -> a.getString(R.string.article_not_found).equals(ShadowToast.getTextOfLatestToast()));

        ArticleViewActivity article = open(list("tab1"), 0); // from a list it moves by index again
        swipe(article, 300, 50);
        // Row 0 swiped left lands on row 1's link.
        assertEquals(link(list("tab1"), 1), url(article));

        // With the server stopped and no active network, a forced open should show the
        // network-not-found dialog instead of a toast.
        portal.stop();
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        forced(999);
        idleUntil(() -> a.getString(R.string.network_not_found).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
