/*
 * Robolectric tests of the front page, the activity in tab2 of the tabs screen. Each test reads
 * the page's list adapter as an ordered map of section title to article count. It checks that map
 * after choosing categories, moving the articles-per-feed slider, clicking rows or refreshing.
 * Menu item ids 1, 2 and 3 open the category dialog, the slider dialog and a refresh. The touch
 * helpers send raw MotionEvents to a dialog's rows and advance the main looper's clock, so taps,
 * long presses and drags run through the list's own touch handling and timers.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

public class FrontPageTest extends AppTestBase {

    /** The front page as {section title=number of articles, ...}. */
    private static String sections(ListActivity page) {
        // LinkedHashMap keeps sections in adapter order, so comparing the toString output also
        // checks their order.
        Map<String, Integer> m = new LinkedHashMap<>();
        ListAdapter a = page.getListAdapter();
        String section = null;
        // A missing adapter gives "{}".
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // A String item is a header that opens a new section at 0. Each other non-null item
            // adds 1 to the latest section, and null items are not counted. For example, items
            // "A", x, x, "B", y give {A=2, B=1}.
            if (o instanceof String)
                m.put(section = (String) o, 0);
            else if (o != null)
                m.merge(section, 1, Integer::sum);
        }
        return m.toString();
    }

    private static String loaded(ListActivity page) {
        // Polls until the map is neither "{}" nor holds a count of exactly 0. So "{ΡΟΗ
        // ΕΙΔΗΣΕΩΝ=0}" keeps waiting while "{ΡΟΗ ΕΙΔΗΣΕΩΝ=10}" ends the wait.
        idleUntil(() -> !sections(page).matches("\\{}|.*=0\\b.*"));
        return sections(page);
    }

    private static FrontPageActivity frontPage(TabsActivity tabs) {
        // The tab is switched first, so the TabHost has started the tab's activity before it is
        // fetched by its tag.
        tabs.getTabHost().setCurrentTabByTag("tab2");
        return (FrontPageActivity) tabs.getLocalActivityManager().getActivity("tab2");
    }

    private static void touch(ListView list, int action, int row, long thenIdle) {
        // row indexes the list's visible children, not adapter positions.
        View r = list.getChildAt(row);
        long t = SystemClock.uptimeMillis();
        // Both event times are now. The touch lands 10 px in from the row's left edge, at its
        // vertical middle.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, r.getLeft() + 10, r.getTop() + r.getHeight() / 2f, 0));
        // Advancing the looper clock lets delayed callbacks, such as tap and long-press detection,
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenIdle));
    }

    private static void tap(ListView list, int row) {
        // No idle between down and up keeps the touch under the long-press timeout. The 500 ms
        // after the up lets the click run.
        touch(list, MotionEvent.ACTION_DOWN, row, 0);
        touch(list, MotionEvent.ACTION_UP, row, 500);
    }

    @Test
    public void chosenFeedsShowInTheOrderTheyWereDraggedTo() {
        FrontPageActivity page = frontPage(launch());
        assertEquals("{ΡΟΗ ΕΙΔΗΣΕΩΝ=10}", loaded(page));
        shadowOf(page).clickMenuItem(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Lets pending work on the main looper run before the dialog's rows are touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ListView list = dialog.findViewById(android.R.id.list);
        // ΡΟΗ ΕΙΔΗΣΕΩΝ (checked), Επικαιρότητα, Οικονομία, Αθλητικά, Πολιτισμός
        tap(list, 2);
        tap(list, 3);
        // Holding row 3 past the long-press timeout, plus a 200 ms margin, starts a drag. Moving
        // to row 2 and releasing puts Αθλητικά above Οικονομία.
        touch(list, MotionEvent.ACTION_DOWN, 3, ViewConfiguration.getLongPressTimeout() + 200);
        touch(list, MotionEvent.ACTION_MOVE, 2, 0);
        touch(list, MotionEvent.ACTION_UP, 2, 500);
        tap(list, 0); // after the drag a tap still unchecks ΡΟΗ ΕΙΔΗΣΕΩΝ
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // ΡΟΗ ΕΙΔΗΣΕΩΝ is gone, and the two feeds appear in the dragged order.
        assertEquals("{Αθλητικά=9, Οικονομία=10}", loaded(page));
    }

    @Test
    public void theFirstStartDownloadsTheCategories() {
        TabsActivity tabs = launch();
        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        // With no feeds stored, the page must fetch the categories again. Five come back, the same
        // five the dialog lists.
        for (Feed feed : db.getFeeds(false))
            db.deleteFeed(feed.feedId);

        assertEquals("{ΡΟΗ ΕΙΔΗΣΕΩΝ=10}", loaded(frontPage(tabs)));
        assertEquals(5, db.getFeeds(false).size());
    }

    @Test
    public void theSliderSetsTheArticlesPerFeed() {
        FrontPageActivity page = frontPage(launch());
        loaded(page);
        shadowOf(page).clickMenuItem(2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar slider = dialog.findViewById(R.id.slider);
        slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)); // 10 -> 11
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> true);

        assertEquals(11, app().getSharedPreferences("RealnewsPrefsFile", 0).getInt("itemsNum", 0));
        assertEquals("{ΡΟΗ ΕΙΔΗΣΕΩΝ=11}", sections(page));
    }

    @Test
    public void aHeaderOpensItsFeedAndARowItsArticle() {
        TabsActivity tabs = launch();
        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        // Marks Οικονομία for the front page before the page exists, so its first load already
        // shows two sections.
        db.updateFeedFrontPage(db.getFeedFromTitle("Οικονομία").feedId, 1);
        FrontPageActivity page = frontPage(tabs);
        assertEquals("{ΡΟΗ ΕΙΔΗΣΕΩΝ=10, Οικονομία=10}", loaded(page));
        ListView lv = page.getListView();
        lv.performItemClick(null, 13, 13); // ΡΟΗ ΕΙΔΗΣΕΩΝ's header, 10 articles and 2 banners come first
        assertEquals("Οικονομία", nextStarted(ArticlesListActivity.class).getStringExtra("title"));

        // Position 14 is Οικονομία's first article. The intent carries its title and its feed's
        // title.
        lv.performItemClick(null, 14, 14);
        Intent article = nextStarted(ArticleViewActivity.class);
        assertEquals(((Article) lv.getItemAtPosition(14)).title, article.getStringExtra("title"));
        assertEquals("Οικονομία", article.getStringExtra("feed_title"));
    }

    @Test
    public void withinFiveMinutesOnlyTheMenuRefreshes() {
        TabsActivity tabs = launch();
        FrontPageActivity page = frontPage(tabs);
        loaded(page);
        // The latest dialog after the first load is taken as that load's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        tabs.getTabHost().setCurrentTabByTag("tab1");
        // Returning to tab2 at once must show no new dialog.
        frontPage(tabs);
        assertSame(progress, ShadowDialog.getLatestDialog());

        ListAdapter shown = page.getListAdapter();
        // Menu id 3 still refreshes: the page ends up with a new adapter.
        shadowOf(page).clickMenuItem(3);
        idleUntil(() -> page.getListAdapter() != shown);
    }
}
