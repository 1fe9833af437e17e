package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide memory cache of decoded bitmaps, keyed by URL or asset name. Least recently used
 * bitmaps are dropped once the cache holds an eighth of the app's memory class. LruCache is
 * synchronized, so fetch tasks and the UI thread can share it.
 */
public class ImageCache extends LruCache<String, Bitmap> {
	private static ImageCache instance;

	private ImageCache(int maxBytes) {
		super(maxBytes);
	}

	/**
	 * Synchronized so that two threads cannot create two caches. Only the first caller's context
	 * is used.
	 */
	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			// The memory class is in megabytes, for example 64 gives an 8 MB cache.
			instance = new ImageCache(Utils.getMemoryClass(context) * 1024 * 1024 / 8);
		}
		return instance;
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		// Must be in bytes, like the limit, and must not change while the bitmap is cached, or
		// LruCache's size count drifts.
		return Utils.getBitmapSize(bitmap);
	}
}
