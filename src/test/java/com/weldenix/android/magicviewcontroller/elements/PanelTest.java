/*
 * Tests tap handling on an open pullable Panel on the Drawer screen. Setup opens 'drawer' and
 * checks that it is open, that its content is visible and that the 'drawerOpen' result field is
 * '1'. Taps go through the activity's dispatchTouchEvent at screen points taken from
 * Panel.getViewScreenRect, so they follow the same routing as real touches.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class PanelTest {
    private MagicActivity activity;
    private Panel panel;

    @Before
    public void openDrawer() {
        activity = FrameworkTestApp.showScreen("Drawer");
        panel = (Panel) activity.getElementByName("drawer");
        activity.openPullable("drawer");
        ShadowLooper.idleMainLooper();
        assertTrue(panel.isOpen());
        assertEquals(View.VISIBLE, panel.getContent().getVisibility());
        assertEquals("1", activity.getMagicResultFields().getValue("drawerOpen"));
    }

    @Test
    public void tapOnContentKeepsThePullableOpenAndTapOnHandleSlidesItClosed() {
        // A tap at the centre of the content must leave the panel open, even after a second of
        // animation time.
        Rect content = Panel.getViewScreenRect(panel.getContent());
        tap(content.centerX(), content.centerY());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(panel.isOpen());

        // Child 1 is used as the handle. Tapping its centre must close the panel, set the content
        // to GONE and set 'drawerOpen' to '0'.
        Rect handle = Panel.getViewScreenRect(panel.getChildAt(1));
        tap(handle.centerX(), handle.centerY());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(panel.isOpen());
        assertEquals(View.GONE, panel.getContent().getVisibility());
        assertEquals("0", activity.getMagicResultFields().getValue("drawerOpen"));
    }

    @Test
    public void tapOutsideClosesTheOpenPullable() {
        Rect drawer = Panel.getViewScreenRect(panel);
        // A point 20 px below the panel's bottom edge lies outside it, and a tap there must close
        // it.
        tap(drawer.centerX(), drawer.bottom + 20);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(panel.isOpen());
        assertEquals("0", activity.getMagicResultFields().getValue("drawerOpen"));
    }

    /**
     * Sends down and up at the same point 50 ms apart, then idles the looper so any posted work
     * runs.
     */
    private void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
