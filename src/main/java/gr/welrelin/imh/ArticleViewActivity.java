/*
 * Shows one news article in a WebView and lets the user swipe to neighbouring articles of the same
 * feed, change the text size, save or unsave the article, and share it. onCreate builds the
 * article from intent extras or restored state. On a forced load that carries a feed title, a
 * background thread refreshes the feed and looks the article up by guid, then a Handler shows it
 * on the UI thread. Otherwise the feed's article list is read from the database and the article's
 * position in it becomes index. Creation, rotation, flings and deletes all show content through
 * loadNewArticle, which depends on index, articles and the static fromNotif flag.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import gr.welrelin.imh.Analytics.Events.AnalyticsManager;
import gr.welrelin.imh.Analytics.Events.SelectContentEvent;
import gr.welrelin.imh.Analytics.Events.SetScreenNameEvent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;

public class ArticleViewActivity extends Activity {
	/**
	 * Menu item ids, passed to menu.add and matched in onMenuItemSelected; SAVE and DELETE both
	 * use order 3, so whichever is present is the third item, which onPrepareOptionsMenu reads
	 * with getItem(2).
	 */
	private static final int DELETE = 4;
	private static final int SAVE = 3;
	private static final int SHARE = 2;
	private static final int FONT_SIZE = 1;
	private static final int ABOUT = 5;
	private Activity activity;
	private NewsFeedDB droidDB;
	private LinearLayout layout;
	private WebView wv;
	private Article article;
	/**
	 * Position of the shown article in articles; it stays 0 on the forced path, where articles is
	 * never filled.
	 */
	private int index = 0;
	/**
	 * Row id that DELETE removes; it is filled by onPrepareOptionsMenu each time the menu is about
	 * to show.
	 */
	private long savedId;
	/**
	 * Text size choice from 0 (largest) to 4 (smallest), stored under "textSize" and turned into a
	 * WebView size by indexToTextSize.
	 */
	private int textSizeInt;
	private List<Article> articles;
	private String callingClass;
	private Long guid;
	/**
	 * Image URLs of the current article, reloaded by loadNewArticle and stored with the copy that
	 * SAVE inserts.
	 */
	private List<URL> media;
	private int screenWidth;
	private float screenDensity;
	/**
	 * Fling limits in density-independent units, multiplied by screenDensity in onFling; at
	 * density 2.0 a swipe needs at least 200 px of horizontal travel, at most 140 px of vertical
	 * drift and 800 px/s at zoom 1.
	 */
	private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 70;
    private static final int SWIPE_THRESHOLD_VELOCITY = 400;
	private GestureDetector gestureDetector;
	private Boolean forceLoad;
	private ViewFlipper flipper;
	private Animation in_right;
	private Animation in_left;
	private String feedTitle;
	private NetworkXMLHandler rh;
	/**
	 * Static, so every instance shares it; each onCreate overwrites it and loadNewArticle and the
	 * Handler path rely on it.
	 */
	public static boolean fromNotif=false;
	private GlobalApp global;
	private PublisherAdView mAdView;
	private PublisherAdView mAdView2;
	/**
	 * Both the launching intent and a restored bundle are read with the same keys. A restored
	 * bundle holds neither force_load nor guid, so getBoolean and getLong yield false and 0 and a
	 * restored instance takes the list path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		global=((GlobalApp) this.getApplicationContext());
		// Runs first so that screenDensity is set before any fling can be measured.
		screenCalc();
		SharedPreferences settings = getSharedPreferences(
				"RealnewsPrefsFile", MODE_PRIVATE);
		textSizeInt = settings.getInt("textSize", Utils.articleTextSizeDefault);
		article = new Article();
		Bundle extras;
		// fresh start: the article data comes from the launching intent
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
		} else {
			extras = savedInstanceState;
		}
		forceLoad = extras.getBoolean("force_load");
		guid = extras.getLong("guid");
		feedTitle = extras.getString("feed_title");
		// Only the forced load of an article that a notification opened has no list; every other
		// launch, and a restored instance, loads the feed's list and moves by index.
		fromNotif = forceLoad && feedTitle != null;
		callingClass=extras.getString("calling_class");
		article.description = extras.getString("description");
		article.title = extras.getString("title");
		article.dateString = extras.getString("date");
		article.link = extras.getString("link");
		article.articleId = extras.getLong("article_id");
		article.feedId = extras.getLong("feed_id");
		// The analytics event uses the extras' id and title, before any database lookup replaces
		// the article.
		AnalyticsManager.getInstance().sendEvent(new SelectContentEvent(article.articleId,article.title,feedTitle));

		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (LinearLayout) vi.inflate(R.layout.article_webview, null);
		// Android accepts window features only before content is set, so this must stay ahead of
		// setContentView; setFeatureInt then installs the custom header.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(layout);

		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.window_header_title);
		ImageView radioButton = (ImageView) findViewById(R.id.radio_button);
		radioButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// activity is assigned further down in onCreate, which finishes before any click
				// can arrive.
				activity.openOptionsMenu();
			}
		});
		ImageView backButton = (ImageView) findViewById(R.id.back_button);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(feedTitle);
		title.setSelected(true);
		title.setTextAppearance(this, R.style.TextWindowTitleForArticle);
		// The animations below and every listener in this class read this field.
		activity = this;
		flipper = (ViewFlipper) findViewById(R.id.flipper);

		LinearLayout articleLayout = (LinearLayout) findViewById(R.id.article_layout_main);
		wv = (WebView) articleLayout.findViewById(R.id.webview);

		in_right = AnimationUtils.loadAnimation(
				Utils.topActivity(activity), R.anim.slide_in_right);
		in_left = AnimationUtils.loadAnimation(
				Utils.topActivity(activity), R.anim.slide_in_left);

		// This detector is fed every touch event by dispatchTouchEvent.
		gestureDetector = new GestureDetector(
				new MyGestureDetector());

		wv.setWebViewClient(new MyWebViewClient());

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.getSettings().setSupportZoom(true); 
		wv.getSettings().setBuiltInZoomControls(true); 
		wv.getSettings().setAllowFileAccess(false);
		
        mAdView=(PublisherAdView) findViewById(R.id.ad_view);
        PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

        // The ad stays hidden until the listener sees a successful load, and it is hidden again on
        // failure.
        mAdView.setVisibility(View.GONE);
        mAdView.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
        mAdView.loadAd(adRequest);
        
		droidDB = GlobalApp.getNewsFeedDb();

		// Forced path with a feed title: fetch on a worker thread and show the result in the
		// Handler.
		if (forceLoad && feedTitle != null) {
			rh = new NetworkXMLHandler();
			String refreshProgressMsg = getString(R.string.refresh_progress_msg);
			final ProgressDialog dialog = ProgressDialog.show(
					Utils.topActivity(activity), null,
					refreshProgressMsg);
			// Built on the UI thread inside onCreate, so handleMessage runs there and may dismiss
			// the dialog and touch views. It reads the article field the worker wrote; with
			// fromNotif true, loadNewArticle ignores index and shows that article.
			final Handler articleLoadHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					dialog.dismiss();
					if (article != null)
						loadNewArticle(index);
					else {
						if (NetworkHelper
								.isConnected(getApplicationContext())) {
							Toast.makeText(
									ArticleViewActivity.this,
									getString(R.string.article_not_found),
									Toast.LENGTH_SHORT).show();
							onBack();
						} else {
							wv.setVisibility(View.GONE);
							noInternetDialog();
						}
					}
				}
			};
			// Refreshes the whole feed first, then looks the article up by feed id and guid. If it
			// is still missing, only that single item is fetched and looked up again. Both
			// outcomes end by sending message 0.
			Thread articleLoadFromUrlThread = new Thread() {
				@Override
				public void run() {
					Feed feed = droidDB.getFeedFromTitle(feedTitle);
					rh.updateArticles(
							ArticleViewActivity.this.getApplicationContext(),
							feed, false);
					article = droidDB.getArticle(feed.feedId, guid);
					if (article != null) {
						articleLoadHandler.sendEmptyMessage(0);
					} else {
						try {
							rh.updateArticle(
									ArticleViewActivity.this
											.getApplicationContext(), feed,
									new URL(
											"https://www.news-portal.example/WebServices/MobileFeed.aspx?itemid="
													+ String.valueOf(guid)));
							article = droidDB.getArticle(feed.feedId, guid);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
						articleLoadHandler.sendEmptyMessage(0);
					}
				}

			};
			articleLoadFromUrlThread.start();
		} else {//不是强制更新的情况下，获取到article在articles里的index
			long feedId = article.feedId;
			articles = droidDB.getArticles(feedId, false);
			// index is set before each comparison, so a match leaves it at that position; with ids
			// [11, 12, 13] and article id 12, index ends at 1. Without a match it ends at the last
			// position and that article is shown. loadNewArticle needs at least one article here.
			for (int position = 0; position < articles.size(); position++) {
				index = position;
				if (article.articleId == articles.get(index).articleId) { //把当前article的内容也获取到
					article = articles.get(index);
					break;
				}
			}
			loadNewArticle(index);
		}
	}
	
	/**
	 * Android calls this only for changes the manifest lets the activity handle itself; the
	 * display is measured again and the current article is reloaded at the new width.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenCalc();
        loadNewArticle(index);
    }

    private void screenCalc() {
         
         Display d = getWindowManager().getDefaultDisplay(); 
         // Width is 95% of the display, e.g. 1080 px gives 1026.
         screenWidth = (int) (d.getWidth() * .95); 
         DisplayMetrics metrics = new DisplayMetrics();
         d.getMetrics(metrics);
         screenDensity = metrics.density;
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Only when the screen is really leaving, not on a plain pause, are the page, the cache
		// (disk files too, since the flag is true) and the history dropped.
		if (this.isFinishing()) {
			wv.clearView();
			wv.clearCache(true);
			wv.clearHistory();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void onBack() {
		// At the task root, for example when a notification opened this screen directly, the tab
		// screen is started instead; this screen is not finished in that case.
		if(this.isTaskRoot()){
			Intent intent = new Intent(this, TabsActivity.class);
			startActivity(intent);
		}else
			finish();
		
	}

	private void loadNewArticle(int index) {
		// While fromNotif is true (a forced load, no list) the article already in the field is shown
		// as it stands and index is ignored. Otherwise articles are loaded and index must lie in
		// 0..size-1. fromNotif is static, so every instance of this screen shares it.
		if(!fromNotif)
			article = articles.get(index);
		// Media is looked up per article id each time, so save and gallery use the article now
		// shown.
		media = droidDB.getMedia(article.articleId);
        // The client set in onCreate (MyWebViewClient) stays: it opens the gallery and hands other
        // links to myWebClient.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Only http and https links are loaded; any other link leaves the WebView on the page it
        // already shows.
        if (isWebUrl(article.link))
            wv.loadUrl(article.link);

		// The stored size index is applied again for each article.
		wv.getSettings().setTextSize(indexToTextSize(textSizeInt));
		// Each newly shown article starts at the top, with the flipper on its first child.
		wv.scrollTo(0, 0);
		flipper.setDisplayedChild(0);

		((GlobalApp) this.getApplicationContext()).trackEvent(
				"ArticleOpen", feedTitle, article.title);
	}

	/**
	 * A null link, a relative path such as article/5 (no scheme, so getScheme gives null) and a
	 * custom scheme all return false; "HTTPS", in any case, returns true.
	 */
	private static boolean isWebUrl(String link) {
		if (link == null)
			return false;
		String scheme = Uri.parse(link).getScheme();
		return "http".equalsIgnoreCase(scheme)
				|| "https".equalsIgnoreCase(scheme);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super runs first so the WebView still scrolls, zooms and takes clicks; the result
		// returned is the detector's, not super's.
		super.dispatchTouchEvent(ev);
		return gestureDetector.onTouchEvent(ev);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the fields that onCreate reads back; guid and force_load are not saved, so a
		// restored screen takes the list path.
		if (article != null) {
			outState.putString("description", article.description);
			outState.putString("title", article.title);
			outState.putString("date", article.dateString);
			outState.putString("link", article.link);
			outState.putLong("article_id", article.articleId);
			outState.putLong("feed_id", article.feedId);
			outState.putString("calling_class", callingClass);
			outState.putString("feed_title", feedTitle);
		}
	}

	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A fling counts only if vertical drift, horizontal distance and horizontal speed all
		 * pass. The speed limit grows with WebView zoom: at density 2.0 and scale 2.0 it is 1600
		 * px/s. Moving the finger right to left shows the next index (older), the other way the
		 * previous (newer), and at either end a toast appears and true is still returned.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH*screenDensity) //手势偏离水平方向太多
					return false;
				if(Math.abs(e1.getX() - e2.getX()) < SWIPE_MIN_DISTANCE*screenDensity) //手势距离短
					return false;
				if (Math.abs(velocityX) < SWIPE_THRESHOLD_VELOCITY*screenDensity*wv.getScale())  //速度太慢，按缩放比例调整
					return false;
				
					if (e1.getX() > e2.getX()) {
						if (index < articles.size() - 1) { //手势从右到左
							flipper.setInAnimation(in_right);
							index=index+1;
							loadNewArticle(index);
						} else {
							Toast.makeText(activity,
									activity.getString(R.string.no_older),Toast.LENGTH_SHORT).show();
						}
						return true;
					} else if (e2.getX() > e1.getX()) {
						if (index > 0) {
							flipper.setInAnimation(in_left);
							loadNewArticle(--index);
						} else {
							Toast.makeText(activity,
									activity.getString(R.string.no_newer),Toast.LENGTH_SHORT).show();
						}
						return true;
					}
				return false;
			} catch (Exception e) {
				// nothing
			}
			return true;
		}
	}
	
	public class myWebClient extends WebViewClient
    {
        /**
         * Only forwards to the base class.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	// links with hit-test data stay in the WebView, others open externally
        	 if(view.getHitTestResult().getExtra()!=null){
        		 view.loadUrl(url);
                 return true;
			}else{				   
			   Context cont = view.getContext();
			   Intent i = new Intent(Intent.ACTION_VIEW,  Uri.parse(url)); 
			   try {
				   cont.startActivity(i);
				   // Once an external app has taken the link, the article screen is closed.
				   onBackPressed();
			   } catch (ActivityNotFoundException e) {
				   // No app handles the link: the article stays open.
			   }
			   // Both branches return true, so the WebView never loads a URL by itself; the
			   // in-WebView case loads it through loadUrl.
			   return true;
			}						
        }
    }
	
	/**
	 * Back at the task root starts the tab screen and sets the global flags; any other key clears
	 * them and gets the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK && this.isTaskRoot())) {
			global.cameFromBackground = true;
			global.fromNotification = true;
			Intent intent = new Intent(this, TabsActivity.class);
			this.startActivity(intent);
			return false ;
		} else {
			global.cameFromBackground = false;
			global.fromNotification = false;
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The third item is Save for ordinary articles and Delete for an article of the saved feed;
	 * onPrepareOptionsMenu may still swap it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, FONT_SIZE, 1, R.string.change_text_size).setIcon(
				android.R.drawable.ic_menu_zoom);
		menu.add(0, SHARE, 2, R.string.share_menu).setIcon(
				android.R.drawable.ic_menu_share);
		// feed id -3 holds the saved articles
		if (article.feedId != Utils.savedFeedId) {
			menu.add(0, SAVE, 3, R.string.save).setIcon(
					android.R.drawable.ic_menu_save);
		} else {
			menu.add(0, DELETE, 3, R.string.delete_from_saved).setIcon(
					android.R.drawable.ic_menu_delete);
		}
		menu.add(0, ABOUT, 4, R.string.about).setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	/**
	 * Runs before each showing. For an article outside the saved feed, its saved copy is looked up
	 * by guid; -1 means none, so Save must be shown, and any other id means Delete. The item is
	 * removed and re-added with order 3, so it stays third for the next getItem(2).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (article.feedId != Utils.savedFeedId) {
			int saveId = menu.getItem(2).getItemId();
			savedId = droidDB.getSavedArticle(article.guid);
			if (savedId == -1) {
				if (saveId == DELETE) {
					menu.removeItem(saveId);
					menu.add(0, SAVE, 3, R.string.save).setIcon(
							android.R.drawable.ic_menu_save);
				}
			} else {
				if (saveId == SAVE) {
					menu.removeItem(saveId);
					menu.add(0, DELETE, 3, R.string.delete_from_saved)
							.setIcon(android.R.drawable.ic_menu_delete);
				}
			}
		} else {
			// In the saved feed the shown row is itself the saved copy, so DELETE removes it
			// directly.
			savedId = article.articleId;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case FONT_SIZE:
			CreateSpinnerDialog();
			FirebaseAnalytics.getInstance(this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.Settings)));
			AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.Settings)));
			break;
		case SAVE:
			// Saves a copy under the saved feed id, with the media list loaded for this article.
			droidDB.insertArticle(Utils.savedFeedId, article.title,
					article.description, article.date, article.link, 
					article.guid,media,0);
			Toast.makeText(Utils.topActivity(activity),
					activity.getString(R.string.article_saved),Toast.LENGTH_SHORT).show();
			((GlobalApp) this.getApplicationContext()).trackEvent(
					"ArticleSave", feedTitle, article.title);
			FirebaseAnalytics.getInstance(this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.Settings)));
			AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.Settings)));
			break;
		case DELETE:
			droidDB.deleteArticle(savedId);
			FirebaseAnalytics.getInstance(this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.Settings)));
			AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.Settings)));
			Toast.makeText(Utils.topActivity(activity),
					activity.getString(R.string.article_deleted),Toast.LENGTH_SHORT).show();
			// In the saved list the removed row also leaves articles and the screen moves on. With
			// 3 articles and index 2, index 1 is shown. With index 0 and 2 left, the new item 0 is
			// shown. Deleting the only one leaves size 0, so 0 <= -1 fails and the screen closes.
			if (article.feedId == Utils.savedFeedId) {
				articles.remove(index);
				if (index > 0) {
					this.flipper.setInAnimation(in_left);
					loadNewArticle(--index);//去掉的时候加载前一个
				} else if (index <= articles.size() - 1) {
					this.flipper.setInAnimation(in_right);
					loadNewArticle(index);
				} else {
					activity.finish();
				}
			}
			break;
		case SHARE:
			shareDialog();
			FirebaseAnalytics.getInstance(this).logEvent("screen_view", Utils.getBundleForFirebaseDefaultEvent(getString(R.string.Settings)));
			AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.Settings)));
			break;
		case ABOUT:
			Utils.aboutDialog(Utils.topActivity(activity));
			break;
		}
		return true;
	}

	private void shareDialog() { //分享到别的应用
		final PackageManager pm = getPackageManager();
		Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // Every activity that accepts plain-text ACTION_SEND, sorted by its shown label.
        List<ResolveInfo> appList = pm.queryIntentActivities(share, 0);
        Collections.sort(appList,
                new ResolveInfo.DisplayNameComparator(pm));

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setTitle(activity.getString(R.string.share_title));

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.applications_list, (ViewGroup)activity.findViewById(R.id.layout_root));

        ListView lv = (ListView) layout.findViewById(android.R.id.list);

        final ApplicationShareAdapter adapter = new ApplicationShareAdapter(
                pm, appList);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				// The tapped entry's package and class name build an explicit intent, so no
				// chooser appears.
				ActivityInfo activityInfo = ((ResolveInfo)adapter.getItem(position)).activityInfo;
	            ComponentName name=new ComponentName(activityInfo.applicationInfo.packageName, activityInfo.name);

	    		Intent share = new Intent(android.content.Intent.ACTION_SEND);
	    		share.setType("text/plain");
	    		share.putExtra(android.content.Intent.EXTRA_SUBJECT,activity.getString(R.string.share_prefix)+ article.title);
	    		String shareURL = "www.news-portal.example/article/"+article.guid;
	    		String articleLink = "";
	    		// Most apps get the quoted title and the link in parentheses; this one share
	    		// activity gets the link alone.
	    		if(!activityInfo.name.equalsIgnoreCase("com.facebook.katana.ShareLinkActivity"))
	    			articleLink = "\""+article.title +"\" \n( "+shareURL+" )";
	    		else articleLink = shareURL;
	    		share.putExtra(android.content.Intent.EXTRA_TEXT,articleLink);
	    		// NEW_TASK starts the target app in its own task.
	    		share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    		share.setComponent(name);
	    		startActivity(share);
	    		((GlobalApp)getApplicationContext()).trackEvent("ArticleShare", feedTitle, article.title);
			}
    	});
        dialog.setView(layout);
        dialog.show();
	}

	/**
	 * Rows show each app's label and icon as read through the PackageManager.
	 */
	private class ApplicationShareAdapter extends ArrayAdapter<ResolveInfo> { //获取挑选图标
		private PackageManager pm = null;

		ApplicationShareAdapter(PackageManager pm, List<ResolveInfo> apps) {
			super(ArticleViewActivity.this, R.layout.applications_row,
					R.id.application_select_text, apps);
			this.pm = pm;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its text and icon are replaced.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.applications_row, parent, false);
			}

			TextView tv = ((TextView) convertView
					.findViewById(R.id.application_select_text));
			ImageView iv = ((ImageView) convertView.findViewById(R.id.icon));
			tv.setText(getItem(position).loadLabel(pm));
			iv.setImageDrawable(getItem(position).loadIcon(pm));
			return convertView;
		}
	}

	private void CreateSpinnerDialog() { //字体大小改变
		// Labels run from largest to smallest, matching indexes 0 to 4 in indexToTextSize, and the
		// current textSizeInt is checked.
		final CharSequence[] sizes = { 
				activity.getString(R.string.web_text_size_largest),
				activity.getString(R.string.web_text_size_larger),
				activity.getString(R.string.web_text_size_normal),
				activity.getString(R.string.web_text_size_smaller),
				activity.getString(R.string.web_text_size_smallest) };
		AlertDialog.Builder builder = new AlertDialog.Builder(Utils.topActivity(activity));

		builder.setTitle(getString(R.string.text_size_title));
		builder.setSingleChoiceItems(sizes, textSizeInt,new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						textSizeInt = which;
						SharedPreferences settings = getSharedPreferences(
								"RealnewsPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt("textSize", textSizeInt);
						// commit writes the choice synchronously, so the next onCreate reads it.
						editor.commit();
						wv.getSettings().setTextSize(
								indexToTextSize(textSizeInt));
						// Index 2 gives 100%, index 0 gives 150%, index 4 gives 50%.
						int zoomPercentage = 100 - (textSizeInt - 2) * 25;
						((GlobalApp) getApplicationContext()).trackEvent(
								"Settings", "ChangeTextSize",zoomPercentage + "%");
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	private WebSettings.TextSize indexToTextSize(int index) {
		WebSettings.TextSize textSize;
		switch (index) {
		case 0:
			textSize = WebSettings.TextSize.LARGEST;
			break;
		case 1:
			textSize = WebSettings.TextSize.LARGER;
			break;
		case 2:
			textSize = WebSettings.TextSize.NORMAL;
			break;
		case 3:
			textSize = WebSettings.TextSize.SMALLER;
			break;
		case 4:
			textSize = WebSettings.TextSize.SMALLEST;
			break;
		// An index outside 0..4 falls back to NORMAL.
		default:
			textSize = WebSettings.TextSize.NORMAL;
		}
		return textSize;
	}
	
	public class MyWebViewClient extends myWebClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Image links open the gallery for the current article. Returning false, by the
			// WebViewClient contract, lets the WebView try to load the URL too.
			if (url.startsWith("realnews://image")) {
				Intent i = new Intent(ArticleViewActivity.this,
						GalleryImageActivity.class);
				i.putExtra("article_id", article.articleId);
				startActivity(i);
				((GlobalApp) ArticleViewActivity.this
						.getApplicationContext()).trackEvent(
						"OpenImageGallery", feedTitle, article.title);
				return false;
			} else {
				// Other URLs go as myWebClient sends them.
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	}

	private void noInternetDialog() {
		// Not cancelable; the only way out is OK, which calls onBack.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.network_not_found))
				.setPositiveButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								onBack();
							}
						}).setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();
	}
}
