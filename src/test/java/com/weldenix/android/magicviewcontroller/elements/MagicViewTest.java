/*
 * Checks that a MagicView holding a carousel counter can refresh its elements with no data.
 * updateElements(null, false) on the 'box' of the CarouselBox screen must leave its one element in
 * place.
 */
package com.weldenix.android.magicviewcontroller.elements;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicViewTest {

    @Test
    public void viewWithCarouselCounterUpdatesWithoutData() {
        MagicActivity activity = FrameworkTestApp.showScreen("CarouselBox");
        // The element is looked up by name, and the cast fails if 'box' is not a MagicView.
        MagicView box = (MagicView) activity.getElementByName("box");

        // As a list cell's button does when it checks its row: no new data
        box.updateElements(null, false);
        assertEquals(1, box.getMagicElements().size());
    }
}
