/*
 * Application object that holds process-wide state: lazily built static databases, one shared
 * image loading queue, the saved tab index, an analytics tracker and a streaming radio
 * MediaPlayer. The constructor stores the instance in a static field so the static database
 * getters have a context before any activity runs. onCreate sets up analytics, Firebase, the news
 * database, push notifications and install tracking. The radio toggles through onRadioClick, which
 * hands blocking MediaPlayer work to background threads and gets results back through Handlers.
 * Those Handlers are bound to the calling thread's looper.
 */
package gr.welrelin.imh;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.onesignal.OneSignal;

import gr.welrelin.imh.Analytics.FirebaseClient;

import java.io.IOException;

public class GlobalApp extends Application {
	private static NewsFeedDB newsFeedDB;
	private static SurveysDB surveysDB;
	/**
	 * One queue shared by all screens, so its cache survives between activities and is cleared in
	 * onLowMemory.
	 */
	private LoadImagesQueue  iq = new LoadImagesQueue();
	private int savedTab = -1;
	/**
	 * Message codes the radio loader thread sends to its Handler to report the prepare outcome.
	 */
	private static int MEDIA_SUCCESS = 0;
	private static int MEDIA_FAIL = 1;
	/**
	 * Mirrors the player's state as shown on the radio button; onRadioClick reconciles it with
	 * mp.isPlaying() when the two disagree.
	 */
	public boolean isPlaying = false;
	public boolean fromNotification;
	public boolean cameFromBackground = true;
	private static Context appContext;
	private MediaPlayer mp = null;

	private Object	mLock	=	new Object();
	private Tracker	tracker	=	null;

