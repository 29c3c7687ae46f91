/*
 * Wraps a SQLite database with three tables: feeds, their articles, and media URLs per article.
 * Each media row carries both feed_id and article_id, so media can be removed per feed or per
 * article. The constructor opens one writable handle through the nested helper, and every insert,
 * update, delete and query goes through that handle. Deleting a feed or an article removes its
 * media rows first and then the parent rows. Dates are stored as text in
 * Utils.SimpleDateSaveFormat and parsed back on read.
 */
package gr.welrelin.imh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewsFeedDB {

	//
	// Static definitions
	//
	private  static final String DATABASE_NAME = "realnews";
	/**
	 * Any difference from the version stored on the device triggers onUpgrade, which wipes all
	 * three tables.
	 */
	private  static final int DATABASE_VERSION = 5;
	
	private  static final String FEEDS_TABLE = "feeds";
	private  static final String ARTICLES_TABLE = "articles";
	private  static final String ARTICLE_MEDIA_TABLE = "media";
	
	private  static final String CREATE_TABLE_FEEDS = "create table " +
			FEEDS_TABLE +
			" (feed_id integer primary key autoincrement," +
			" title text not null," +
			" url text not null," +
			" color text not null," +
			" frontpage integer," +
			" updated text not null," +
			" ads_url text," +
			" is_initial integer);";
	
	private  static final String CREATE_TABLE_ARTICLES = "create table " +
			ARTICLES_TABLE +
			" (article_id integer primary key autoincrement," +
			" feed_id int not null," +
			" title text not null," +
			" description text not null," +
			" date text not null," +
			" link text not null," +
			" guid integer," +
			" topnews integer);";
			
	/**
	 * There are no foreign keys; the delete methods themselves remove media before articles and
	 * articles before feeds.
	 */
	private  static final String CREATE_TABLE_ARTICLE_MEDIA = "create table " +
			ARTICLE_MEDIA_TABLE +
			" (media_id integer primary key autoincrement," +
			" feed_id int not null," +
			" article_id int not null," +
			" url text not null);";
			
	/**
	 * Column order matters: createFeedObject and getArticles read by index, so, for example, index
	 * 6 of feedAllFields must stay ads_url.
	 */
	private static final String[] feedAllFields = new String[] {"feed_id", "title", "url", "color", "frontpage", "updated", "ads_url", "is_initial"};
	private static final String[] articleAllFields = new String[] {"article_id", "feed_id", "title", "description", "date", "link", "guid", "topnews"};
	
	//
	// Context plumbing
	//
	private DatabaseHelper mOpenHelper;
	/**
	 * Stays null if opening fails, because the constructor swallows the SQLiteException.
	 */
	private SQLiteDatabase db;
	
	public NewsFeedDB(Context cntx) {
		mOpenHelper = new DatabaseHelper(cntx);
		try 
		{	
			db = mOpenHelper.getWritableDatabase();
			db.setLocale(Utils.dbLocale);
		} 
		catch (SQLiteException e) { }
	}

	
	/***** FEED MANAGEMENT *****/
	
	public long insertFeed(final String title, final URL url,
			final String color, final String ads_url,
			final int inFrontPage, final int isInitial)
	{
		// A new feed starts with the epoch as its updated time, so it reads as never refreshed
		// until updateFeedUpdatedTime runs; a null ads url is stored as empty text. Returns the
		// new row id, or -1 if the insert fails.
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", title);
		initialValues.put("url", url.toString());
		initialValues.put("color", color);
		initialValues.put("frontpage", inFrontPage);
		Date tempDate = new Date(0); // EPOCH date - 01/01/1970
		initialValues.put("updated", Utils.SimpleDateSaveFormat.format(tempDate));
		initialValues.put("ads_url", ads_url == null ? "" : ads_url);
		initialValues.put("is_initial", isInitial);
		
		return db.insert(FEEDS_TABLE, null, initialValues);
	}
	
	/**
	 * The frontpage value is the sort position used by getFeedsFrontPage, where 0 means the feed
	 * is left off the front page.
	 */
	public void updateFeedFrontPage(Long feedId, int inFrontPage)
	{
		String query = "UPDATE " + FEEDS_TABLE + " SET frontpage=" + Integer.toString(inFrontPage);
		query += " WHERE feed_id=" + feedId;
		db.execSQL(query);
	}
	
	/**
	 * Writes the current time, formatted and quoted, into the feed's updated column.
	 */
	public void updateFeedUpdatedTime(Long feedId)
	{
		Date tempDateNow = new Date();
		String query = "UPDATE " + FEEDS_TABLE + " SET updated='" + Utils.SimpleDateSaveFormat.format(tempDateNow);
		query += "' WHERE feed_id=" + feedId;
		db.execSQL(query);
	}
	
	/**
	 * Returns true only when a feed row was removed; the result of the article step is ignored.
	 */
	public boolean deleteFeed(Long feedId)
	{
		// First, delete ALL articles (and the media urls as well)
		deleteAllArticles(feedId);
		
		// Second, delete feed entity
		return db.delete(FEEDS_TABLE, "feed_id=" + feedId.toString(), null) > 0;
	}
	
	/**
	 * Stores one article and, only if that row insert succeeded, one media row per URL linked by
	 * the new article_id. date must be non-null because it is formatted before the insert. Returns
	 * the article row id, or -1.
	 */
	public long insertArticle(final Long feedId, final String title,
			final String description, final Date date, final String link,
			final long guid, final List<URL> media, final int topNews)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put("feed_id", feedId);
		initialValues.put("title", title);
		initialValues.put("description", description);
		initialValues.put("date", Utils.SimpleDateSaveFormat.format(date));
		initialValues.put("link", link);
		initialValues.put("guid", guid);
		initialValues.put("topnews", topNews);
		
		Long articleId = db.insert(ARTICLES_TABLE, null, initialValues);
		// Add media URLs
		if (articleId != -1)
			insertMediaUrls(feedId, articleId, media);

		return articleId;
	}
	
	/**
	 * Loads every article of the feed, including media, and returns the first with a matching
	 * guid, or null.
	 */
	public Article getArticle(Long feedId, Long guid) {
		List<Article> articles = getArticles(feedId, true);
		for (Article article : articles) {
			if (article.guid == guid) {
				return article;
			}
		}
		return null;
	}
	
	/**
	 * Each URL becomes its own row, in list order; an empty list inserts nothing, and insert
	 * results are not checked.
	 */
	public void insertMediaUrls(Long feedId, Long articleId, List<URL> media)
	{
		for (int i=0; i<media.size(); i++)
		{
			ContentValues initialValues = new ContentValues();
			initialValues.put("feed_id", feedId);
			initialValues.put("article_id", articleId);
			initialValues.put("url", media.get(i).toString());
			
			db.insert(ARTICLE_MEDIA_TABLE, null, initialValues);
		}
	}
	
	/**
	 * Returns true only if at least one article row was removed.
	 */
	public boolean deleteAllArticles(Long feedId)
	{
		// First, delete ALL urls
		deleteMediaUrlsForFeed(feedId);
		
		// Then delete ALL articles
		return db.delete(ARTICLES_TABLE, "feed_id=" + feedId.toString(), null) > 0;
	}
	
	public boolean deleteMediaUrlsForFeed(Long feedId)
	{
		return db.delete(ARTICLE_MEDIA_TABLE, "feed_id=" + feedId.toString(), null) > 0;
	}
	
	/**
	 * Runs the same two steps for a single article, selected by article_id.
	 */
	public boolean deleteArticle(Long articleId)
	{
		// First, delete ALL urls
		deleteMediaUrlsForArticle(articleId);
		
		// Then delete article
		return db.delete(ARTICLES_TABLE, "article_id=" + articleId.toString(), null) > 0;
	}
	
	public boolean deleteMediaUrlsForArticle(Long articleId)
	{
		return db.delete(ARTICLE_MEDIA_TABLE, "article_id=" + articleId.toString(), null) > 0;
	}

	/**
	 * Lists every feed except rows with is_initial set, ordered by frontpage when frontPage is
	 * true and unordered otherwise. Returns whatever was collected if a SQLException occurs.
	 */
	public List<Feed> getFeeds(boolean frontPage) {
		List<Feed> feeds = new ArrayList<Feed>();
		try 
		{
			Cursor c = db.query(FEEDS_TABLE, feedAllFields, "is_initial=0", null, null, null, frontPage ? "frontpage" : null);
			
			int numRows = c.getCount();
			c.moveToFirst();
			// The loop runs for the row count rather than testing moveToNext, so an empty cursor
			// yields an empty list.
			for (int i = 0; i < numRows; ++i)
			{
				feeds.add(createFeedObject(c));
				c.moveToNext();
			}
			c.close();
		}
		catch (SQLException e)    { }
		
		return feeds;
	}
	
	public List<Feed> getFeedsFrontPage()
	{
		List<Feed> feeds = new ArrayList<Feed>();
		try 
		{
			// Only feeds with a nonzero frontpage are listed, in ascending order, so stored values
			// 2, -1 and 1 come out as -1, 1, 2.
			Cursor c = db.query(FEEDS_TABLE, feedAllFields, "frontpage!=0 AND is_initial=0", null, null, null, "frontpage");
			
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				feeds.add(createFeedObject(c));
				c.moveToNext();
			}
			c.close();
		}
		catch (SQLException e)    { }
		
		return feeds;
	}
	
	public Feed getFeedFromUrl(String url) {
		Feed feed = null;
		try  {
			// Exact text match on url through a bound argument; if several rows match, only the
			// first is used, and null is returned when none does.
			Cursor c = db.query(FEEDS_TABLE, feedAllFields, "url=?", new String[] { String.valueOf(url) }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				feed = createFeedObject(c);
			}
			c.close();
		}
		catch (SQLException e)    {
			
		}
		return feed;
	}
	
	public Feed getFeedFromTitle(String feedTitle) {
		Feed feed = null;
		try  {
			// The same lookup, by exact title.
			Cursor c = db.query(FEEDS_TABLE, feedAllFields, "title=?", new String[] { String.valueOf(feedTitle) }, null, null, null);
			c.moveToFirst();
			if (c.getCount() > 0) {
				feed = createFeedObject(c);
			}
			c.close();
		}
		catch (SQLException e)    {
			
		}
		return feed;
	}
	
	/**
	 * 
	 * @return The initial (preloaded) feed
	 */
	public Feed getInitialFeed()
	{
		Feed initialFeed = null;
		try 
		{
			// If several rows have is_initial=1, the first returned row is used.
			Cursor c = db.query(FEEDS_TABLE, feedAllFields, "is_initial=1", null, null, null, null);
			
			c.moveToFirst();
			if(c.getCount() > 0)
				initialFeed = createFeedObject(c);
			c.close();
		}
		catch (SQLException e)    { }
		
		return initialFeed;
	}
	
	/**
	 * 
	 * @return Timestamp of last update op for feed
	 */
	public String getFeedLastUpdate(Long feedId)
	{
		// Stays empty when the feed id has no row or the query fails.
		String timestamp = "";
		try 
		{
			Cursor c = db.query(FEEDS_TABLE, new String[] {"updated"}, "feed_id=" + Long.toString(feedId), null, null, null, null);
			
			c.moveToFirst();
			if(c.getCount() > 0)
				timestamp = c.getString(0);
			c.close();
		}
		catch (SQLException e)    { }
		
		return timestamp;
	}

	/**
	 * Maps one row in feedAllFields order; a stored url that does not parse leaves url null.
	 * Integer flags become booleans by a nonzero test, so a frontpage of -1 also reads as
	 * inFrontPage true.
	 */
	private Feed createFeedObject(Cursor cursor)
	{
		Feed temp = new Feed();
		temp.feedId = cursor.getLong(0);
		temp.title = cursor.getString(1);
		try {
			temp.url = new URL(cursor.getString(2));
		} catch (MalformedURLException e) { }
		temp.color = cursor.getString(3);
		temp.inFrontPage = cursor.getInt(4) != 0;
		temp.updated = cursor.getString(5);
		temp.adsUrl = cursor.getString(6);
		temp.isInitial = cursor.getInt(7) != 0;
		
		return temp;
	}

	/**
	 * Rows for the feed with id Utils.savedFeedId come newest insert first (article_id DESC), and
	 * rows for other feeds come in unspecified order. dateString is rebuilt from the stored date
	 * in the short format, so callers see that form rather than the feed's original text. With
	 * fetchMedia false, media is left as Article sets it.
	 */
	public List<Article> getArticles(Long feedId, boolean fetchMedia) {
		List<Article> articles = new ArrayList<Article>();
		try { 
			Cursor c = db.query(ARTICLES_TABLE, articleAllFields, "feed_id=" + feedId.toString(), null, null, null, 
					(feedId == Utils.savedFeedId) ?
							"article_id DESC" :
							null);
			
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				Article temp = new Article();
				temp.articleId = c.getLong(0);
				temp.feedId = c.getLong(1);
				temp.title = c.getString(2);
				temp.description = c.getString(3);
				String dateString = c.getString(4);
				temp.link = c.getString(5);
				temp.guid = c.getLong(6);
				temp.topNews = c.getInt(7) != 0;
				
				try {
					temp.date = Utils.SimpleDateSaveFormat.parse(dateString);
				} catch (ParseException e) { }
				temp.dateString = Utils.SimpleDateShortFormat.format(temp.date);
				
				// Fetch articles URLs (media)
				if (fetchMedia) {
					temp.media = getMedia(temp.articleId);
				}
				
				articles.add(temp);
				c.moveToNext();
			}
			c.close();
		 } 
		catch (SQLException e)    { }
		
		return articles;	
	}
	
	/**
	 * Scans articles with feed_id -3 and returns the article_id of the first one with the given
	 * guid, or -1 if none matches or the query fails.
	 */
	public long getSavedArticle(long guid) {
		long articleId = -1;
		try { 
			Cursor c = db.query(ARTICLES_TABLE,
						new String[] { "article_id", "guid" },
						"feed_id=-3", null, null, null, null);
			
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				long tempGuid = c.getLong(1);
				if (tempGuid == guid) {
					articleId = c.getLong(0);
					break;
				}
				c.moveToNext();
			}
			c.close();
		} 
		catch (SQLException e)    { }
		
		return articleId;
	}
	
	/**
	 * A stored url that does not parse ends the loop, and the URLs read up to that point are
	 * returned.
	 */
	public List<URL> getMedia(Long articleId) {
		List<URL> media = new ArrayList<URL>();
		try { 
			Cursor c = db.query(ARTICLE_MEDIA_TABLE,
					new String[] { "media_id", "article_id", "url" },
					"article_id=" + articleId.toString(), null, null, null, null);
			
			int numRows = c.getCount();
			c.moveToFirst();
			for (int i = 0; i < numRows; ++i)
			{
				media.add(new URL(c.getString(2)));
				c.moveToNext();
			}
			c.close();
		} 
		catch (SQLException e) { }
		catch (MalformedURLException e) { }
		
		return media;
	}
	
	/**
	 * 
	 * Database helper
	 *
	 */
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(CREATE_TABLE_FEEDS);
			db.execSQL(CREATE_TABLE_ARTICLES);
			db.execSQL(CREATE_TABLE_ARTICLE_MEDIA);
		}

		/**
		 * The helper calls this when the stored version differs, and equal versions do nothing;
		 * otherwise all three tables are dropped and recreated empty, losing every feed, article
		 * and media row.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (oldVersion != newVersion)
			{
				db.execSQL("DROP TABLE IF EXISTS " + FEEDS_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + ARTICLES_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + ARTICLE_MEDIA_TABLE);
				onCreate(db);
			}
		}
	}
}
