/*
 * Checks that a ProgressBarHandler can be shown again after it was hidden. hide must take its view
 * out of the parent, and a second show must add a ProgressBar as the parent's only child.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProgressBarHandlerTest {

    @Test
    public void spinnerShowsAgainAfterItWasHidden() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout parent = new FrameLayout(context);
        ProgressBarHandler spinner = new ProgressBarHandler(context);

        spinner.show(parent);
        spinner.hide();
        assertEquals(0, parent.getChildCount());

        // The second show uses the same handler and parent, and the spinner must come back rather
        // than stay removed.
        spinner.show(parent);
        assertEquals(1, parent.getChildCount());
        assertTrue(parent.getChildAt(0) instanceof ProgressBar);
    }
}
