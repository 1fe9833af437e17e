package com.solvara.android.controls;

/** Bitmap sizes of the drive controls. */
class ControlUtils {
    /**
     * The width of a control's bitmap for a control {@code width} design units wide.
     */
    static int bitmapWidth(int width) {
        // The scaled size is truncated to whole pixels.
        return ScreenUtils.scaleSize(width);
    }
}
