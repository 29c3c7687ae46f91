/*
 * Resolves the launcher intent from the package manager and sets up that activity. It then opens
 * the tabs screen that activity leads to and renders the window into target/start-screen.png.
 * Last, it prints the titles of tab1's articles. It asserts nothing, so a failure shows only as an
 * exception or a timeout.
 */
package gr.welrelin.imh;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): the host's part only. Launches the manifest's launcher activity with the
 * portal stand-in running, then shows what the tabs screen holds.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The class name comes from the manifest, so a different launcher activity needs no change
        // here.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class),
                launcher).setup();
        TabsActivity tabs = open(TabsActivity.class);
        // An always-true condition still idles the main looper once, so pending posts run before
        // the screen is drawn.
        idleUntil(() -> true);

        View screen = tabs.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; real pixels come from the native
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        ArticleListAdapter tab1 = (ArticleListAdapter) ((ListActivity) tabs.getLocalActivityManager().getActivity("tab1"))
                .getListAdapter();
        // Footer and banner rows are skipped; only rows holding an Article are printed.
        for (int i = 0; i < tab1.getCount(); i++)
            if (!tab1.isFooter(i) && tab1.getItem(i) != null)
                System.out.println(((Article) tab1.getItem(i)).title);
    }
}
