/*
 * Tests opening a OneSignal notification whose JSON holds an article guid under "info". The app
 * must start ArticleViewActivity. The first time, the intent carries force_load and the guid, so
 * the article is fetched from the portal. Once the article is stored, the intent carries its id
 * and title instead. shownUrl builds that activity from the captured intent and waits for its
 * WebView to load a URL.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTest extends AppTestBase {

    private static Intent openNotification(long guid) throws Exception {
        OneSignal.openNotification(new OSNotificationOpenedResult(new OSNotification(new JSONObject().put("info", guid))));
        return nextStarted(ArticleViewActivity.class);
    }

    private static String shownUrl(Intent intent) {
        WebView web = Robolectric.buildActivity(ArticleViewActivity.class, intent).setup().get().findViewById(R.id.webview);
        // The WebView loads asynchronously, so the last URL is polled until it is set.
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void aNotificationWithoutDataOpensNothing() {
        launch();
        // Nothing is asserted: the test passes if opening a notification with null data throws
        // nothing.
        OneSignal.openNotification(new OSNotificationOpenedResult(new OSNotification(null)));
    }

    @Test
    public void anOpenedNotificationShowsItsArticleLoadedFromThePortalThenStored() throws Exception {
        launch();
        // Article 1055 is not stored yet, so the intent asks the viewer to load it by guid.
        Intent forced = openNotification(1055);
        assertTrue(forced.getBooleanExtra("force_load", false));
        assertEquals(1055L, forced.getLongExtra("guid", 0));
        assertEquals("Επικαιρότητα", forced.getStringExtra("feed_title"));
        String link = "https://www.newsportal.example/WebServices/DefaultArthro.aspx?page=arthro&id=1055";
        assertEquals(link, shownUrl(forced));

        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        // Showing the article stored it under its Επικαιρότητα feed.
        Article stored = db.getArticle(db.getFeedFromTitle("Επικαιρότητα").feedId, 1055L);
        // Opened again, the stored article is passed by id, without force_load, and shows the same
        // link.
        Intent intent = openNotification(1055);
        assertFalse(intent.getBooleanExtra("force_load", false));
        assertEquals(stored.articleId, intent.getLongExtra("article_id", 0));
        assertEquals(stored.title, intent.getStringExtra("title"));
        assertEquals(link, shownUrl(intent));
    }
}
