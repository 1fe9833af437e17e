/*
 * Checks that a text field's background image is drawn nine-patch style, with fixed 3 px corners
 * and a stretched middle. It also checks that an image that cannot load leaves no background. A
 * 9x9 image goes into the shared ImageCache under 'field_bg.png' before the Field screen opens.
 * The field's background is then drawn into a 30x30 bitmap with native graphics and its pixels are
 * sampled.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.cache.ImageCache;
import com.weldenix.android.magicviewcontroller.elements.MagicElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NinePatchBitmapFactoryTest {

    @Test
    public void textFieldImageCapKeepsCornersFixedAndStretchesTheMiddle() {
        // 9x9 image with red 3x3 corners, green elsewhere; in the memory cache as the asset would be
        Bitmap image = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        for (int x = 0; x < 9; x++) {
            for (int y = 0; y < 9; y++) {
                // Pixels are red where both x and y fall in 0–2 or 6–8, which are the four 3x3
                // corners.
                if ((x < 3 || x > 5) && (y < 3 || y > 5)) {
                    image.setPixel(x, y, Color.RED);
                }
            }
        }
        ImageCache.getInstance(RuntimeEnvironment.getApplication()).put("field_bg.png", image);

        MagicActivity activity = FrameworkTestApp.showScreen("Field");
        Drawable background = ((MagicElement) activity.getElementByName("field")).mView.getBackground();
        Bitmap drawn = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // Bounds are set before draw so the background fills the whole 30x30 bitmap.
        background.setBounds(0, 0, 30, 30);
        background.draw(new Canvas(drawn));

        // Corners stay 3 px; scaled as a whole they would reach 10 px in
        assertEquals(Color.RED, drawn.getPixel(1, 1));
        // x = 8 would still be red if the whole image were scaled; with a fixed cap it is green.
        assertEquals(Color.GREEN, drawn.getPixel(8, 1));
        // x = 21 lies in the stretched middle, before the right cap that covers 27–29.
        assertEquals(Color.GREEN, drawn.getPixel(21, 1));
        assertEquals(Color.GREEN, drawn.getPixel(1, 8));
        // A bottom-right pixel inside the fixed 27–29 cap on both axes.
        assertEquals(Color.RED, drawn.getPixel(28, 28));

        // An image that cannot be loaded leaves the field without a background
        assertNull(((MagicElement) activity.getElementByName("missing")).mView.getBackground());
    }
}
