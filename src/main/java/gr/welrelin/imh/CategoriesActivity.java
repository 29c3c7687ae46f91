/*
 * Shows a list built from the feeds stored in the database, followed by three fixed entries that
 * each open a web address, with every row drawn by CategoriesAdapter. Tapping a link entry opens
 * its address in an outside viewer, while tapping a feed starts ArticlesListActivity with that
 * feed's id, title and URL. fillData rebuilds the list from the database, both at creation and
 * after the background refresh started from the Refresh menu item. The activity runs inside a tab
 * host, selects tab "tab3" on creation and logs a screen view on every resume.
 */
package gr.welrelin.imh;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import gr.welrelin.imh.Analytics.Events.AnalyticsManager;
import gr.welrelin.imh.Analytics.Events.SetScreenNameEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Categories of feeds
 */
public class CategoriesActivity extends ListActivity {
	
	/** Menu attribute */
	private Menu menuTmp = null;
	
	/** "tabed" activity */
	private ListActivity activity;
	
	/** List of feeds specified by user */
	private List<Feed> feeds;
	
	/** Db that stores feeds info */
	private NewsFeedDB droidDB;
	
	/** Application's global properties */
	private GlobalApp global;

	/** On activity creation */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.categories_list);
	    
	    // The application object is kept so onResume can call trackEvent on it.
	    global = ((GlobalApp) getApplicationContext());
	    
	    droidDB = GlobalApp.getNewsFeedDb();
	    
	    // This reference is used by Utils.topActivity and for the calling class name sent to
	    // ArticlesListActivity.
	    activity = this;
	    
	    // fillData reads from droidDB, so it must run after droidDB has been set.
	    fillData();
	    
	    // The parent must be a TabsActivity, or the cast throws ClassCastException.
	    final TabHost tabHost = ((TabsActivity) this.getParent()).getTabHost();
	    
	    tabHost.setCurrentTabByTag("tab3");
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Utils.getBundleForFirebaseDefaultEvent(getString(R.string.tab3)));
		AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.tab3)));
		global.trackEvent("Categories", "", "");
	}
	   
	/** On click event implementation */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
			
		// The position indexes feeds directly because the adapter was built on this same list, so
		// database feeds come first and the three link entries come last.
		Feed selFeed = feeds.get(position);
		
		// Link entries carry only urlAsString and no url, so they must stay out of the other
		// branch, which calls selFeed.url.toString().
		if (selFeed.isLink) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selFeed.urlAsString)));
        } else {
            FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Utils.getBundleForFirebaseDefaultEvent(selFeed.title));
            AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(selFeed.title));

            Intent i = new Intent(this, ArticlesListActivity.class);

            i.putExtra("feed_id", selFeed.feedId);
            i.putExtra("title", selFeed.title);
            i.putExtra("url", selFeed.url.toString());

            i.putExtra("force_load", false);
            // getLocalClassName gives the name relative to the package, for example
            // "CategoriesActivity" here.
            i.putExtra("calling_class", activity.getLocalClassName());

            startActivity(i);
        }
	}
	
	/**
	 * The feed download runs on a worker thread so the UI thread is not blocked. The Handler is
	 * created here on the calling UI thread, so handleMessage, and with it fillData, runs back on
	 * that thread once the worker sends its message.
	 */
	private void load() {
		
		final String refresh_progress_msg = getString(R.string.refresh_progress_msg);
		final ProgressDialog dialog = ProgressDialog.show(Utils.topActivity(activity), null, refresh_progress_msg);
		
		// UI Refreshing handler
		final Handler refreshHandler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                fillData();
            }
        };
        
        // Refresh in background
        final Thread t = new Thread() {           	
        public void run() {   	
            // Load feed from given url
        	final NetworkXMLHandler netXML = new NetworkXMLHandler();
        	
        	try {
				netXML.createFeed(getApplicationContext(), new URL ("https://www.newsportal.example/WebServices/MobileFeed.aspx?srvid=-1"));
			
			} catch (MalformedURLException e) { }

        	// dismiss progress dialog
        	dialog.dismiss();
 			
        	// refresh UI
			refreshHandler.sendEmptyMessage(0);
		 }
		 };
		
		// run background thread
		t.start();
	}

	/**
	 * Each call replaces feeds with a fresh database result and then appends the three link
	 * entries, so the list returned by getFeeds must accept add.
	 */
	private void fillData()
	{		
		//get feeds
		feeds = droidDB.getFeeds(true);

		// Link entries get a logo and an address but no title, so the adapter shows the image
		// instead of text.
		Feed digitalEdition = new Feed();
		digitalEdition.logo = ContextCompat.getDrawable(this, R.drawable.img_digital_edition_logo);
		digitalEdition.urlAsString = getResources().getString(R.string.url_inbusinessnews_digital_edition);
		digitalEdition.isLink = true;
		feeds.add(digitalEdition);

		Feed digitalEditionGold = new Feed();
		digitalEditionGold.logo = ContextCompat.getDrawable(this, R.drawable.img_gold_digital_edition);
		digitalEditionGold.urlAsString = getResources().getString(R.string.url_inbusinessnews_gold_edition);
		digitalEditionGold.isLink = true;
		feeds.add(digitalEditionGold);

		Feed inbNews = new Feed();
		inbNews.logo = ContextCompat.getDrawable(this, R.drawable.img_inbnews);
		inbNews.urlAsString = getResources().getString(R.string.url_inbusinessnews);
		inbNews.isLink = true;
		feeds.add(inbNews);

		// The adapter holds this same list object, which keeps its positions in step with
		// onListItemClick.
		setListAdapter(new CategoriesAdapter(this,feeds));
	}
	
	/** Open the options panel on the menu key */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed here to open this window's options panel; every other key goes
		// on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			this.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** Create menu options */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		// save menu for later
		menuTmp = menu;

		// create menu items
		menu.add(Menu.NONE, 1, 1, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		// Item ids 1 and 2 are the values that onMenuItemSelected switches on.
		menu.add(Menu.NONE, 2, 2, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		
		return true;
	}
	
	/** On selecting a menu item */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// get super menu
		super.onMenuItemSelected(featureId, item);
		
		switch(item.getItemId()){
		case 1:
			// Refresh menu item
			load();
			break;
		case 2:
			// About menu item
			Utils.aboutDialog(Utils.topActivity(activity));
			break;
		}
		
		// Returns true for every item, and the result of the superclass call is ignored.
		return true;
	}
}
