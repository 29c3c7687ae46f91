/*
 * Attribute key names shared by Event's setters; Event adds a trailing space to each before
 * storing it.
 */
package gr.welrelin.imh.Analytics.Events;

public interface Attribute {
    String CONTENT_ID = "Content Id";
    String CONTENT_TITLE = "Content Title";
    String CONTENT_CATEGORY = "Content Category";
    String SEARCH_TERM = "Search Term";
    String LISTVIEW = "Listview";
}
