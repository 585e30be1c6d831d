/*
 * Downloads bitmaps by URL on the shared AsyncTask thread pool and keeps each decoded one in a
 * per-instance map. A repeat request for that URL is then answered at once from the map. Otherwise
 * the call returns null, and the callback runs on the main thread only after a successful decode.
 * A failed download is neither cached nor reported.
 */
package com.raltedex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
	private Map<String, Bitmap> imageCache = new HashMap<>();

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, String imageUrl);
	}

	public AsyncImageLoader(Context context) {
	}

	/** Gives the cached picture, else null, and later the loaded one to callback. */
	public Bitmap loadBitmap(final String imageUrl, final ImageCallback callback) {
		if (imageCache.containsKey(imageUrl))
			return imageCache.get(imageUrl);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try (InputStream in = new URL(imageUrl).openStream()) {
					return BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageCache.put(imageUrl, bitmap);
					callback.imageLoaded(bitmap, imageUrl);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return null;
	}
}
