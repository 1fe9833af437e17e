/*
 * Tests the show and hide cycle of a MagicPopup opened on the Buttons screen. Setup shows the
 * popup and idles a second so the animation ends. It then finds the popup by walking the window's
 * view tree and keeps its parent container. The tests expect a backdrop view in that container
 * just before the popup.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.view.View;
import android.view.ViewGroup;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicPopupTest {
    private MagicPopup popup;
    private ViewGroup container;

    @Before
    public void openPopup() {
        MagicActivity activity = FrameworkTestApp.showScreen("Buttons");
        activity.showPopup("Popup");
        // One second of looper time lets the show animation finish before the view tree is
        // searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        popup = findPopup(activity.getWindow().getDecorView());
        container = (ViewGroup) popup.getParent();
    }

    @Test
    public void showWhileShownKeepsThePopupAndItsOneBackdrop() {
        // The child count before a repeated show must not grow, so a second show adds neither
        // another popup nor another backdrop.
        int children = container.getChildCount();
        popup.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(container, popup.getParent());
        assertEquals(children, container.getChildCount());
    }

    @Test
    public void secondBackdropTapDuringHideLeavesTheNextShowWorking() {
        // The backdrop is the child directly before the popup in the container.
        View backdrop = container.getChildAt(container.indexOfChild(popup) - 1);
        // Frames then wait for the clock, so the second tap lands inside the 300 ms hide.
        ShadowChoreographer.setPaused(true);
        // The first tap starts the hide. Then, with frames still paused, a second tap 100 ms later
        // lands during it.
        backdrop.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        backdrop.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After both taps and a full second, the popup and the backdrop must both be detached.
        assertNull(popup.getParent());
        assertNull(backdrop.getParent());

        // A show after the doubled hide must attach the popup to the same container again.
        popup.show();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertSame(container, popup.getParent());
    }

    /**
     * Depth-first search of the view tree. It returns the first MagicPopup found, or null if there
     * is none.
     */
    private static MagicPopup findPopup(View view) {
        if (view instanceof MagicPopup) {
            return (MagicPopup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                MagicPopup popup = findPopup(((ViewGroup) view).getChildAt(i));
                if (popup != null) {
                    return popup;
                }
            }
        }
        return null;
    }
}
