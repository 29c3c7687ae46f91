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
        return image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120;
    }

    @Test
    public void aListRowShowsThePortalsImage() {
        ListActivity tab1 = (ListActivity) launch().getLocalActivityManager().getActivity("tab1");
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
        assertEquals(article.guid % 3 + 1, gallery.getCount());
        for (int i = 0; i < gallery.getCount(); i++) {
            View item = gallery.getAdapter().getView(i, null, gallery);
            idleUntil(() -> shown(item.findViewById(R.id.photo)) && item.findViewById(R.id.progress).getVisibility() == View.GONE);
        }
    }

    @Test
    public void aLoadedImageIsCachedUntilClearedOrMemoryRunsLow() throws Exception {
        LoadImagesQueue queue = app().getImagesQueue();
        String url = "http://www.newsportal.example/images/1056_1.png";
        Bitmap[] loaded = new Bitmap[1];
        LoadImagesQueue.ImageLoadedListener listener = (bitmap, link) -> loaded[0] = bitmap;
        for (Runnable clear : new Runnable[] {queue::clear, app()::onLowMemory}) {
            loaded[0] = null;
            assertNull(queue.loadImage(false, url, listener));
            idleUntil(() -> loaded[0] != null);
            assertSame(loaded[0], queue.loadImage(false, url, listener));
            clear.run();
        }
        assertNull(queue.loadImage(false, url, listener));
    }
}
