/*
 * Wraps a bitmap drawable together with a weak reference to an ImageFetcher, so the drawable can
 * report its fetcher without keeping that fetcher alive.
 */
package com.weldenix.android.magicviewcontroller.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

public class AsyncDrawable extends BitmapDrawable {
	final private WeakReference<ImageFetcher> fetcher;

	public AsyncDrawable(ImageFetcher fetcher) {
		super();
		this.fetcher = new WeakReference<ImageFetcher>(fetcher);
	}

	public AsyncDrawable(Resources res, Bitmap bitmap, ImageFetcher fetcher) {
		super(res, bitmap);
		this.fetcher = new WeakReference<ImageFetcher>(fetcher);
	}

	/**
	 * Returns null once the fetcher has been garbage collected.
	 */
	public ImageFetcher getBitmapWorkerTask() {
		return fetcher.get();
	}
}
