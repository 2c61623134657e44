/*
 * Lazily builds one process-wide Volley request queue and an ImageLoader backed by an in-memory
 * cache. Every caller gets the same instance from getInstance, then either loads images through
 * the loader or adds requests to the shared queue.
 */
package com.solviza.android.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app-wide Volley request queue and the image loader that runs on it.
 */
public class ImageQueue {
	private static ImageQueue instance;

	private final RequestQueue requestQueue;
	private final ImageLoader imageLoader;

	private ImageQueue(Context context) {
		// The application context is used, so the long-lived queue holds no reference to the
		// calling activity.
		requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
			// LruCache without a sizeOf override counts entries, so this keeps the 40 most
			// recently used bitmaps whatever their byte size.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(40);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
	}

	/**
	 * Synchronized, so two first calls from different threads cannot build two queues. The context
	 * is only read on the first call.
	 */
	public static synchronized ImageQueue getInstance(Context context) {
		if (instance == null) {
			instance = new ImageQueue(context);
		}
		return instance;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public <T> void addRequestToQueue(Request<T> request) {
		requestQueue.add(request);
	}
}
