/*
 * Checks two kinds of output. The first is the analytics hits, read back from Robolectric's log
 * records under each tracker's tag. The second is the URL encryption, whose output is
 * Base64-decoded and decrypted again. The first test launches the app and runs a search; the
 * second drives Encrypter directly.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class AnalyticsEncrypterTest extends AppTestBase {

    /**
     * Returns the messages logged under that tag in logging order; the assertions compare against
     * these lines.
     */
    private static List<String> sent(String tag) {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            hits.add(item.msg);
        return hits;
    }

    @Test
    public void eventsAndScreenNamesReachTheTrackers() {
        // The launch alone is expected to log the application event and tab1's screen view and
        // event, in that order.
        TabsActivity tabs = launch();
        // Unmapped "Application": no screen view; "CategoryList" (tab1): its label is the screen, sent first
        assertEquals(List.of("screen=null {t=event, ec=Application, ea=launch, el=, ev=0}",
                "screen=Κύριες Ειδήσεις {t=screenview}",
                "screen=Κύριες Ειδήσεις {t=event, ec=CategoryList, ea=, el=Κύριες Ειδήσεις, ev=0}"),
                sent("GoogleAnalytics"));

        // Switching to tab4 and pressing search should log the term to both trackers.
        tabs.getTabHost().setCurrentTabByTag("tab4");
        SearchActivity search = (SearchActivity) tabs.getLocalActivityManager().getActivity("tab4");
        ((EditText) search.findViewById(R.id.search_text)).setText("Βουλή");
        search.findViewById(R.id.search_button).performClick();
        assertTrue(sent("FirebaseAnalytics").contains("search Search_Term_=Βουλή"));
        assertTrue(sent("GoogleAnalytics").contains("screen=Search {t=event, ec=Search, ea=Βουλή, el=, ev=0}"));
    }

    @Test
    public void theQueryIsEncryptedAndDecryptsBack() {
        Encrypter encrypter = new Encrypter(app());
        String base = "http://www.newsportal.example/x";
        // A query of a multiple of 16 characters gets a trailing space
        for (String[] query : new String[][] {{"itemid=1045", "itemid=1045"}, {"srvid=1&items=50", "srvid=1&items=50 "}}) {
            String url = encrypter.encryptUrl(base + "?" + query[0]);
            assertTrue(url.startsWith(base + "?a="));
            // The encrypted part starts after "?a=", three characters past the base, and is
            // standard Base64 of the bytes decrypt reads.
            byte[] sent = Base64.getDecoder().decode(url.substring(base.length() + 3));
            assertEquals(query[1], encrypter.decrypt(new ByteArrayInputStream(sent)));
        }
        // A URL with no query, or with an empty one after "?", comes back unchanged.
        assertEquals(base, encrypter.encryptUrl(base));
        assertEquals(base + "?", encrypter.encryptUrl(base + "?"));
    }
}
