/*
 * Shared Robolectric harness. Before each test it clears two static singletons and starts a
 * PortalServer; after each it waits for the app's own threads to finish, then stops the server.
 * The helpers poll the main looper against a deadline and pick started activities out by class.
 * They then build each activity from its intent, so a test follows the app from SplashActivity on.
 */
package gr.welrelin.imh;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import newsportal.PortalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Starts the portal stand-in for each test and drives the app from its start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        // The sandbox keeps the app's static singletons between tests; each test gets fresh ones.
        for (String[] field : new String[][] {{"GlobalApp", "surveysDB"}, {"NotificationHandler", "notificationHandler"}}) {
            // Each pair names a class in the app package and a static field in it; setAccessible
            // lets reflection clear it whatever its access modifier.
            java.lang.reflect.Field f = Class.forName("gr.welrelin.imh." + field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        // A new server per test, stopped again in stopPortal.
        portal = PortalServer.start();
    }

    @After
    public void stopPortal() {
        // The app's background work ends within its own test: a dialog dismissed late would reach the next one.
        idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
                && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("gr.welrelin.imh."))));
        // One more idle delivers what those threads posted last, such as list refills, before the
        // server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        portal.stop();
    }

    protected static GlobalApp app() {
        return (GlobalApp) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, letting background threads work, until the condition holds. */
    protected static void idleUntil(BooleanSupplier condition) {
        // Fifteen seconds in all. The condition is checked after each idle, so one that already
        // holds returns after a single idle without sleeping.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                // The pause gives background threads time to run between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app starts an activity of that type; others, such as the survey, are passed over. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        // The one-element array lets the lambda hand back the intent it found. Each poll consumes
        // one started intent, so intents of other types are dropped for good.
        Intent[] next = new Intent[1];
        idleUntil(() -> {
            next[0] = shadowOf(app()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null
                    && next[0].getComponent().getClassName().equals(type.getName());
        });
        return next[0];
    }

    /** The launch: the splash loads the portal's data and opens the tabs screen. */
    protected static TabsActivity launch() {
        // setupActivity takes the splash through its lifecycle; the activity it starts is then
        // found by nextStarted.
        Robolectric.setupActivity(SplashActivity.class);
        return open(TabsActivity.class);
    }

    /** Opens the next activity of that type that the app starts. */
    protected static <T extends Activity> T open(Class<T> type) {
        // Built from the very intent the app started, so the activity sees the app's extras.
        return Robolectric.buildActivity(type, nextStarted(type)).setup().get();
    }
}
