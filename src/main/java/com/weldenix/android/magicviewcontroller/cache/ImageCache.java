package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

// SKELETON placeholder: replaced by the framework helper.
public class ImageCache extends LruCache<String, Bitmap> {
    private static ImageCache instance;

    private ImageCache(int maxSize) { super(maxSize); }

    public static synchronized ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(4 * 1024 * 1024);
        }
        return instance;
    }
}
