/*
 * Opens an article screen when the user taps a push notification from the OneSignal library.
 * getInstance lazily creates one shared instance. notificationOpened reads the article guid from
 * the payload, then looks up the notifications feed and the article in the local news database on
 * a background thread. openArticle then builds the viewer intent, passing the stored article's
 * fields when the article is found, or asking the viewer to load it by guid when it is not.
 */
package gr.welrelin.imh;

import android.content.Context;
import android.content.Intent;

import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHandler implements OneSignal.OSNotificationOpenedHandler,
        OneSignal.OSRemoteNotificationReceivedHandler {
    /**
     * Holds the lazily created instance that getInstance returns on every later call.
     */
    private static NotificationHandler notificationHandler = null;
    private NewsFeedDB db = GlobalApp.getNewsFeedDb();
    private Context appContext = GlobalApp.getAppContext();
    private NetworkXMLHandler rh = new NetworkXMLHandler();

    private NotificationHandler() {
    }

    public static NotificationHandler getInstance() {
        if (notificationHandler == null) {
            notificationHandler = new NotificationHandler();
        }
        return notificationHandler;
    }

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
    }


    @Override
    public void notificationOpened(OSNotificationOpenedResult result) {
        // The "info" field of the additional data holds the article guid. If it can't be read as a
        // long, the JSONException is caught and nothing opens; nor does it without additional data.
        JSONObject data = result.getNotification().getAdditionalData();
        if (data == null)
            return;
        try {
            final Long guid = data.getLong("info");
            // The database lookups run on this worker thread, and the activity is started from it
            // as well, through the application context.
            new Thread() {
                public void run() {
                    Feed feed = db.getFeedFromTitle(appContext.getString(R.string.srv_notifications));
                    Article article = db.getArticle(feed.feedId, guid);
                    openArticle(feed, article, guid);
                }
            }.start();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void openArticle(Feed feed, Article article, Long articleGuid) {
        Intent intent = new Intent(appContext, ArticleViewActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an application
        // context, not from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra("feed_id", feed.feedId);
        intent.putExtra("calling_class", ArticleViewActivity.class);
        intent.putExtra("feed_title", feed.title);
        if (article != null) {
            intent.putExtra("title", article.title);
            intent.putExtra("description", article.description);
            intent.putExtra("date", Utils.SimpleDateLongFormat.format(article.date));
            intent.putExtra("article_id", article.articleId);
        } else {
            intent.putExtra("force_load", true);
            intent.putExtra("guid", articleGuid);
        }
        appContext.startActivity(intent);
    }


}
