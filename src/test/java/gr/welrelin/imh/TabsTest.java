/*
 * Tests the tabs screen. The header's menu button opens the options menu of the current tab's
 * activity. The chosen tab is saved when the screen finishes and restored by the next one. The
 * About page renders the raw about resource with the version filled in. Tab activities are fetched
 * from the tabs screen's LocalActivityManager by tag.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TabsTest extends AppTestBase {

    /** Clicks the header's menu button and returns the menu it opened on the tab's activity. */
    private static Menu openMenu(TabsActivity tabs, String tag) {
        tabs.getTabHost().setCurrentTabByTag(tag);
        Activity tab = tabs.getLocalActivityManager().getActivity(tag);
        // A null menu before the click proves that the button, not something earlier, built the
        // menu.
        assertNull(shadowOf(tab).getOptionsMenu());
        tabs.findViewById(R.id.radio_button).performClick();
        return shadowOf(tab).getOptionsMenu();
    }

    @Test
    public void theMenuButtonOpensTheCurrentTabsMenu() {
        TabsActivity tabs = launch();
        Menu menu = openMenu(tabs, "tab2");
        // tab2 has four items with select_category first; tab4 has one.
        assertEquals(4, menu.size());
        assertEquals(tabs.getString(R.string.select_category), menu.getItem(0).getTitle().toString());
        assertEquals(1, openMenu(tabs, "tab4").size());
    }

    @Test
    public void finishingRemembersTheTabAndTheNextScreenOpensOnIt() {
        // The splash starts the tabs screen, which is then built from that intent.
        Robolectric.setupActivity(SplashActivity.class);
        ActivityController<TabsActivity> screen =
                Robolectric.buildActivity(TabsActivity.class, nextStarted(TabsActivity.class)).setup();
        screen.get().getTabHost().setCurrentTabByTag("tab3");
        // Pausing without finishing saves nothing, so the saved tab stays -1.
        screen.pause().resume();
        assertEquals(-1, app().getSavedTab());

        screen.get().finish();
        // Pausing a finishing screen saves the current tab's index; tab3 is index 2.
        screen.pause();
        assertEquals(2, app().getSavedTab());

        // Built with no intent, the new screen opens on the saved tab, and its menu button serves
        // tab3.
        TabsActivity again = Robolectric.buildActivity(TabsActivity.class).setup().get();
        assertEquals("tab3", again.getTabHost().getCurrentTabTag());
        again.findViewById(R.id.radio_button).performClick();
        assertNotNull(shadowOf(again.getLocalActivityManager().getActivity("tab3")).getOptionsMenu());
    }

    @Test
    public void aboutShowsTheRawPageWithTheVersionName() throws Exception {
        TabsActivity tabs = launch();
        // Menu item id 2 of tab3's menu opens the About page.
        openMenu(tabs, "tab3").performIdentifierAction(2, 0);

        AboutActivity about = open(AboutActivity.class);
        WebView message = about.findViewById(R.id.message);
        String page = new String(about.getResources().openRawResource(R.raw.about).readAllBytes(), "UTF-8");
        // The WebView data must be the raw page, read as UTF-8, with {version} replaced by 1.0.
        assertEquals(page.replace("{version}", "1.0"), shadowOf(message).getLastLoadDataWithBaseURL().data);
    }
}
