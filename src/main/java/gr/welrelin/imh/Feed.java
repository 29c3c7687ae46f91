/*
 * A plain data holder for one stored feed, plus two display-only fields, logo and isLink, that
 * CategoriesActivity sets on its fixed link entries. All fields are public and are written
 * directly by callers.
 */
package gr.welrelin.imh;

import android.graphics.drawable.Drawable;

import java.net.URL;

/**
 * Model for table feeds
 */
public class Feed implements Cloneable {
	
	/** Feed ID */
	public long feedId;
	
	/** Feed title */
	public String title = null;
	
	/** Feed RSS URL */
	public URL url = null;

	/** Feed RSS URL Name */
	public String urlAsString = null;

	/** Feed color label */
	public String color = "#000000";
	
	/** Feed is in tab view? */
	public boolean inFrontPage = false;
	
	/** Feed is updated up to this date */
	public String updated = null;
	
	/** Feed ads URL */
	public String adsUrl = null;
	
	/** Feed created based on default */
	public boolean isInitial = false;

	/** logo displayed instead of title */
	public Drawable logo = null;

	/** isLink */
	public boolean isLink = false;

	public Feed() {
		super();
	}
	
	/**
	 * Copy of the feed's stored attributes
	 */
	public Feed clone() {
		// Builds a new Feed instead of calling super.clone, so urlAsString, logo and isLink keep
		// their defaults of null, null and false in the copy. The copy shares the same url, title
		// and other references as the original.
		Feed cloneFeed = new Feed();
		cloneFeed.feedId = this.feedId;
		cloneFeed.title = this.title;
		cloneFeed.url = this.url;
		cloneFeed.color = this.color;
		cloneFeed.inFrontPage = this.inFrontPage;
		cloneFeed.updated = this.updated;
		cloneFeed.adsUrl = this.adsUrl;
		cloneFeed.isInitial = this.isInitial;
		return cloneFeed;
	}
}
