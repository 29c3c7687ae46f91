/*
 * Splash screen that loads feeds in the background while a progress bar fills, then opens the
 * tabbed main screen. A worker thread creates the feeds from a fixed service URL and reports 30
 * progress. If the database then has an initial feed, a second thread updates that feed's articles
 * and reports the remaining 70; otherwise 70 is sent at once. The UI handler adds each step to the
 * bar, and once the bar passes 99 it starts TabsActivity and finishes. The first worker also
 * resets stored preferences when the app version changes.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

import java.net.MalformedURLException;
import java.net.URL;

public class SplashActivity extends Activity {
    private Thread t;

    private void loadMainActivity() {
        Intent launchIntent = new Intent(SplashActivity.this, TabsActivity.class);
        startActivity(launchIntent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = this;
        GlobalApp global = (GlobalApp) getApplicationContext();
        setContentView(R.layout.splash_screen);
        global.trackEvent("Application", "launch", "");

        final ProgressBar progressHorizontal = (ProgressBar) findViewById(R.id.progress_horizontal);
        progressHorizontal.setProgressDrawable(getResources().getDrawable(R.drawable.splash_progress));

        // Define a handler for getting progress bar updates
        final Handler uiHandler = new Handler() {
            public void handleMessage(Message msg) {
                // msg.what carries the increment, so 30 + 70 = 100 crosses the >99 threshold only
                // after both steps arrive.
                progressHorizontal.incrementProgressBy(msg.what);

                if (progressHorizontal.getProgress() > 99) {

                    // Skips the launch if the activity is already finishing.
                    if (!activity.isFinishing())
                        loadMainActivity();
                }
            }
        };

        // Load feeds in the background
        t = new Thread() {
            public void run() {
                NetworkXMLHandler rh = new NetworkXMLHandler();

                URL url;
                // If the URL is malformed, feed creation is skipped, but the 30 progress step is
                // still sent below.
                try {
                    url = new URL("https://www.newsportal.example/WebServices/MobileFeed.aspx?srvid=-1");
                    rh.createFeed(getApplicationContext(), url);
                } catch (MalformedURLException e) {
                }

                uiHandler.sendEmptyMessage(30);

                NewsFeedDB db = GlobalApp.getNewsFeedDb();

                final Feed feed = db.getInitialFeed();

                if (feed == null) {
                    uiHandler.sendEmptyMessage(70);
                    return;
                }

                // Article updating runs on its own thread, so versionChanges below runs without
                // waiting for it.
                new Thread() {
                    public void run() {
                        NetworkXMLHandler rh = new NetworkXMLHandler();
                        rh.updateArticles(getApplicationContext(), feed, true);
                        uiHandler.sendEmptyMessage(70);
                    }
                }.start();


                versionChanges();

            }
        };
        t.start();
    }

    /**
     * Compares the installed versionCode with the one saved in preferences. On a change, including
     * a first run where 0 was stored, it resets itemsNum to its default and saves the new version.
     * If the package lookup fails, version stays 0 and nothing is written.
     */
    private void versionChanges() {
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        SharedPreferences prefs = getSharedPreferences("RealnewsPrefsFile", MODE_PRIVATE);
        int prefVersion = prefs.getInt("version", 0);
        if (version > 0 && version != prefVersion) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putInt("itemsNum", Utils.itemsNumDefault);
            prefEditor.putInt("version", version);
            // commit writes synchronously, which runs here on the splash worker thread, not the UI
            // thread.
            prefEditor.commit();
        }
    }

}