	public GlobalApp() {
		appContext = this;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static NewsFeedDB getNewsFeedDb() {
		// Relies on appContext set in the constructor. onCreate assigns a new instance over any
		// one created here earlier.
		if (newsFeedDB == null) {
			newsFeedDB = new NewsFeedDB(appContext);
		}

		return newsFeedDB;
	}

	public static SurveysDB getSurveysDB() {
		if (surveysDB == null){
			surveysDB = new SurveysDB(appContext);
		}
		return surveysDB;
	}

	public LoadImagesQueue getImagesQueue() {
		if (iq == null)
			iq = new LoadImagesQueue();
		return iq;
	}

	public int getSavedTab() {
		return savedTab;
	}

	public void setSavedTab(int savedTab) {
		this.savedTab = savedTab;
	}

	private	void	initTracker()
	{
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		tracker	=	analytics.newTracker(R.xml.global_tracker);
	}

	private void initOneSignal() {
		// Enable verbose OneSignal logging to debug issues if needed.
			OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

		// OneSignal Initialization
		OneSignal.initWithContext(this);
		OneSignal.setAppId(getString(R.string.onesignal_app_id));

		OneSignal.setNotificationOpenedHandler(NotificationHandler.getInstance());
	}
	private void enableFacebookInstallTracking() {
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
	}

	public void trackEvent(String eventCategory, String eventAction, String eventLabel)
	{
		trackEvent(eventCategory, eventAction, eventLabel, 0);
	}

	public void	trackEvent(String eventCategory, String eventAction, String eventLabel, int value)
	{
		// Built lazily so events sent before onCreate still get a tracker.
		if (tracker==null)
			initTracker();
		if (tracker!=null)
		{
			String	screenName	=	getScreenName(eventCategory, eventAction, eventLabel);
			// Categories with a mapped screen name also record a screen view before the event hit.
			if (screenName!=null) trackScreen(screenName);


			tracker.send( new HitBuilders.EventBuilder()
			.setCategory(eventCategory)
			.setAction(eventAction)
			.setLabel(eventLabel)
			.setValue(value)
			.build());

		}
	}

	public	void	trackScreen(String screenName)	{
		if (tracker==null) initTracker();

		if (tracker!=null) {
			tracker.setScreenName(screenName);
			tracker.send( new HitBuilders.ScreenViewBuilder().build());
		}
	}

	public String getScreenName(String eventCategory, String eventAction, String eventLabel) {
		String screenName = null;

		// Only CategoryList uses the label as the screen name. Every other known category maps to
		// a fixed name, and an unknown one returns null so no screen view is sent.
		if (eventCategory.equals("CategoryList")) {
			screenName = eventLabel;
		} else if (eventCategory.equals("ArticleOpen")) {
			screenName = "Article";
		} else if (eventCategory.equals("Search")) {
			screenName = "Search";
		} else if (eventCategory.equals("News")) {
			screenName = "Ειδήσεις";
		} else if (eventCategory.equals("Categories")) {
			screenName = "Categories";
		} else if (eventCategory.equals("About")) {
			screenName = "About";
		} else if (eventCategory.equals("Settings")) {
			screenName = "Settings";
		}

		return screenName;
	}

	@Override
    public void onCreate() {
		initTracker();
		super.onCreate();

		//
		// Firebase Register Service
		//
		FirebaseClient.getInstance().setup();

		newsFeedDB = new NewsFeedDB(getApplicationContext());

		// OneSignal initialization
		initOneSignal();

		//
		// Facebook Install tracking
		//
		enableFacebookInstallTracking();

	}

	@Override
	public void onLowMemory() {
		 if (iq != null)
			 iq.clear();
    }

	public void onRadioClick(final View v) {
		// mLock serialises clicks so two callers cannot both create mp or start overlapping loads.
		synchronized (mLock) {
			if (mp == null) {
				mp = new MediaPlayer();
				// Sets the data source once on a fresh player; the first click then falls through
				// to load.
				initRadio(v);
			}

			// Four cases: the flag and the player both playing means stop; both stopped means
			// start loading. A mismatch only corrects the icon and flag to match the player.
			if (isPlaying) {
				if (mp.isPlaying()) {
					resetMp(v);
				}
				else {
					if (v!= null) ((ImageView) v).setImageResource(R.drawable.iradio_play);
					isPlaying = false;
				}

			}
			else {
				if (!mp.isPlaying()) {
					load(v);
				}
				else {
					if (v != null) ((ImageView) v).setImageResource(R.drawable.iradio_pause);
					isPlaying = true;
				}

			}
		}
	}

	private void load(final View v) {
		if (v != null) {
			((ImageView) v).setImageResource(R.drawable.iradio_wait);
			// The button stays disabled until the Handler reports success or resetMp finishes,
			// which blocks repeat clicks during prepare.
			v.setEnabled(false);
		}

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MEDIA_SUCCESS) {
					if (v != null) {
						((ImageView) v).setImageResource(R.drawable.iradio_pause);
						v.setEnabled(true);
					}
					isPlaying = true;
				}
				else {
					Toast.makeText(GlobalApp.this, GlobalApp.this.getString(R.string.radio_failed), Toast.LENGTH_SHORT).show();
					resetMp(v);
				}
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					// prepare blocks while the stream connects, so it runs off the calling thread.
					// If initRadio's setDataSource failed, prepare throws IllegalStateException
					// and ends up as MEDIA_FAIL.
					mp.prepare();
					mp.start();
					handler.sendEmptyMessage(MEDIA_SUCCESS);
				} catch (IllegalStateException e) {
					handler.sendEmptyMessage(MEDIA_FAIL);
				} catch (IOException e) {
					handler.sendEmptyMessage(MEDIA_FAIL);
				}
			}
		};
		thread.start();
	}

	private void resetMp(final View v) {
		if (v!= null) v.setEnabled(false);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Runs on the thread that created the Handler once the background stop/reset is
				// done, leaving the player ready for the next load.
				initRadio(v);
				if (v != null) v.setEnabled(true);
			}
		};
		Thread thread = new Thread() {
			@Override
			public void run() {
				if (mp != null) {
					if (mp.isPlaying()) {
						try {
							mp.stop();
						} catch (IllegalStateException e) { }
					}
					// reset returns the player to its idle state, which is required before
					// initRadio can call setDataSource again.
					mp.reset();
				}
				else mp = new MediaPlayer();
				handler.sendEmptyMessage(0);
			}
		};
		thread.start();
	}

	private void initRadio(View v) {
		if (v != null) ((ImageView) v).setImageResource(R.drawable.iradio_play);
		isPlaying = false;
		try {
			// Errors here are swallowed; a player left without a source fails later at prepare.
			mp.setDataSource("http://iphone.live24.gr/realfm");
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}

		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

}
