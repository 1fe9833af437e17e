package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

// SKELETON placeholder: replaced by the controls helper.
public class TrainSpeedSlider extends BaseControl {
    public TrainSpeedSlider(Context context, MotionListener listener) {
        super(context, listener);
    }

    public static TrainSpeedSlider create(Context context, MotionListener listener) {
        return new TrainSpeedSlider(context, listener);
    }

    public static Drawable getImage(Context context, int w, int h, int color) {
        return new BitmapDrawable(context.getResources(), Bitmap.createBitmap(Math.max(1, w), Math.max(1, h), Bitmap.Config.ARGB_8888));
    }

    @Override
    protected void initControl() {
    }

    @Override
    public boolean onTouch(android.view.View v, android.view.MotionEvent event) {
        return false;
    }
}
