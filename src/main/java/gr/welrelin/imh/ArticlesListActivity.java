/*
 * Shows the stored articles of one feed and refreshes them from the network when forced or stale.
 * onCreate builds a Feed from the intent extras, fills the list from NewsFeedDB and may call load.
 * load runs NetworkXMLHandler.updateArticles on a worker thread, then refills the list through a
 * Handler on the main thread. The saved feed never fetches and is reread on each onResume. A
 * footer tap sets allLoaded, which asks for the larger set and hides the footer on the next fill.
 */
package gr.welrelin.imh;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

/**
 * The articles of one feed: tab1 (the initial feed), tab5 (the saved articles, feed -3) and the
 * lists opened from the front page, the categories and the search (feed -2).
 */
public class ArticlesListActivity extends ListActivity {
	private NewsFeedDB droidDB;
	private ListActivity activity;
	private Feed feed;
	/**
	 * Taken from the extras; the footer appears only while this is true and allLoaded is still
	 * false.
	 */
	private boolean moreAvailable;
	// Set once the "more" footer has fetched the feed's larger set
	private boolean allLoaded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.articles_list);
		activity = this;
		droidDB = GlobalApp.getNewsFeedDb();

		// The search feed exists only as its id and the URL it was given, so the feed is built
		// from the extras.
		Bundle extras = getIntent().getExtras();
		feed = new Feed();
		feed.feedId = extras.getLong(Utils.bundleFeedId);
		feed.title = extras.getString(Utils.bundleTitle);
		// A missing URL extra skips the assignment, and a malformed one is dropped the same way,
		// so feed.url keeps whatever Feed gives it.
		try {
			if (extras.getString(Utils.bundleUrl) != null)
				feed.url = new URL(extras.getString(Utils.bundleUrl));
		} catch (MalformedURLException e) {
		}
		moreAvailable = extras.getBoolean(Utils.bundleMoreAvailable);

		((TextView) findViewById(R.id.list_title)).setText(feed.title);
		((TextView) getListView().getEmptyView()).setText(R.string.empty_artciles_list);

		// The saved list is never fetched; onResume reads it, since saving and deleting change it.
		if (feed.feedId == Utils.savedFeedId)
			return;
		// The stored rows are shown first, so the old list stays visible under the progress dialog
		// while load fetches.
		fillData();
		// Fetches when the caller forces it, as the search does, or when the last update is too
		// old; otherwise the stored rows stand.
		if (extras.getBoolean(Utils.bundleForceLoad) || isOutdated())
			load();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rereading here is what shows articles saved or deleted elsewhere when this tab comes
		// back.
		if (feed.feedId == Utils.savedFeedId)
			fillData();
		((GlobalApp) getApplicationContext()).trackEvent("CategoryList", "", feed.title);
	}

	/**
	 * Compares now with the feed's stored last-update time. A value that fails to parse counts as
	 * the epoch, so that feed is always outdated. For example, an update 11 minutes ago against a
	 * ten-minute Utils.minRefreshTime gives a difference above the limit, and the feed reloads.
	 */
	private boolean isOutdated() {
		Date updated;
		try {
			updated = Utils.SimpleDateSaveFormat.parse(droidDB.getFeedLastUpdate(feed.feedId));
		} catch (ParseException e) {
			updated = new Date(0);
		}
		return new Date().getTime() - updated.getTime() > Utils.minRefreshTime;
	}

	/**
	 * The Handler is created here on the main thread, so the empty message brings fillData back to
	 * that thread after the worker is done. !allLoaded is passed on, so updateArticles gets true
	 * until the footer has been tapped.
	 */
	private void load() {
		final ProgressDialog dialog = ProgressDialog.show(Utils.topActivity(activity), null,
				getString(R.string.refresh_progress_msg));
		final Handler h = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				fillData();
			}
		};
		(new Thread() {
			@Override
			public void run() {
				new NetworkXMLHandler().updateArticles(getApplicationContext(), feed, !allLoaded);
				dialog.dismiss();
				h.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Builds a new adapter on every fill rather than updating the old one, so a reload shows up as
	 * a different adapter object. The footer flag is moreAvailable && !allLoaded.
	 */
	private void fillData() {
		setListAdapter(new ArticleListAdapter(activity, droidDB.getArticles(feed.feedId, true),
				moreAvailable && !allLoaded, false));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ArticleListAdapter adapter = (ArticleListAdapter) getListAdapter();
		// allLoaded is set before load, so the fetch asks for the larger set and the refill drops
		// the footer.
		if (adapter.isFooter(position)) {
			allLoaded = true;
			load();
			return;
		}
		// Banner rows have no article
		Article arti = (Article) adapter.getItem(position);
		if (arti == null)
			return;
		Intent i = new Intent(Utils.topActivity(activity), ArticleViewActivity.class);
		i.putExtra(Utils.bundleTitle, arti.title);
		i.putExtra(Utils.bundleDescription, arti.description);
		i.putExtra(Utils.bundleDate, Utils.SimpleDateLongFormat.format(arti.date));
		i.putExtra(Utils.bundleLink, arti.link);
		i.putExtra(Utils.bundleArticleId, arti.articleId);
		i.putExtra(Utils.bundleFeedId, arti.feedId);
		i.putExtra(Utils.bundleCallingClass, this.getLocalClassName());
		i.putExtra(Utils.bundleFeedTitle, feed.title);
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, 1, 1, R.string.refresh).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, 2, 2, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);
		// Item 1 refreshes: the saved list only rereads the database, and any other feed fetches
		// through load. Item 2 shows the about dialog, and unknown ids are consumed as well.
		switch (item.getItemId()) {
			case 1:
				if (feed.feedId == Utils.savedFeedId)
					fillData();
				else
					load();
				return true;
			case 2:
				Utils.aboutDialog(Utils.topActivity(activity));
				return true;
			default:
				return true;
		}
	}
}
