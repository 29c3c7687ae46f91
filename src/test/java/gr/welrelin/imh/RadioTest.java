/*
 * Tests the header's radio control against Robolectric's ShadowMediaPlayer. The stream URL is
 * registered with either a duration or an exception, and then the control is clicked. The icon
 * resource, enabled state and player state are checked as the control goes from wait to pause to
 * play. The before and after methods switch the shadow to emulate a device's state checks for this
 * class only. player() reads GlobalApp's private mp field by reflection.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RadioTest extends AppTestBase {
    /**
     * Must equal the data source the app sets, or the shadow has no media info for it.
     */
    private static final DataSource STREAM = DataSource.toDataSource("http://iphone.live24.gr/realfm");

    private static final String STATES = "robolectric.shadowMediaPlayer.invalidStateBehavior";

    /** A device's player throws IllegalStateException when called in a wrong state; the shadow's default is silent. */
    @Before
    public void emulateStates() {
        System.setProperty(STATES, "EMULATE");
    }

    @After
    public void silentStates() {
        // Clearing restores the silent default for later test classes in the same JVM.
        System.clearProperty(STATES);
    }

    private static int icon(ImageView radio) {
        // Returns the drawable resource that the icon was made from.
        return shadowOf(radio.getDrawable()).getCreatedFromResId();
    }

    private static MediaPlayer player() throws Exception {
        java.lang.reflect.Field mp = GlobalApp.class.getDeclaredField("mp");
        mp.setAccessible(true);
        return (MediaPlayer) mp.get(app());
    }

    @Test
    public void theHeaderControlPlaysAndStopsTheStream() throws Exception {
        // The stream lasts 120000 ms and has a 0 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(STREAM, new ShadowMediaPlayer.MediaInfo(120000, 0));
        ImageView radio = launch().findViewById(R.id.radio_play);

        radio.performClick();
        // Right after the click, the control shows the wait icon and stays disabled until
        // preparation ends.
        assertEquals(R.drawable.iradio_wait, icon(radio));
        assertFalse(radio.isEnabled());
        idleUntil(() -> icon(radio) == R.drawable.iradio_pause);
        assertTrue(player().isPlaying());
        assertTrue(radio.isEnabled());

        // Stopping re-enables the control with the play icon and clears both the player's and the
        // app's playing state.
        radio.performClick();
        idleUntil(radio::isEnabled);
        assertEquals(R.drawable.iradio_play, icon(radio));
        assertFalse(player().isPlaying());
        assertFalse(app().isPlaying);
    }

    @Test
    public void aStreamItCannotPlayShowsTheFailureAndThePlayIcon() throws Exception {
        // setDataSource for the stream throws this IOException.
        ShadowMediaPlayer.addException(STREAM, new java.io.IOException("unreachable"));
        ImageView radio = launch().findViewById(R.id.radio_play);
        radio.performClick();
        // Both the toast and the re-enabled control are awaited before anything is checked.
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && radio.isEnabled());
        assertEquals(app().getString(R.string.radio_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.iradio_play, icon(radio));
        assertFalse(app().isPlaying);
    }
}
