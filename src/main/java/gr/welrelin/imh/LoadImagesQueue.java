/*
 * Fetches images off the main thread and caches the decoded bitmaps by size and URL. loadImage
 * either answers from the cache or queues a task. The task downloads and decodes the image, stores
 * it, then posts the listener call to the main looper. Both callers and the worker touch the map,
 * so every access locks on it. clear empties the map but leaves queued tasks running, and those
 * refill it.
 */
package gr.welrelin.imh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads images one after another on a single background thread and keeps them in a memory
 * cache. fullSize is true for the gallery's images; list thumbnails (false) are decoded down to
 * about thumbnailSize pixels, so both are cached apart.
 */
public class LoadImagesQueue {

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap, String url);
	}

	private static final int thumbnailSize = 120;

	private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private final ExecutorService queue = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns the cached image at once; otherwise null, and the listener gets the image later on
	 * the main thread. A failed download calls no listener.
	 */
	public Bitmap loadImage(final boolean fullSize, final String url, final ImageLoadedListener listener)
			throws MalformedURLException {
		// The boolean prefix keeps the two sizes apart: the same image is cached under "false"
		// plus the URL and "true" plus the URL.
		final String key = fullSize + url;
		synchronized (cache) {
			// Two calls for the same uncached key both miss here and both queue a download; the
			// later put replaces the earlier bitmap.
			if (cache.containsKey(key))
				return cache.get(key);
		}
		// Parsed on the caller's thread, so a malformed URL throws to the caller before anything
		// is queued.
		final URL imageUrl = new URL(url);
		queue.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = download(imageUrl, fullSize);
				if (bitmap == null)
					return;
				synchronized (cache) {
					cache.put(key, bitmap);
				}
				mainHandler.post(new Runnable() {
					public void run() {
						listener.imageLoaded(bitmap, url);
					}
				});
			}
		});
		return null;
	}

	public void clear() {
		synchronized (cache) {
			cache.clear();
		}
	}

	/**
	 * The whole body is read into memory first, because the thumbnail path decodes the same bytes
	 * twice.
	 */
	private Bitmap download(URL url, boolean fullSize) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(Utils.timeoutNetworkConnect);
			connection.setReadTimeout(Utils.timeoutNetworkReadMedia);
			InputStream is = connection.getInputStream();
			Utils.copyStream(is, bytes);
			is.close();
		} catch (IOException e) {
			return null;
		}
		byte[] data = bytes.toByteArray();
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (!fullSize) {
			// The first pass reads only the dimensions. inSampleSize is the larger side divided by
			// 120, at least 1: a 1000x600 image gives 8 and decodes at about 125x75, while a
			// 100-pixel image gives 0, which is raised to 1.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / thumbnailSize);
			options.inJustDecodeBounds = false;
		}
		// Returns null when the bytes are not a decodable image; loadImage then treats it like a
		// failed download.
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
