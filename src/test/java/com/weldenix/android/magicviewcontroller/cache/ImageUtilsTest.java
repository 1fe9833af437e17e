/*
 * Checks that ImageUtils.loadImageFromAssets finds drawable resources when given a file name
 * ending in .png, both for a bitmap resource and for an XML shape.
 */
package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    @Test
    public void plainAndXmlDrawableResourcesOfTheSameNameAreLoaded() {
        Context context = RuntimeEnvironment.getApplication();
        // res/drawable/button.png is a plain image, res/drawable/circle.xml a shape
        assertNotNull(ImageUtils.loadImageFromAssets(context, "button.png"));
        // Although it is requested as circle.png, the resource is an XML shape, so the lookup must
        // still succeed without a .png file.
        assertNotNull(ImageUtils.loadImageFromAssets(context, "circle.png"));
    }
}
