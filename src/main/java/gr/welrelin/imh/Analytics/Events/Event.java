/*
 * Base analytics event: a name plus a string map of attributes, filled by the setters and handed
 * by send() to the AnalyticsManager singleton. Subclasses set name in their constructor and call
 * one setter.
 */
package gr.welrelin.imh.Analytics.Events;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Event {
    public String name; // Event name, set by subclass.
    public Map<String, String> attributes = new HashMap<>();

    public void send() {
        AnalyticsManager.getInstance().sendEvent(this);
    }

    public void setContent(long contentId, String contentTitle, String contentCategory) {
        addAttribute(Attribute.CONTENT_ID, contentId);
        addAttribute(Attribute.CONTENT_TITLE, contentTitle);
        addAttribute(Attribute.CONTENT_CATEGORY, contentCategory);
    }

    public void setSearchTerm(String searchTerm) {
        addAttribute(Attribute.SEARCH_TERM, searchTerm);
    }

    public void setScreenName(String screenName) {
        addAttribute(Attribute.LISTVIEW, screenName);
    }

    private <T> void addAttribute(String key, T attribute) {
        // Every key gets a trailing space and every value becomes its String.valueOf text, so
        // contentId 42 is stored as "42" and a null title as "null"; a repeated key overwrites the
        // earlier value.
        attributes.put(key + " ", String.valueOf(attribute));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Type = %s\n", name));

        // HashMap iteration, so attribute lines print in no fixed order.
        Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            builder.append(String.format("Attribute[%s] = %s\n", pair.getKey(), pair.getValue()));
        }

        return builder.toString();
    }
}
