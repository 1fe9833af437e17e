package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.graphics.Bitmap;

// SKELETON placeholder: replaced by the framework helper.
public class ImageDiskCache {
    private static ImageDiskCache instance;

    public static synchronized ImageDiskCache getInstance(Context context, String uniqueName) {
        if (instance == null) {
            instance = new ImageDiskCache();
        }
        return instance;
    }

    public Bitmap getBitmap(String key) { return null; }
    public String getUniqueFilename(String urlOrName) { return String.valueOf(urlOrName.hashCode()); }
    public void put(String key, Bitmap bitmap) { }
    public void flushImageCache() { }
}
