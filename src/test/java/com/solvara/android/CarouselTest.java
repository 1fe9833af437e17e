package com.solvara.android;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.weldenix.android.magicviewcontroller.MagicActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.taptwo.android.widget.ViewFlow;

/** Channel setup's device carousel (a ViewFlow): one page per program device, paged by a swipe. */
@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    @Test
    public void swipeTurnsToTheNextDevicePage() {
        MagicActivity selectCar = AppTestSupport.startApp();
        AppTestSupport.click(selectCar, "btnWheelLoaderDrive");
        MagicActivity startEngine = (MagicActivity) AppTestSupport.follow(selectCar);
        AppTestSupport.click(startEngine, "btnSetup");
        MagicActivity setup = (MagicActivity) AppTestSupport.follow(startEngine);
        ViewFlow flow = (ViewFlow) setup.getElementByClass(ViewFlow.class).get(0);
        assertEquals(2, flow.getChildCount());

        // Finger from 80 % to 20 % of the width, right to left.
        int[] at = new int[2];
        flow.getLocationInWindow(at);
        float y = at[1] + 50;
        long t = SystemClock.uptimeMillis();
        setup.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, flow.getWidth() * 0.8f, y, 0));
        for (int i = 1; i <= 6; i++) {
            setup.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    flow.getWidth() * (0.8f - i * 0.1f), y, 0));
        }
        setup.dispatchTouchEvent(MotionEvent.obtain(t, t + 112, MotionEvent.ACTION_UP, flow.getWidth() * 0.2f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, flow.getSelectedItemPosition());
        assertEquals(flow.getWidth(), flow.getScrollX());
        assertEquals(1, setup.getScreenData().optInt("CarouselIndex"));
    }
}
