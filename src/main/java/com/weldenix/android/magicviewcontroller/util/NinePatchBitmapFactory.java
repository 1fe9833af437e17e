package com.weldenix.android.magicviewcontroller.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// SKELETON placeholder: replaced by the framework helper.
public class NinePatchBitmapFactory {
    public static Drawable createNinePatchWithCapInsets(Resources res, Bitmap bitmap, Rect capInsets, String srcName) {
        return new BitmapDrawable(res, bitmap);
    }
}
