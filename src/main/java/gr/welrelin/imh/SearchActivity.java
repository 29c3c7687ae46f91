/*
 * Search tab screen that takes a query from a text field and opens a results list for it. Both the
 * button and the Enter key call search. search clears the articles stored under the shared search
 * feed id, builds a feed URL containing the encoded query, logs the term and starts
 * ArticlesListActivity with force_load. onCreate reaches the parent activity to hide its radio
 * button and select the search tab. onResume focuses the field and shows the keyboard after a
 * short delay, and onPause hides the keyboard again.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.firebase.analytics.FirebaseAnalytics;

import gr.welrelin.imh.Analytics.Events.AnalyticsManager;
import gr.welrelin.imh.Analytics.Events.SearchTermEvent;
import gr.welrelin.imh.Analytics.Events.SetScreenNameEvent;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends Activity {
    private NewsFeedDB droidDB;
    private EditText search_text;
    private ImageButton search_button;
    private GlobalApp global;
    private InputMethodManager inputMethodManager;
    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_view);

        activity = this;

        // This cast relies on the application object being a GlobalApp.
        global = (GlobalApp) getApplicationContext();

        droidDB = GlobalApp.getNewsFeedDb();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // UI
        search_text = (EditText) findViewById(R.id.search_text);

        search_button = (ImageButton) findViewById(R.id.search_button);
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(search_text.getText().toString());
            }

        });

        search_text.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is checked, so one Enter press, which sends both a down and an
                // up event, starts a single search. Returning false still passes the key on to the
                // EditText.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    search(search_text.getText().toString());
                }
                return false;
            }

        });


        search_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ((inputMethodManager != null) && (hasFocus)) {
                    inputMethodManager.showSoftInput(search_text, 0);

                }
            }
        });

        // Hide 'Radio' button
        ImageView img = (ImageView) getParent().findViewById(R.id.radio_button);
        // getParent() is the hosting activity. INVISIBLE hides the button but keeps its space in
        // the layout.
        img.setVisibility(View.INVISIBLE);

        ((TabsActivity) getParent()).getTabHost().setCurrentTabByTag("tab4");

    }

    @Override
    protected void onResume() {
        super.onResume();

        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, Utils.getBundleForFirebaseDefaultEvent(getString(R.string.tab4)));
        AnalyticsManager.getInstance().sendEvent(new SetScreenNameEvent(getString(R.string.tab4)));


        // The task fires once, after 100 ms. It posts its work through runOnUiThread because
        // TimerTask runs on the timer's own thread, and views may only be touched on the UI
        // thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside run ends the timer's thread once its single task has fired.
                timer.cancel();
                if (inputMethodManager != null) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            search_text.requestFocus();
                            inputMethodManager.showSoftInput(search_text, 0);
                        }
                    });
                }
            }
        }, 100);
        // Resets the shared cameFromBackground flag on the application object each time this
        // screen resumes.
        global.cameFromBackground = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The search field's window token identifies the window whose keyboard should be hidden.
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
        }
    }

    private void search(String searchString) {
        String title = getString(R.string.search_for);
        // URLEncoder.encode escapes the query for use in the URL, so "greek news" becomes
        // "greek+news".
        String url = "https://www.newsportal.example/WebServices/MobileFeed.aspx?search="
                + URLEncoder.encode(searchString);

        // Logs the field's current text, which matches searchString for both callers, since each
        // passes that same text.
        AnalyticsManager.getInstance().sendEvent(new SearchTermEvent(search_text.getText().toString()));


        // Delete current Search stories
        droidDB.deleteAllArticles(Utils.searchFeedId);

        // Track search event
        global.trackEvent("Search", searchString, "");

        Intent intent = new Intent(Utils.topActivity(activity), ArticlesListActivity.class);
        // The search-results feed id must match the id cleared by deleteAllArticles
        // above.
        intent.putExtra("feed_id", Utils.searchFeedId);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        // The intent carries feed_id, title, url, force_load and the caller's local class name as
        // a String.
        intent.putExtra("force_load", true);
        intent.putExtra("calling_class", activity.getLocalClassName());
        activity.startActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Adds one item, with id 1, in group 0 at order 1. onMenuItemSelected matches id 1 to show
        // the about dialog.
        menu.add(0, 1, 1, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);

        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        super.onMenuItemSelected(featureId, item);

        if (item.getItemId() == 1) {
            Utils.aboutDialog(Utils.topActivity(activity));
        }
        // Returns true for every item, marking the selection as handled.
        return true;
    }

}
