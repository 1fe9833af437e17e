package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one image by URL or asset name off the UI thread and sets it as the view's background.
 * Result 1 means a bitmap was found, 0 means every source failed.
 */
public class ImageFetcher extends AsyncTask<String, Void, Integer> {
	private Context context;
	private ImageCache memoryCache;
	private ImageDiskCache diskCache;
	/**
	 * Held weakly so a pending fetch does not keep a discarded view alive.
	 */
	private final WeakReference<View> imageViewRef;
	private Bitmap bitmap;
	public String data = "";

	public ImageFetcher(Context context, View imageView) {
		this.context = context;
        imageViewRef = new WeakReference<View>(imageView);
        memoryCache = ImageCache.getInstance(this.context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		String url = params[0];
		// Records the request on the task so other code can compare it with a new one for the same
		// view.
		data = url;
		diskCache = ImageDiskCache.getInstance(context, "mvc");

		try {
			/*
			 * First, the Fetcher will attempt to retrieve the image from the cache.
			 * It first tries to get the image from memory cache, then from the disk cache,
			 * then it tries to get the image from asset, then it will finally download
			 * the image from its URL.
			 */

			bitmap = memoryCache.get(url);
			if (bitmap != null) return 1;  // okay, found the bitmap from cache

			// disk cache lookup
			bitmap = diskCache.getBitmap(diskCache.getUniqueFilename(url));

			if (bitmap != null) {
				 // okay, found the bitmap from cache		
				return 1;
			} else {
				// doesn't exist from cache, we try to load the bitmap from asset
				bitmap = loadBitmapFromAssets(url);
				if (bitmap != null) {
					//found the bitmap from asset
					memoryCache.put(url, bitmap);
					// Writes to both caches, so the next request for the same name stops at the
					// memory or disk lookup.
					diskCache.put(diskCache.getUniqueFilename(url), bitmap);

					// flush cache files to disk
					diskCache.flushImageCache();

					return 1;
				} else {
					// if not found from asset, download from URL
					bitmap = downloadBitmap(url);
				
					if (bitmap != null) {
						// download success
						memoryCache.put(url, bitmap);
						diskCache.put(diskCache.getUniqueFilename(url), bitmap);

						// flush cache files to disk
						diskCache.flushImageCache();
						return 1;
					} else {
						return 0;
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends here and falls through to a result of 0.
			e.printStackTrace();
		}

        return 0;
	}

	@Override
    protected void onPostExecute(Integer result) {
        // A cancelled task still reaches this point, so the bitmap is dropped before it can be
        // applied.
        if (isCancelled()) {
            bitmap = null;
        }

        if (result == 1 && imageViewRef != null && bitmap != null) {
            final View view = imageViewRef.get();
            // The view may have been reused for another request. The bitmap is applied only if
            // this task is still the one attached to the view's background.
            final ImageFetcher fetcherTask = getBitmapWorkerTask(view);
            if (this == fetcherTask && view != null) {
                view.setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }

        super.onPostExecute(result);
    }

	/*
	 * An HTTP URL Connection is created to download the image in input stream,
	 * which is then decoded into a bitmap.
	 */
	private Bitmap downloadBitmap(String url_img) {
		URL url;
		Bitmap bmp = null;
		HttpURLConnection connection = null;
		
		try {
			url = new URL(url_img);

			// The disconnect below closes the stream and the connection. A null result from
			// decodeStream means the data was not a decodable image.
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream inp = connection.getInputStream();

			bmp = BitmapFactory.decodeStream(inp);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}

		return bmp;
	}

	/*
	 * An input stream is opened to load the image locally from the Asset folder,
	 * which is then decoded into a bitmap.
	 */
	private Bitmap loadBitmapFromAssets(String filename) {
		Bitmap bmp = null;

		try {
			// The URL string is also tried as an asset path, so a name missing from the assets
			// just gives null and the fetcher goes on to download.
			InputStream inp = context.getResources().getAssets().open(filename, AssetManager.ACCESS_BUFFER);
			bmp = BitmapFactory.decodeStream(inp);
			inp.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Returns the fetcher attached to the view through an AsyncDrawable background. It returns
	 * null for a null view or for any other kind of background.
	 */
	public static ImageFetcher getBitmapWorkerTask(View imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getBackground();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
			
		}
		return null;
	}

}
