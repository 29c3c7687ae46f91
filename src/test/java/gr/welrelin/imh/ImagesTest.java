/*
 * Tests image loading through the app's LoadImagesQueue. List rows and gallery items must end up
 * with the portal's 120-pixel-wide bitmap and hide their progress view. A recycled gallery row
 * must show the image of the position it was last bound to. The queue's cache must hold a bitmap
 * until clear() or the application's onLowMemory(). The load() helper keeps the queue's callback
 * result in a one-slot array, so the lambda can write it and idleUntil can poll it.
 */
package gr.welrelin.imh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ImagesTest extends AppTestBase {

    /** True once the view shows a portal image (120x90), not a placeholder. */
    private static boolean shown(ImageView image) {
        // Anything but a BitmapDrawable, or a bitmap of another width, counts as still loading.
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120;
    }

    /** Loads a gallery image and waits until the queue has handed it back. */
    private static Bitmap load(LoadImagesQueue queue, String url) throws Exception {
        Bitmap[] loaded = new Bitmap[1];
        // The return value is the bitmap when it is already cached; otherwise it is null and the
        // listener fills the slot later.
        loaded[0] = queue.loadImage(true, url, (bitmap, link) -> loaded[0] = bitmap);
        idleUntil(() -> loaded[0] != null);
        return loaded[0];
    }

    @Test
    public void aListRowShowsThePortalsImage() {
        ListActivity tab1 = (ListActivity) launch().getLocalActivityManager().getActivity("tab1");
        // A null convertView builds a fresh row, which starts its own image request.
        View row = tab1.getListAdapter().getView(0, null, tab1.getListView());
        idleUntil(() -> shown(row.findViewById(R.id.media_entry)));
    }

    @Test
    public void theGalleryShowsTheArticlesImages() {
        launch();
        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        Article article = db.getArticles(db.getInitialFeed().feedId, false).get(1);
        Gallery gallery = Robolectric.buildActivity(GalleryImageActivity.class,
                new Intent().putExtra("article_id", article.articleId)).setup().get().findViewById(R.id.gallery);
        // The gallery has guid % 3 + 1 items; for example, guid 1058 gives 2 + 1 = 3.
        assertEquals(article.guid % 3 + 1, gallery.getCount());
        for (int i = 0; i < gallery.getCount(); i++) {
            View item = gallery.getAdapter().getView(i, null, gallery);
            // Each item must show its bitmap and must also have hidden its progress view.
            idleUntil(() -> shown(item.findViewById(R.id.photo)) && item.findViewById(R.id.progress).getVisibility() == View.GONE);
        }
    }

    @Test
    public void aRecycledGalleryRowKeepsItsOwnImage() throws Exception {
        launch();
        NewsFeedDB db = GlobalApp.getNewsFeedDb();
        Article article = db.getArticles(db.getInitialFeed().feedId, true).get(1); // three images
        Gallery gallery = Robolectric.buildActivity(GalleryImageActivity.class,
                new Intent().putExtra("article_id", article.articleId)).setup().get().findViewById(R.id.gallery);
        LoadImagesQueue queue = app().getImagesQueue();
        load(queue, article.media.get(1).toString()); // after the gallery's own first requests
        // Clearing the cache makes the next load fetch a new bitmap object, so second can be told
        // apart from any earlier one.
        queue.clear();
        Bitmap second = load(queue, article.media.get(1).toString());

        View row = gallery.getAdapter().getView(0, null, gallery); // its image is still loading
        // The adapter reuses the row for position 1 while position 0's request is still pending.
        assertSame(row, gallery.getAdapter().getView(1, row, gallery));
        load(queue, article.media.get(0).toString()); // queued after the row's own request
        // The late result for position 0 must not replace the bitmap of position 1.
        assertSame(second, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap());
    }

    @Test
    public void aLoadedImageIsCachedUntilClearedOrMemoryRunsLow() throws Exception {
        LoadImagesQueue queue = app().getImagesQueue();
        String url = "https://www.newsportal.example/images/1056_1.png";
        Bitmap[] loaded = new Bitmap[1];
        LoadImagesQueue.ImageLoadedListener listener = (bitmap, link) -> loaded[0] = bitmap;
        // Runs twice, once for each way of emptying the cache. The assertNull at the start of the
        // second pass, and the one after the loop, show that each way emptied it.
        for (Runnable clear : new Runnable[] {queue::clear, app()::onLowMemory}) {
            loaded[0] = null;
            // Not cached yet: the call returns null now, and the bitmap arrives later through the
            // listener.
            assertNull(queue.loadImage(false, url, listener));
            idleUntil(() -> loaded[0] != null);
            // Now cached: the same bitmap comes back at once.
            assertSame(loaded[0], queue.loadImage(false, url, listener));
            clear.run();
        }
        assertNull(queue.loadImage(false, url, listener));
    }
}
