/*
 * Holds app-wide constants and small static helpers: server URLs built from one protocol and host,
 * list and fetch limits, sentinel feed IDs, network timeouts, preference and intent extra keys,
 * and shared date formats. The helper methods build intents that open the article list for the
 * saved feed or for the database's initial feed, copy streams, set the window title and open the
 * about screen. The private constructor keeps the class from being instantiated.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Utils {
	
	/* Static values */
	
	// Application
	public static final boolean LOG = false;
	
	// Network specific
	public static final String serverName = "www.newsportal.example";
	public static final String protocol = "https://";
	/**
	 * Each URL joins protocol and serverName with a fixed path and ends in an open query
	 * parameter, so a value is appended to it, for example articleUrl followed by an article id,
	 * or a feed URL followed by urlItemsLimit and a count.
	 */
	public static final String baseUrl = protocol + serverName + "/WebServices/MobileFeed.aspx?srvid=-1";
	public static final String articleUrl = protocol + serverName + "/WebServices/DefaultArthro.aspx?page=arthro&id=";
	public static final String getArticleUrl = protocol + serverName + "/WebServices/MobileFeed.aspx?itemid=";
	public static final String searchUrl = protocol + serverName + "/WebServices/MobileFeed.aspx?search=";
	public static final String urlItemsLimit = "&items=";
	public static final String charsetForXML = "utf-8";

	// Maximum number of articles per feed
	public static final int maxListItems = 50;
	// Maximum number of total articles
	public static final int maxListTotalItems = 250;
	// Default number of items to fetch from server
	public static final int itemsNumDefault = 10;
	
	// Feed IDs related values
	public static final long localFeedId = -1;
	/**
	 * Sentinel feed IDs, all negative and distinct from one another; savedActivity passes
	 * savedFeedId to open the saved list.
	 */
	public static final long searchFeedId = -2;
	public static final long savedFeedId = -3;
	
	// Timeout values
	public static final int timeoutNetworkConnect = 5000;
	/**
	 * Timeouts are in milliseconds, so an article read may wait up to 9 seconds after a connect
	 * allowed up to 5 seconds.
	 */
	public static final int timeoutNetworkReadCategories = 6000;
	public static final int timeoutNetworkReadArticles = 9000;
	public static final int timeoutNetworkReadMedia = 6000;
	
	// Feed refresh policy (milliseconds)
	public static final long minRefreshTime = 5 * 60 * 1000;
	
	// Preferences keys
    public static final String prefsFileName = "RealnewsPrefsFile";
    public static final String prefsVersion = "version";
    public static final String prefsArticleTextSize = "textSize";
    public static final String prefsItemsNum = "itemsNum";
    public static final String prefsFrontPageUrl = "frontPageUrl";
    
    public static final int articleTextSizeDefault = 2;
    /**
     * Not final, unlike the values around it, so it holds whatever was last assigned at runtime
     * and is false until then.
     */
    public static boolean showAds;
	
	// Inter-activity data keys
    public static final String bundleFeedId = "feed_id";
	public static final String bundleFeedTitle = "feed_title";
	public static final String bundleLink = "link";
	public static final String bundleGuid = "guid";
	public static final String bundleDate = "date";
	public static final String bundleTitle = "title";
	public static final String bundleCallingClass = "calling_class";
	public static final String bundleDescription = "description";
	public static final String bundleArticleId = "article_id";
	public static final String bundleForceLoad = "force_load";
	public static final String bundleUrl = "url";
	public static final String bundleMoreAvailable = "more_available";
	
	// Default selections
	public static final List<String> defaultFrontPageSelections = new ArrayList<String>(Arrays.asList(protocol + serverName + "/WebServices/MobileFeed.aspx?srvid=0"));
	
	public static final boolean insideTabs = false;
		
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		// Copies in 1024-byte chunks until read returns -1; neither stream is closed or flushed
		// here, so the caller owns both.
		final int buffer_size=1024;
		byte[] bytes=new byte[buffer_size];
		while (true) {
			int count=is.read(bytes, 0, buffer_size);
			if (count==-1) break;
			os.write(bytes, 0, count);
		}
	}
	
	/**
	 * Builds but does not start the intent; the caller passes it to startActivity, and force_load
	 * false is sent with it.
	 */
	public static Intent savedActivity(Activity thisActivity){
		Intent intent = new Intent(thisActivity, ArticlesListActivity.class);
	    intent.putExtra(Utils.bundleFeedId, Utils.savedFeedId);	
	    intent.putExtra(Utils.bundleTitle, thisActivity.getString(R.string.tab5));
	    intent.putExtra(Utils.bundleForceLoad, false);
	    return intent;
		
	}
	
	public static Intent initialListActivity(Activity thisActivity) {
		Feed feed = GlobalApp.getNewsFeedDb().getInitialFeed();
		// Null when the database has no initial feed, so callers must check before starting the
		// intent.
		if (feed == null) return null;
        Intent intent = new Intent(thisActivity, ArticlesListActivity.class);
	    intent.putExtra(Utils.bundleFeedId, feed.feedId); 
	    intent.putExtra(Utils.bundleTitle, feed.title);
	    intent.putExtra(Utils.bundleUrl, feed.url.toString());
	    intent.putExtra(Utils.bundleForceLoad, false);
	    // Unlike savedActivity, this intent also says more articles may be available for the feed.
	    intent.putExtra(Utils.bundleMoreAvailable, true);
	  
	    return intent;		
	}
	
	public static void setWindowTitle(android.widget.TextView windowTitle, Context context) {
		SpannableString s = new SpannableString(context.getString(R.string.app_name));
		windowTitle.setText(s);
	}
	
	public static void aboutDialog(Context context) {
		Intent intent = new Intent(context, AboutActivity.class);
		context.startActivity(intent);
	}

	/**
	 * Bundle holding only the given class name under the screen_class key.
	 */
	public static Bundle getBundleForFirebaseDefaultEvent(String className){
		Bundle bundle = new Bundle();
		bundle.putString("screen_class", className);
		return bundle;
	}
	
	public static Activity topActivity(Activity context) {
			return context;
	}	
	
	public static void myProxy(Activity context) {
	}
	
	// Private constructor prevents instantiation
	private Utils() {
	}
	
	public static final Locale dbLocale = new Locale("el", "GR");
	public static final Locale dateLocale = new Locale("en", "US");
	/**
	 * Long, short and title formatters follow the device locale, while the retrieved and save
	 * formatters are fixed to en-US so day and month names do not change with the device language.
	 */
	public static final SimpleDateFormat SimpleDateLongFormat = new SimpleDateFormat("EEE dd MMMM yyyy HH:mm", Locale.getDefault());
	public static final SimpleDateFormat SimpleDateShortFormat = new SimpleDateFormat("d/M/yy HH:mm", Locale.getDefault());
	public static final SimpleDateFormat SimpleDateRetrievedFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Utils.dateLocale);
	public static final SimpleDateFormat SimpleDateSaveFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Utils.dateLocale);
	public static final SimpleDateFormat SimpleDateTitleFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

	/**
	 * Pattern strings identical to the formatters above, for code that builds its own formatter.
	 */
	public static final String DateLongFormat = "EEE dd MMMM yyyy HH:mm";
	public static final String DateShortFormat = "d/M/yy HH:mm";
	public static final String DateRetrievedFormat = "EEE, dd MMM yyyy HH:mm:ss Z";
	public static final String DateSaveFormat = "yyyy-MM-dd HH:mm:ss";
	public static final String DateTitleFormat = "dd MMMM yyyy";
	
}
