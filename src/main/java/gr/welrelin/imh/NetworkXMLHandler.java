/*
 * Downloads XML over HTTP, parses it with SAX using this object as its own content handler, and
 * writes the result to the local news database. createFeed reads category elements into Feed
 * objects and reconciles them with the stored feeds, while updateArticles and updateArticle read
 * item elements into Article objects and store them. Each public parse method sets targetFlag
 * first, and that flag decides which elements the SAX callbacks react to. All parse state lives in
 * instance fields shared by the callbacks. loadActiveSurvey separately fetches a plain-text survey
 * from a URL held in the app's string resources.
 */
package gr.welrelin.imh;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class NetworkXMLHandler extends DefaultHandler {

	/**
	 * Values of targetFlag: category list parsing versus article item parsing.
	 */
	private static final int TARGET_FEED = 0;
	private static final int TARGET_ARTICLES = 1;

	/**
	 * Each flag is true between the start and end tag of its element; characters uses the flags to
	 * route text into currentArticle.
	 */
	private boolean inItem = false;
	private boolean inTitle = false;
	private boolean inDescription = false;
	private boolean inDate = false;
	private boolean inLink = false;
	private boolean inGuid = false;
	private boolean inTopNews = false;
	/**
	 * Collects guid text across characters calls; it is reset at each guid start tag and parsed to
	 * a long at the end tag.
	 */
	private String guidText;
	
	/**
	 * Filled by createFeed and readable by callers afterwards; compareNewFeeds removes entries
	 * matching stored feeds, so after a successful call it holds only the feeds that were
	 * inserted.
	 */
	public List<Feed> newFeeds;
	/**
	 * In feed mode this is the category being built; in article mode it is a clone of the feed
	 * being refreshed, whose feedId keys every insert.
	 */
	private Feed currentFeed;
	
	private List<Article> newArticles;
	/**
	 * Replaced at each item start tag, so after a parse it holds the last item read, which is what
	 * addNewArticle stores.
	 */
	private Article currentArticle;
	
	private int targetFlag;

	
	private NewsFeedDB droidDB = null;
	/**
	 * Static, so the parse step of updateArticles and updateArticle is serialised across all
	 * instances; downloads and database writes run outside it.
	 */
	private static Object lock = new Object();

	public void startElement(String uri, String localName, String qName, Attributes attrs)
	{
		// Matching on the trimmed local name is case-sensitive, so an element named "Item" falls
		// through every branch.
		String name = localName.trim();
		if (targetFlag == TARGET_FEED)
		{
			if (name.equals("category"))
			{
				// Each category element becomes a feed built from its url, name and
				// mobilebannerurl attributes; a malformed url leaves url null, and the check below
				// then drops the feed.
				currentFeed = new Feed();
				try {
					currentFeed.url = new URL(attrs.getValue("url"));
				} catch (MalformedURLException e) {
				}
				currentFeed.title = attrs.getValue("name");
				
				// Default
				currentFeed.color = "#000000";
				currentFeed.adsUrl = attrs.getValue("mobilebannerurl");

				// The flag is set before the keep check, so every category read while nothing has
				// been added yet is marked initial, and the first feed actually kept is the
				// initial one.
				if (newFeeds.isEmpty())
				{
					// Initial Feed - TopNews
					currentFeed.isInitial = true;
				}
				
				if (currentFeed.url != null  &&  currentFeed.title != null)
					newFeeds.add(currentFeed);
			}
			
		}
		else // TARGET_ARTICLES
		{
			if(name.equals("item"))
			{
				// inItem gates characters, so text outside any item, such as a channel title, is
				// ignored.
				inItem = true;
				currentArticle = new Article();
			}
			else if (name.equals("title"))
			{
				inTitle = true;
			}
			else if (name.equals("pubDate"))
			{
				inDate = true;
			}
			else if (name.equals("link"))
			{
				inLink = true;
			}
			else if (name.equals("description"))
			{
				inDescription = true;
			}
			else if (name.equals("guid"))
			{
				inGuid = true;
				guidText = "";
			}
			else if (name.equals("TopNews"))
			{
				inTopNews = true;
			}
			else if (name.equals("enclosure"))
			{
				// Each enclosure adds its url attribute to the open item's media list; a malformed
				// url is skipped.
				try {
					URL mediaUrl = new URL(attrs.getValue("url"));
					currentArticle.media.add(mediaUrl);
				} catch (MalformedURLException e) {
				}
			}
		}
	}

	public void endElement(String uri, String localName, String qName)
	{
		// Feed mode needs no end handling, because a category is complete at its start tag.
		if(targetFlag != TARGET_FEED)
		{
			String name = localName.trim();
			if (name.equals("title"))
			{
				inTitle = false;
			}
			else if (name.equals("pubDate"))
			{
				inDate = false;
			}
			else if (name.equals("link"))
			{
				inLink = false;
			}
			else if (name.equals("description"))
			{
				inDescription = false;
			}
			else if (name.equals("guid"))
			{
				inGuid = false;
				// A guid that is not a number leaves the article's guid unset.
				try {
					currentArticle.guid = Long.parseLong(guidText.trim());
				} catch (NumberFormatException e) {
				}
			}
			else if (name.equals("TopNews"))
			{
				inTopNews = false;
			}
			else if (name.equals("item"))
			{
				inItem = false;
				try {
					// The pubDate text is parsed only at the item's end tag, once every chunk has
					// been appended; if parsing fails, date is left as it was.
					currentArticle.date = Utils.SimpleDateRetrievedFormat.parse(currentArticle.dateString);
				} catch (ParseException e) {
				}
				newArticles.add(currentArticle);
			}
		}
	}

	/**
	 * SAX may split one element's text across several calls, so text fields and the guid's text
	 * append. topNews is assigned from a single chunk.
	 */
	public void characters(char[] ch, int start, int length){
		// Each chunk is appended to every field whose flag is set; for example, a title delivered
		// as "Breaking" and then " news" ends up as "Breaking news".
		String chars = new String(ch, start, length);

		if (inItem) {
			if(inDescription) {
				currentArticle.description += chars;
			} 
			if(inTitle) {
				currentArticle.title += chars;
			}
			if(inDate) {
				currentArticle.dateString += chars;
			}
			if(inLink) {
				currentArticle.link+= chars;
			}
			if (inTopNews) {
				currentArticle.topNews = chars.equals("Yes");
			}
			if (inGuid) {
				guidText += chars;
			}
		}
	}

	// Turn off resolution of external entities where the parser supports it
	private static void disableExternalEntities(XMLReader xr)
	{
		// A parser that does not support a feature throws SAXException here; it is swallowed, so
		// parsing still goes ahead.
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) { }
	}

	/**
	 * The Context must be the GlobalApp object, since it is cast to obtain the shared database.
	 * Network, parser and setup errors end the call quietly before compareNewFeeds, so the
	 * database is left unchanged.
	 */
	public void createFeed(Context activity, URL feedUrl)
	{
		targetFlag = TARGET_FEED;
		
		// Setup plumbing
		GlobalApp appInstance = (GlobalApp)activity;
		droidDB = appInstance.getNewsFeedDb();
		newFeeds = new ArrayList<Feed>();
		
		//
		// Parse XML
		//
		InputStream inputStream = null;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // element names are read from localName
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(this);

	        URLConnection urlConnection = feedUrl.openConnection();
	        urlConnection.setConnectTimeout(Utils.timeoutNetworkConnect);
	        urlConnection.setReadTimeout(Utils.timeoutNetworkReadCategories);
			urlConnection.connect();
			inputStream = urlConnection.getInputStream();
			
            InputSource is = new InputSource(inputStream);
            // Tells the parser to decode the response bytes as UTF-8.
            is.setEncoding("utf-8");
			xr.parse(is);
			
			// Compare new feeds to DB
			compareNewFeeds();
        }
		catch (IOException e) { }
		catch (SAXException e) { }
		catch (ParserConfigurationException e) { }
		finally
		{
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) { }
		}
	}

	/**
	 * Runs as two passes. The first deletes, with their articles, stored feeds that have no exact
	 * match in newFeeds and drops matched feeds from newFeeds; the second inserts whatever is
	 * left. A feed whose title, url, color or ads url changed is therefore deleted and reinserted,
	 * for example a new banner url gives it a fresh feed_id and its stored articles are gone. The
	 * feed with id Utils.savedFeedId is kept even when unmatched.
	 */
	private void compareNewFeeds()
	{
		List<Feed> oldFeeds = droidDB.getFeeds(false);
		
		// Clean old unaffiliated feeds
		for (Feed oldFeed : oldFeeds)
		{
			Feed newFeed = findFeed(newFeeds, oldFeed.title,
					oldFeed.url.toString(), oldFeed.color, oldFeed.adsUrl);
			if (newFeed == null)
			{
				// Old feed not in new feeds, clear data
				if (oldFeed.feedId != Utils.savedFeedId)
					// REAL NEWS is handled separately
					droidDB.deleteFeed(oldFeed.feedId);
			}
			else
			{
				// Removing here is possible because the loop iterates oldFeeds, not newFeeds.
				newFeeds.remove(newFeed);
			}
		}
		
		// Add/Update new (not an intersection) feeds
		for (Feed newFeed : newFeeds)
		{
			if (oldFeeds.isEmpty() &&
					Utils.defaultFrontPageSelections.contains(newFeed.url.toString()))
			{
				// ONLY ON INSTALLATION - no default front page flag is set
			}

			// The title is compared ignoring case against a fixed title. That feed is stored with
			// frontpage -1 and every other with 0, and is_initial comes from the parsed flag.
			if (newFeed.title.compareToIgnoreCase("ΡΟΗ ΕΙΔΗΣΕΩΝ") == 0)
			{
				// REAL NEWS is handled separately from other feeds
				droidDB.insertFeed(newFeed.title, newFeed.url, newFeed.color,
						newFeed.adsUrl, -1, newFeed.isInitial ? 1 : 0);
			}
			else
			{
				droidDB.insertFeed(newFeed.title, newFeed.url, newFeed.color,
						newFeed.adsUrl, 0, newFeed.isInitial ? 1 : 0);
			}
		}
	}

	/**
	 * Returns the first feed whose url text, title, color and ads url all equal the given values,
	 * or null. The given values are the receivers of equals, so they must be non-null.
	 */
	private Feed findFeed(List<Feed> feedsList, String title, String url, String color, String adsUrl)
	{
		for (Feed feed : feedsList)
		{
			if (url.equals(feed.url.toString())  &&
					title.equals(feed.title)  &&
					color.equals(feed.color)  &&
					adsUrl.equals(feed.adsUrl))
			{
				return feed;
			}
		}
		return null;
	}

	/**
	 * Stamps the feed's updated time before downloading, so it changes even when the fetch fails,
	 * then fetches a clone of the url with an items limit, parses it and replaces the feed's
	 * stored articles. The clone leaves the caller's Feed untouched. An active feed asks for
	 * Utils.maxListItems and any other feed for Utils.maxListTotalItems; for example, a limit of
	 * 20 turns "…?id=5" into "…?id=5&items=20", which needs the url to already carry a query.
	 */
	public void updateArticles(Context activity,
			final Feed feed, final boolean activeFeed)
	{
		targetFlag = TARGET_ARTICLES;
		
		// Setup plumbing
		droidDB = new NewsFeedDB(activity);
		currentFeed = feed.clone();
		newArticles = new ArrayList<Article>();
		
		// Update feed view time on DB
		droidDB.updateFeedUpdatedTime(currentFeed.feedId);

		// Limit articles loaded
		String numOfItems;
		if (activeFeed) {
			// Active feed
			numOfItems = Integer.toString(Utils.maxListItems);
		} else {
			// This is not an active feed
			numOfItems = Integer.toString(Utils.maxListTotalItems);
		}
		try {
			Log.i("TEST", "load " + feed.title + " " + numOfItems);
			currentFeed.url = new URL(currentFeed.url.toString() + "&items=" + numOfItems);
		} catch (MalformedURLException e) {
		}
		
		//
		// Parse XML
		//
		InputStream inputStream = null;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // element names are read from localName
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(this);

	        URLConnection urlConnection = currentFeed.url.openConnection();
	        Log.e("notification", currentFeed.url.toString());
	        urlConnection.setConnectTimeout(Utils.timeoutNetworkConnect);
	        urlConnection.setReadTimeout(Utils.timeoutNetworkReadArticles);
			urlConnection.connect();
			inputStream = urlConnection.getInputStream(); 
            InputSource is = new InputSource(inputStream);
            is.setEncoding("utf-8");

    		// Lock for data integrity
    		synchronized(lock){
    			xr.parse(is);
    		}
			// Reached only after a complete parse, so a failed download keeps the previously
			// stored articles.
			addNewArticles();
        }
		catch (IOException e) { }
		catch (SAXException e) { }
		catch (ParserConfigurationException e) { }
		finally
		{
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Follows the same flow as updateArticles, but takes an explicit URL with no items limit and
	 * inserts only the last parsed item, without clearing the feed's existing articles.
	 */
	public void updateArticle(Context activity, final Feed feed, URL feedUrl)
	{
		targetFlag = TARGET_ARTICLES;
		
		// Setup plumbing
		droidDB = new NewsFeedDB(activity);
		currentFeed = feed.clone();
		newArticles = new ArrayList<Article>();
		
		// Update feed view time on DB
		droidDB.updateFeedUpdatedTime(currentFeed.feedId);
		
		//
		// Parse XML
		//
		InputStream inputStream = null;
		try
		{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true); // element names are read from localName
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			xr.setContentHandler(this);

	        URLConnection urlConnection = feedUrl.openConnection();
	        urlConnection.setConnectTimeout(Utils.timeoutNetworkConnect);
	        urlConnection.setReadTimeout(Utils.timeoutNetworkReadArticles);
			urlConnection.connect();
			inputStream = urlConnection.getInputStream(); 
            InputSource is = new InputSource(inputStream);
            is.setEncoding("utf-8");

    		// Locking for data integrity
    		synchronized(lock){
    			xr.parse(is);
    		}
			addNewArticle();
        }
		catch (IOException e) { }
		catch (SAXException e) { }
		catch (ParserConfigurationException e) { }
		finally
		{
			try {
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Replaces rather than merges: the feed's articles and media are deleted first, then each
	 * parsed item is inserted in document order.
	 */
	private void addNewArticles()
	{
		droidDB.deleteAllArticles(currentFeed.feedId);
		for (Article art : newArticles)
			droidDB.insertArticle(currentFeed.feedId, art.title,
					art.description, art.date, art.link, art.guid, art.media, art.topNews ? 1 : 0);
		
	}
	
	private void addNewArticle()
	{
		droidDB.insertArticle(currentFeed.feedId, currentArticle.title,
				currentArticle.description, currentArticle.date, currentArticle.link,
				currentArticle.guid, currentArticle.media, currentArticle.topNews ? 1 : 0);
	}

	/**
	 * Reads the whole response body as text; the result is null when the fetch throws or the body
	 * is empty.
	 */
	public String loadActiveSurvey() {
		HttpURLConnection urlConnection = null;
		String surveyContent = null;
	    try {
			URLConnection conn = new URL(GlobalApp.getAppContext().getString(R.string.repository_of_active_surveys)).openConnection();
			urlConnection = (HttpURLConnection) conn;
			
			surveyContent = convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
        	if (surveyContent.isEmpty()) {
				surveyContent = null;
			}
        	Log.i("Survey", surveyContent);
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        if (urlConnection != null) {
	        	urlConnection.disconnect();
	        }
	    }
	    return surveyContent;
	}
	
	/**
	 * Reads line by line and appends a newline after each line, so a body "a\r\nb" comes back as
	 * "a\nb\n". Bytes are decoded with the default charset.
	 */
	private String convertStreamToString(InputStream is) {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append('\n');
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	        // Partial text is no survey: the empty result makes loadActiveSurvey return null.
	        sb.setLength(0);
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	}
}
