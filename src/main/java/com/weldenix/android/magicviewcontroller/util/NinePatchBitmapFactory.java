package com.weldenix.android.magicviewcontroller.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds nine-patch drawables from plain bitmaps, with the fixed edges given as cap insets.
 */
public class NinePatchBitmapFactory {
    // Res_png_9patch: header of 32 bytes, then the x divs, the y divs and one colour per region.
    private static final int HEADER_SIZE = 32;
    /**
     * Marks each region as not one solid colour, so the bitmap itself is drawn there.
     */
    private static final int NO_COLOR = 0x00000001;

    /**
     * capInsets holds the widths of the fixed left, top, right and bottom strips in bitmap pixels;
     * the middle [left, w-right) x [top, h-bottom) stretches. Returns null for a null bitmap.
     */
    public static NinePatchDrawable createNinePatchWithCapInsets(Resources res, Bitmap bitmap, Rect capInsets, String srcName) {
        if (bitmap == null) {
            return null;
        }
        // Example: a 100x40 bitmap with insets (10, 5, 10, 5) gives xDivs {10, 90} and yDivs {5,
        // 35}, which makes 3 x 3 = 9 regions.
        int[] xDivs = {capInsets.left, bitmap.getWidth() - capInsets.right};
        int[] yDivs = {capInsets.top, bitmap.getHeight() - capInsets.bottom};
        int numColors = (xDivs.length + 1) * (yDivs.length + 1);

        // For two divs per axis: 32 + 4 * (2 + 2 + 9) = 84 bytes. The chunk is read in the
        // device's own byte order.
        ByteBuffer chunk = ByteBuffer.allocate(HEADER_SIZE + 4 * (xDivs.length + yDivs.length + numColors))
                .order(ByteOrder.nativeOrder());
        chunk.put((byte) 1); // wasDeserialized: the offsets below are already filled in
        chunk.put((byte) xDivs.length);
        chunk.put((byte) yDivs.length);
        chunk.put((byte) numColors);
        chunk.putInt(HEADER_SIZE); // xDivsOffset
        chunk.putInt(HEADER_SIZE + 4 * xDivs.length); // yDivsOffset
        // Zero content padding, matching the empty padding Rect passed below.
        chunk.putInt(0).putInt(0).putInt(0).putInt(0); // padding left, right, top, bottom
        chunk.putInt(HEADER_SIZE + 4 * (xDivs.length + yDivs.length)); // colorsOffset
        for (int div : xDivs) {
            chunk.putInt(div);
        }
        for (int div : yDivs) {
            chunk.putInt(div);
        }
        for (int i = 0; i < numColors; i++) {
            chunk.putInt(NO_COLOR);
        }
        return new NinePatchDrawable(res, bitmap, chunk.array(), new Rect(), srcName);
    }
}
