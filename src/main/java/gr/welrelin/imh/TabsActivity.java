/*
 * Builds a five-tab screen in which each tab runs its own child activity, and a shared header
 * image opens the options menu of whichever child is showing. onCreate adds the tabs, restores the
 * tab index that onPause stored in the application object, and points the header image at the
 * current child again on every tab change. A survey check runs at most once per instance: a
 * background thread fetches the active survey URL and posts it to a main-thread handler, which may
 * open the survey screen. If the tab host or the first tab's intent is null, the screen shows a
 * message and closes after three seconds.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class TabsActivity extends TabActivity {

    public TabHost tabHost = null;
    /**
     * Reassigned on every tab change, so the header image always opens the menu of the child
     * activity now shown.
     */
    public Activity actTmp = null; //Temporary activity for openOptionsMenu() method for radio button
    public ImageView menuImg = null;
    private ImageView radioButton;
    private GlobalApp global;
    /**
     * Becomes true once the handler has received a fetch result, even a null URL, and is kept
     * across recreation so the survey is not fetched again.
     */
    private boolean checkedForSurvey = false;
    public final String BUNDLE_CHECKED_FOR_SURVEY="checkedForSurvey";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Custom title bar with logo
	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	// The custom title is requested on the line above and applied on the next line; Android
	// requires the request before setContentView and the feature layout after it.
	setContentView(R.layout.tabs);
	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.window_header_logo);
	
	menuImg = (ImageView) findViewById(R.id.radio_button);
	global = (GlobalApp) getApplicationContext();

	tabHost = getTabHost();
	TabWidget widget = tabHost.getTabWidget();
	widget.setDividerDrawable(R.drawable.tab_divider);

	Intent intent1 = Utils.initialListActivity(this);
	Intent intent2 = new Intent(this, FrontPageActivity.class);
	Intent intent3 = new Intent(this, CategoriesActivity.class);
	Intent intent4 = new Intent(this, SearchActivity.class);
	Intent intent5 = Utils.savedActivity(this);

	// Only intent1 is checked here, because its intent comes from a helper that can return null.
	if (tabHost != null && intent1 != null) {

	    tabHost.addTab(tabHost.newTabSpec("tab1")
		    .setIndicator(createIndicatorView(getString(R.string.tab1),
			    getResources().getDrawable(R.drawable.ic_tab_news_selector)))
		    .setContent(intent1));

	    tabHost.addTab(tabHost.newTabSpec("tab2")
		    .setIndicator(createIndicatorView(getString(R.string.tab2),
			    getResources().getDrawable(R.drawable.ic_tab_home_selector)))
		    .setContent(intent2));

	    tabHost.addTab(tabHost.newTabSpec("tab3")
		    .setIndicator(
			    createIndicatorView(getString(R.string.tab3),
				    getResources().getDrawable(R.drawable.ic_tab_menu_selector)))
			    .setContent(intent3));

	    tabHost.addTab(tabHost.newTabSpec("tab4")
		    .setIndicator(
			    createIndicatorView(getString(R.string.tab4),
				    getResources().getDrawable(R.drawable.ic_tab_search_selector)))
			    .setContent(intent4));

	    //SAVED TAB WITH CUSTOM INDICATOR TEXT AND IMAGE
	    tabHost.addTab(tabHost.newTabSpec("tab5")
		    .setIndicator(
			    createIndicatorView(getString(R.string.tab5),
				    getResources().getDrawable(R.drawable.ic_tab_saved_selector)))
			    .setContent(intent5));

	    // If a tab is stored as last visited, make this the initial tab
	    if (global.getSavedTab() >= 0) {
		// Tabs were added in order, so indices 0 to 4 match tab1 to tab5.
		tabHost.setCurrentTab(global.getSavedTab());

	    }

	    actTmp = null;
	    // A negative saved index means none was stored. Only the next line depends on this test;
	    // the activity lookup and the image setup below run in both cases.
	    if (global.getSavedTab() < 0)
		tabHost.setCurrentTabByTag("tab1");
		
		//Create the initial activity for radio button option menu display
		actTmp = getLocalActivityManager().getActivity(tabHost.getCurrentTabTag()); 
		menuImg.setVisibility(View.VISIBLE);
	    menuImg.setOnClickListener(new View.OnClickListener() {
		public void onClick(final View v) {
		    // Transfer the call to the options menu
		    actTmp.openOptionsMenu();
		}
	    });
	    
	    // Each branch differs only in its tag: it fetches that tag's child activity from the local
	    // manager and rebinds the image click to it.
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
		    // Clears the flag that onPause sets, so a tab switch counts as fresh navigation and
		    // not a return from background.
		    global.cameFromBackground = false;

		    if (getTabHost().getCurrentTabTag().equals("tab1")) {
			actTmp = getLocalActivityManager().getActivity("tab1"); 
			menuImg.setVisibility(View.VISIBLE);
			menuImg.setOnClickListener(new View.OnClickListener() {
			    public void onClick(final View v) {
				// Transfer the call to the options menu
				actTmp.openOptionsMenu();
			    }
			});
		    } else if (getTabHost().getCurrentTabTag().equals("tab2")) {
			actTmp = getLocalActivityManager().getActivity("tab2"); 
			menuImg.setVisibility(View.VISIBLE);
			menuImg.setOnClickListener(new View.OnClickListener() {
			    public void onClick(final View v) {
				// Transfer the call to the options menu
				actTmp.openOptionsMenu();
			    }
			});
		    } else if (getTabHost().getCurrentTabTag().equals("tab3")) {
			actTmp = getLocalActivityManager().getActivity("tab3"); 
			menuImg.setVisibility(View.VISIBLE);
			menuImg.setOnClickListener(new View.OnClickListener() {
			    public void onClick(final View v) {
				// Transfer the call to the options menu
				actTmp.openOptionsMenu();
			    }
			});

		    } else if (getTabHost().getCurrentTabTag().equals("tab4")) {
			actTmp = getLocalActivityManager().getActivity("tab4"); 
			menuImg.setVisibility(View.VISIBLE);
			menuImg.setOnClickListener(new View.OnClickListener() {
			    public void onClick(final View v) {
				// Transfer the call to the options menu
				actTmp.openOptionsMenu();
			    }
			});
		    } else if (getTabHost().getCurrentTabTag().equals("tab5")) {
			actTmp = getLocalActivityManager().getActivity("tab5"); 
			menuImg.setVisibility(View.VISIBLE);
			menuImg.setOnClickListener(new View.OnClickListener() {
			    public void onClick(final View v) {
				// Transfer the call to the options menu
				actTmp.openOptionsMenu();
			    }
			});
		    }

		}
	    });

	    // Restores the flag after recreation, for example after a rotation, so loadSurvey is not
	    // run twice.
	    if(savedInstanceState!=null){
		checkedForSurvey = savedInstanceState.getBoolean(BUNDLE_CHECKED_FOR_SURVEY, checkedForSurvey);
	    }
	    if(!checkedForSurvey)
		loadSurvey();

	} else {
	    Toast.makeText(this, R.string.cannot_start, Toast.LENGTH_LONG).show();
	    Timer t = new Timer();
	    // TimerTask runs on the timer's own thread, so finish is posted back to the UI thread.
	    TimerTask timertask = new TimerTask() {
		@Override
		public void run() {
		    runOnUiThread(new Runnable() {
			public void run() {
			    TabsActivity.this.finish();
			}
		    });
		}
	    };
	    t.schedule(timertask, 3000);
	}

    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(BUNDLE_CHECKED_FOR_SURVEY, checkedForSurvey);
        super.onSaveInstanceState(outState);
    }

    /**
     * Inflates with the tab widget as parent so the layout params resolve against it, but does not
     * attach the view; the tab host attaches it when addTab is called.
     */
    public View createIndicatorView(CharSequence label, Drawable icon) {

	LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
	// inflate the tab_indicator.xml template for each tab
	View tab = inflater.inflate(R.layout.tab_indicator, (TabWidget) findViewById(android.R.id.tabs), false);

	// change the title of the new created element
	TextView title = (TextView) tab.findViewById(R.id.title);
	title.setText(label);

	// change the icon of the new created element
	ImageView iconImage = (ImageView) tab.findViewById(R.id.icon);
	iconImage.setImageDrawable(icon);

	return tab;
    }

    @Override
    protected void onPause() {
	super.onPause();
	global.cameFromBackground = true;
	// The tab index is stored only when the activity is really closing, so the next onCreate
	// starts on the last-used tab.
	if (isFinishing()) {
	    global.setSavedTab(getTabHost().getCurrentTab());
	}
    }

    @Override
    protected void onResume() {
	super.onResume();

    }

    // Handle the radio button press
    public void onRadioClick(View v) {

	// global is assigned in onCreate; if the click arrives before that, it is ignored.
	if (global == null) {
	    return;
	}
	global.onRadioClick(v);

    }
    private final String  KEY_SURVEY_URL = "url";
    private void loadSurvey(){
	final SurveysDB surveysDB = GlobalApp.getSurveysDB();

	// Created on the main thread during onCreate, so handleMessage runs there and can start
	// activities.
	final Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		String surveyUrl = (String) msg.obj;
		if (msg.obj != null) {
		    // The survey opens only if it was never recorded or was postponed with
		    // remind-me-later; any other stored state suppresses it.
		    Survey survey = surveysDB.getSurvey(surveyUrl);
		    if(survey==null || (survey.state == Survey.State.REMIND_ME_LATER)){
			//Shows the survey
			Intent intent = new Intent(TabsActivity.this, SurveyActivity.class);
			intent.putExtra(KEY_SURVEY_URL, surveyUrl);
			startActivity(intent);
		    }

		} 
		// Set even when no URL arrived, so a failed or empty fetch is not retried in this
		// instance.
		checkedForSurvey=true;

	    }
	};


	// Fetch the active survey in background and hand it to the handler
	Thread thread = new Thread() {
	    @Override
	    public void run() {
		// The network fetch runs off the main thread, and its result, possibly null, travels to
		// the handler as the message object.
		String surveyUrl = new NetworkXMLHandler().loadActiveSurvey();
		Message msg = new Message();
		msg.obj = surveyUrl;
		handler.sendMessage(msg);
	    }
	};

	thread.start();
    }
}
