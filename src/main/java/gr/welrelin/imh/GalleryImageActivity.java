/*
 * Shows the images attached to one article in a horizontal gallery. onCreate takes the article id
 * from saved state or, on first launch, from the intent extras, and finishes if none was found.
 * Otherwise it loads the article's media URLs from the news feed database into the media field and
 * binds an ImageAdapter, which reads that same list. Each gallery cell asks the application's
 * shared image queue for its bitmap and shows either the cached image or a placeholder with a
 * spinner until the load callback arrives. onSaveInstanceState writes the id back so a recreated
 * activity does not depend on the intent.
 */
package gr.welrelin.imh;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class GalleryImageActivity extends Activity {
    /**
     * -1 means no article; onCreate finishes on this value. A missing key in non-null extras
     * yields 0, not -1, so only null extras keep the sentinel.
     */
    private long articleId = -1;
    /**
     * Filled in onCreate before the adapter is created, so getCount can read it.
     */
    private List<URL> media = null;

    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("article_id", articleId);
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.gallery_images, null);
        setContentView(mainView);

        if (savedInstanceState != null)
            this.articleId = savedInstanceState.getLong("article_id");
        else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                this.articleId = extras.getLong("article_id");
            }
        }

        if (articleId == -1) {
            finish();
        }
        else {
            // Must run before the adapter is bound, since every adapter method indexes this list.
            this.media = GlobalApp.getNewsFeedDb().getMedia(articleId);


            Gallery gallery = (Gallery) findViewById(R.id.gallery);


            ImageAdapter adapter = new ImageAdapter(this);
            gallery.setAdapter(adapter);
        }
    }

    public class ImageAdapter extends BaseAdapter {
        private LayoutInflater inflater = null;

        public ImageAdapter(Context context) {
            super();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return media.size();
        }

        public Object getItem(int position) {
            // Returns the position itself rather than the URL; callers needing the URL must index
            // media.
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells keep their inflated layout, so inflation happens only for fresh ones.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.gallery_image_item, null);

            final ImageView image = (ImageView) convertView.findViewById(R.id.photo);
            final ProgressBar progress = (ProgressBar) convertView.findViewById(R.id.progress);
            GlobalApp globalApp = (GlobalApp)getApplicationContext();
            LoadImagesQueue iq = globalApp.getImagesQueue();
            Bitmap bitmap = null;
            // The row is tagged with its image, so a late image meant for a recycled row is dropped.
            image.setTag(media.get(position).toString());
            try {
                // Passing true and a listener: a non-null return means the bitmap was ready now,
                // and a null return means the listener will be called later with the bitmap and
                // its link.
                bitmap = iq.loadImage(true, media.get(position).toString(), new LoadImagesQueue.ImageLoadedListener() {
                    public void imageLoaded(Bitmap bm, String link) {
                        if (!link.equals(image.getTag()))
                            return;
                        progress.setVisibility(View.GONE);
                        image.setImageBitmap(bm);
                    }
                });
            } catch (MalformedURLException e) {}
            if (bitmap != null) { //in cache
                progress.setVisibility(View.GONE);
                image.setImageBitmap(bitmap);
            }
            else { //did not go in cache
                progress.setVisibility(View.VISIBLE);
                image.setImageResource(R.drawable.photo_placeholder);
            }

            return convertView;
        }
    }
}
