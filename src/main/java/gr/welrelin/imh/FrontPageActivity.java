/*
 * Shows the front page tab: a list with one section per feed chosen for the front page, each
 * holding up to itemsNumber of that feed's stored articles. onResume reads the feeds from
 * NewsFeedDB. On first run downloadCategories fetches the feed list; otherwise checkData uses the
 * first selected feed's update time to decide whether load must re-download articles on a worker
 * thread. Both paths end in fillData on the main thread through a Handler, which rebuilds a
 * FrontPageListAdapter. Menu dialogs change which feeds are selected, their order or the items per
 * section, then rebuild the list, and loadAdBanner sizes the web banner from the first selected
 * feed's adsUrl.
 */
package gr.welrelin.imh;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gr.welrelin.imh.Analytics.Events.AnalyticsManager;
import gr.welrelin.imh.Analytics.Events.SetScreenNameEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FrontPageActivity extends ListActivity {
	/**
	 * Shared database from GlobalApp; every read of feeds and articles and every front page update
	 * goes through it.
	 */
	private NewsFeedDB droidDB;

	/**
	 * Articles shown per section, read from the preference key itemsNum; the slider changes it and
	 * only its Done button persists it.
	 */
	private int itemsNumber = 0;

	/* Categories & articles are read from database */
	private List<Article> articles;
	/**
	 * All feeds from getFeeds(true); the category dialog edits clones of them and replaces this
	 * list with the edited copy on Done.
	 */
	private List<Feed> feeds;

	/**
	 * Feeds marked for the front page, in stored order; checkData, load and fillData each reread
	 * it from the database before use.
	 */
	private List<Feed> selectedFeeds;

	// To check if we need to download new articles
	private Date previousRefresh;

	private ListActivity activity;

	/**
	 * Count label of the slider dialog, cleared on Done; the seek listener checks it for null
	 * before writing.
	 */
	private TextView textItemsNumber = null;

	/**
	 * Draggable list inside the category dialog; its click listener toggles check marks through
	 * this field.
	 */
	private TouchListView lv = null;

	private Menu menuTmp = null;

	private GlobalApp global;

	/**
	 * Publisher banner, kept hidden until its listener reports a loaded ad.
	 */
	private PublisherAdView mAdView;
	private PublisherAdView mAdView2;
	/**
	 * Only looked up when Utils.showAds is true; loadAdBanner returns early otherwise, so it never
	 * touches this field while it is unset.
	 */
	private WebView wv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global = (GlobalApp)this.getApplicationContext();
		droidDB = GlobalApp.getNewsFeedDb();

		setContentView(R.layout.articles_list);
		activity = this;

		this.findViewById(R.id.list_title).setVisibility(View.GONE);

		SharedPreferences settings = getSharedPreferences("RealnewsPrefsFile", MODE_PRIVATE);
		itemsNumber = settings.getInt("itemsNum", Utils.itemsNumDefault);

		// The web banner is only set up when ads are on; links tapped in it open outside, and a
		// load error hides it.
		if(Utils.showAds) {
			wv = (WebView) findViewById(R.id.webview);
			wv.setVisibility(View.VISIBLE);
			wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.setWebViewClient(new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Hands the link to whichever app handles ACTION_VIEW and returns true, so the
					// banner itself never navigates.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					startActivity(i);
					return true;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
											String description, String failingUrl) {
					wv.setVisibility(View.GONE);
				}
			});
		}

		// Starts hidden and becomes visible only in onAdLoaded, so a failed load leaves no empty
		// space.
		mAdView = (PublisherAdView) findViewById(R.id.ad_view);
		mAdView.setVisibility(View.GONE);
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		mAdView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				mAdView.setVisibility(View.GONE);
			}
		});

		((TabsActivity)getParent()).getTabHost().setCurrentTabByTag("tab2");
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation needs a new layout because the banner is hidden in landscape and its size
		// depends on the display width.
		loadAdBanner();
	}

	private void loadAdBanner() {
		if(!Utils.showAds) {
			return;
		}

		// Landscape always hides the banner; in portrait it shows only when the first selected
		// feed has a non-empty adsUrl.
		if (getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE){ // hide banner add on landscape mode (small screen space)
			wv.setVisibility(View.GONE);
		}else if((selectedFeeds != null) && !(selectedFeeds.isEmpty())) {
			String adsUrl = selectedFeeds.get(0).adsUrl;
			if((adsUrl == null) || (adsUrl.length() == 0)) {
				wv.setVisibility(View.GONE);
			} else {
				wv.setVisibility(View.VISIBLE);
				// ads
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics outMetrics = new DisplayMetrics();
				display.getMetrics(outMetrics);

				float density = outMetrics.density;
				// Keeps a 320 by 50 ratio capped to the display width: density 2 on a 720 pixel
				// display gives 640 by 100, on a 480 pixel display 480 by 75.
				int adBannerWidth = Math.min((int) (320 * density), display.getWidth());
				int adBannerHeight = adBannerWidth * 50 / 320;
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(adBannerWidth, adBannerHeight);
				lp.gravity = Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL;
				wv.setLayoutParams(lp);
				wv.requestLayout();
				wv.invalidate();
				wv.setVerticalScrollBarEnabled(false);
				wv.setHorizontalScrollBarEnabled(false);
				wv.setVisibility(View.VISIBLE);
				wv.loadUrl(adsUrl);
			}
		} else {
			wv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Firebase analytics
		FirebaseAnalytics.getInstance(FrontPageActivity.this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.tab2)));
		// Custom analytics
		AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.tab2)));

		// An empty feed table means the feed list was never downloaded, so downloadCategories must
		// fill it before any articles can be fetched.
		feeds = droidDB.getFeeds(true);
		if (feeds.isEmpty()) {
			// only the first time
			downloadCategories();
		} else {
			checkData(false);
		}

		((GlobalApp)getApplicationContext()).trackEvent("News", "", "");
	}

	/**
	 * Shows stored articles with fillData when nothing was shown yet or forceRefresh is set, and
	 * starts a network load when the last update is older than Utils.minRefreshTime milliseconds
	 * or the app came back from background.
	 */
	private void checkData(boolean forceRefresh) {
		// decide if a fetch from the web is needed
		selectedFeeds = droidDB.getFeedsFrontPage();
		if (!selectedFeeds.isEmpty()) {
			try {
				// The first selected feed's updated string stands for the last refresh; an
				// unparsable value becomes the epoch, so the refresh check below passes.
				previousRefresh = Utils.SimpleDateSaveFormat.parse(selectedFeeds.get(0).updated);
			} catch (ParseException e) {
				previousRefresh = new Date(0);
			}
		}
		// With no selected feeds and no earlier refresh, a time one millisecond after the epoch
		// also forces a load.
		if (previousRefresh == null)
			previousRefresh = new Date(1);
		// articles stays null until fillData has run once, so stored articles are shown before any
		// download finishes.
		if (articles == null || forceRefresh) {
			fillData();
		}

		// check for refresh
		if ((new Date().getTime() - previousRefresh.getTime()) > Utils.minRefreshTime || global.cameFromBackground) {
			load();
			// Cleared so that later returns to this tab depend on the time check alone.
			global.cameFromBackground = false;
		}
		loadAdBanner();
	}

	/*
	 * download categories (only once)
	 */
	private void downloadCategories() {
		// Created on the calling main thread, so handleMessage runs there; it rereads the feeds
		// the download stored, then fetches their articles.
		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				feeds = droidDB.getFeeds(true);
				load();
			}
		};

		(new Thread() {
			@Override
			public void run() {
				NetworkXMLHandler networkXMLHandler = new NetworkXMLHandler();
				try {
					// Stores the feed list from the service; a malformed URL is ignored and the
					// handler is still signalled, so it reloads whatever the database holds.
					networkXMLHandler.createFeed(
							getApplicationContext(),
							new URL("https://www.newsportal.example/WebServices/MobileFeed.aspx?srvid=-1"));
				} catch (MalformedURLException e) {			
				}
				h.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Downloads fresh articles for every front page feed on a worker thread behind a progress
	 * dialog, then on the main thread records the refresh time and rebuilds the list; the Refresh
	 * menu item calls it directly and skips the time check.
	 */
	private void load() {

		selectedFeeds = droidDB.getFeedsFrontPage();

		String text = getString(R.string.refresh_progress_msg);

		final ProgressDialog dialog = ProgressDialog.show(Utils.topActivity(activity), null, text);

		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {	
				previousRefresh = new Date();
				fillData();
			}
		};
		(new Thread() {
			@Override
			public void run() {
				NetworkXMLHandler networkXMLHandler = new NetworkXMLHandler();
				// Uses the selectedFeeds read at the start of load; updateArticles writes into the
				// database, which fillData reads afterwards.
				for (Feed c : selectedFeeds) {
					networkXMLHandler.updateArticles(getApplicationContext(),c,true);
				}
				dialog.dismiss();
				h.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Rebuilds the whole adapter from the database: one section per selected feed, titled by the
	 * feed and cut to the first itemsNumber articles, so 12 stored articles with itemsNumber 5
	 * show 5.
	 */
	private void fillData() {		
		selectedFeeds = droidDB.getFeedsFrontPage();		
		Button b = (Button) findViewById(R.id.select_categories_btn);
		TextView emptyListText = (TextView)getListView().getEmptyView();
		// With nothing selected, the empty view says so and a button opens the category dialog.
		if (selectedFeeds.isEmpty()) {
			emptyListText.setText(R.string.empty);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new Button.OnClickListener(){
				@Override
				public void onClick(View v) {
					CreateSpinnerDialog();					
				}
			});				
		} else {				
			emptyListText.setText(R.string.empty_artciles_list);
			b.setVisibility(View.GONE);
		}

		final FrontPageListAdapter adapter = new FrontPageListAdapter(activity);		
		for(Feed cat : selectedFeeds) {
			// After the loop, articles holds the last section's list; checkData only tests it for
			// null.
			articles = droidDB.getArticles(cat.feedId, true);
			articles = articles.subList(0, Math.min(itemsNumber, articles.size()));
			ArticleListAdapter laa = new ArticleListAdapter(activity, articles, true, true);
			adapter.addSection(cat.title, laa);			
		}

		activity.setListAdapter(adapter);
	}	

	/*
	 * Defines what happens when an article in the list is clicked
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// if a category heading is clicked, load all its articles
		if (l.getAdapter().getItemViewType(position) == 0) {
			String title = (String) l.getAdapter().getItem(position);

			// The feed is looked up by title, so section titles must match the stored feed titles.
			Feed feed = droidDB.getFeedFromTitle(title);
			Intent intent = new Intent(Utils.topActivity(activity), ArticlesListActivity.class);
			intent.putExtra("feed_id", feed.feedId);
			intent.putExtra("title", feed.title);
			intent.putExtra("url", feed.url.toString());
			intent.putExtra("force_load", false);
			intent.putExtra("calling_class", this.getLocalClassName());
			startActivity(intent);
		} else {
			FrontPageListAdapter adapter = (FrontPageListAdapter) l.getAdapter();
			ArticleListAdapter section = adapter.getSectionAdapter(position);
			// Index inside the section, counting from 0 for the row right after the header.
			int relative = adapter.getRelativePosition(position);
			// When the section adapter reports a footer at that index, the list is only redrawn
			// and no article opens.
			if (section.isFooter(relative)) {
				adapter.notifyDataSetChanged();
				return;
			}

			// The header sits at position minus relative minus 1; with a 3 article first section,
			// position 5 has relative 0 and header 4.
			String categoryTitle = (String) adapter.getItem(position - relative -1 );
			Article arti = (Article) l.getAdapter().getItem(position);
			if (arti == null)
				return;					
			Intent i = new Intent(Utils.topActivity(activity), ArticleViewActivity.class);
			i.putExtra("title", arti.title);
			i.putExtra("description", arti.description);
			i.putExtra("date", Utils.SimpleDateLongFormat.format(arti.date));
			i.putExtra("link", arti.link);
			i.putExtra("article_id", arti.articleId);
			i.putExtra("feed_id", arti.feedId);
			i.putExtra("calling_class", this.getLocalClassName());
			i.putExtra("feed_title", categoryTitle);
			startActivity(i);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The MENU key is consumed here and opens the options panel directly.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menuTmp = menu;
		// Item ids 1 to 4 are the cases handled in onMenuItemSelected.
		menu.add(0, 1, 1, R.string.select_category).setIcon(
				R.drawable.ic_menu_category);
		menu.add(0, 2, 2, R.string.set_items_menu).setIcon(
				R.drawable.ic_menu_itemsperchannel);
		menu.add(0, 3, 3, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 4, 4, R.string.about).setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {
			case 1:
				FirebaseAnalytics.getInstance(FrontPageActivity.this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.Settings)));
				AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.Settings)));
				CreateSpinnerDialog();
				return true;
			case 2:
				FirebaseAnalytics.getInstance(FrontPageActivity.this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.Settings)));
				AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.Settings)));
				CreateSliderDialog();
				return true;
			case 3:
				load();
				return true;
			case 4:
				Utils.aboutDialog(Utils.topActivity(activity));
				return true;
			default:
				// Unknown ids are also reported as handled.
				return true;
		}
	}

	/**
	 * Progress counts from 0 while the article count starts at 1, so progress 4 means 5 articles;
	 * only user drags change itemsNumber.
	 */
	private SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
			if (fromTouch) {
				itemsNumber = 1+value;
				if (textItemsNumber != null) {
					textItemsNumber.setText(Integer.toString(itemsNumber));
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	/**
	 * Lets the user tick which feeds go on the front page and drag them into order; changes are
	 * made on cloned feeds and written to the database only when Done is pressed.
	 */
	private void CreateSpinnerDialog() {
		AlertDialog dialog =
				new AlertDialog.Builder(Utils.topActivity(activity)).create();

		dialog.setTitle(getString(R.string.select_category));
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.categories_select_list,
				(ViewGroup) findViewById(R.id.layout_root));
		lv = (TouchListView) layout.findViewById(android.R.id.list);
		lv.setMyCtx(Utils.topActivity(activity));
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		// deep copies of categories suitable for this checkbox list
		List<Feed> myCategories = new ArrayList<Feed>();
		// Edits made on the clones reach feeds only through the Done handler.
		for (Feed c : feeds) {
			myCategories.add(c.clone());
		}

		final CheckedAdapter adapter = new CheckedAdapter(
				Utils.topActivity(activity),
				myCategories);

		lv.setAdapter(adapter);		

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {			
				// The check mark follows the feed's inFrontPage flag, which is what Done reads,
				// not the ListView's checked positions.
				Feed cat = (Feed)adapter.getItem(position);
				if (cat.inFrontPage) {
					cat.inFrontPage = false;
					lv.setItemChecked(position, false);
				} else {
					cat.inFrontPage = true;
					lv.setItemChecked(position, true);
				}
			}		
		});

		lv.setDropListener(new TouchListView.DropListener() {
			@Override
			public void drop(int from, int to) {
				// A drag is applied as remove then insert on the adapter, which moves the feed
				// within its backing list.
				Feed item = (Feed) adapter.getItem(from);
				adapter.remove(item);				
				adapter.insert(item, to);							
			}
		});			

		dialog.setView(layout);

		dialog.setButton(
				AlertDialog.BUTTON_POSITIVE,
				getString(R.string.done),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						int total = adapter.getCount();
						for (int i=0; i<total; i++) {
							Feed feed = adapter.getItem(i);
							// Selected feeds store i - total, so with five feeds the rows get -5
							// to -1 in list order, while unselected feeds store 0.
							int ifp = feed.inFrontPage ? i-total : 0;
							droidDB.updateFeedFrontPage(feed.feedId, ifp);
							((GlobalApp)getApplicationContext()).trackEvent("Settings", "AddCategory", feed.title);
						}
						dialog.dismiss();
						// The edited clones become feeds, and checkData(true) rereads the
						// selection and rebuilds the list at once.
						feeds = adapter.myFeeds;
						checkData(true);
					}
				});
		dialog.show();
	}

	/**
	 * Shows a slider set to the current count; itemsNumber follows the slider as it moves, and
	 * Done saves it to preferences and rebuilds the list.
	 */
	private void CreateSliderDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(Utils.topActivity(activity));
		builder.setTitle(getString(R.string.set_items_title));

		builder.setPositiveButton(getString(R.string.done),
				new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();						
						textItemsNumber = null;		
						SharedPreferences settings = getSharedPreferences("RealnewsPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("itemsNum", itemsNumber);
						editor.commit();
						fillData();
						((GlobalApp)getApplicationContext()).trackEvent("Settings", "ChangeArticlesPerList", Integer.toString(itemsNumber));
					}
				});

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		View v = inflater.inflate(R.layout.items_slider,
				(ViewGroup) findViewById(R.id.layout_root));		
		textItemsNumber = (TextView) v.findViewById(R.id.itemsNum);
		textItemsNumber.setText(Integer.toString(itemsNumber));
		SeekBar sb = (SeekBar) v.findViewById(R.id.slider);
		sb.setProgressDrawable(getResources().getDrawable(R.drawable.splash_progress));
		sb.setOnSeekBarChangeListener(changeListener);
		// Progress set from code arrives with fromTouch false, so it leaves itemsNumber unchanged.
		sb.setProgress(itemsNumber-1);

		builder.setView(v);
		builder.create().show();
	}	

	/**
	 * Row adapter for the category dialog, backed by the given list, which the Done handler adopts
	 * through myFeeds.
	 */
	public class CheckedAdapter extends ArrayAdapter<Feed> {

		private List<Feed> myFeeds = null;

		CheckedAdapter(Context context, List<Feed> feeds) {
			super(context, R.layout.categories_select_row, R.id.category_select_text, feeds);
			myFeeds = feeds;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.categories_select_row, parent, false);
			}
			CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.category_select_text);

			// The check state is taken from the feed on every bind, so recycled rows show the
			// right mark.
			ctv.setChecked(myFeeds.get(position).inFrontPage);
			ctv.setText(myFeeds.get(position).title);

			return (convertView);	
		}
	}

}
