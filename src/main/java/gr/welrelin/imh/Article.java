/*
 * Plain data holder for one feed article; the constructor sets the text fields to empty strings
 * and media to an empty list, and leaves date null and the ids at zero.
 */
package gr.welrelin.imh;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Article {

    public String title;
    public String description;
    public Date date;
    public String dateString;

    public String link;
    public List<URL> media;

    // Extra Fields
    public long feedId;
    public long articleId;
    public boolean topNews;
    public long guid;

    public Article() {
        super();
        this.title = "";
        this.description = "";
        this.date = null;
        this.dateString = "";
        this.link = "";
        this.media = new ArrayList<URL>();
        this.topNews = false;
    }

}
