package com.weldenix.android.magicviewcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.weldenix.android.magicviewcontroller.elements.MagicCallback;
import com.weldenix.android.magicviewcontroller.ui.MagicUI;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.taptwo.android.widget.ViewFlow;

/** A screen carousel without carouselContentWidth: one page per data entry, paged by a swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarouselFlowTest {
    private static final String UI = "{'notifications':{},'actions':{},'resolutions':[{'width':320,'height':510,"
            + "'screens':[{'name':'Pages','carousel':{'name':'crsPages','dataSource':'Pages'}}]}]}";

    private final MagicApplicationSettings settings =
            MagicApplicationSettings.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        settings.setCallbackListener(null);
        settings.resetUI();
    }

    @Test
    public void swipeTurnsThePageAndReportsIt() throws Exception {
        // The screen comes from the JSON above instead of the app's assets/ui.json.
        Field uiJson = MagicUI.class.getDeclaredField("uiJson");
        uiJson.setAccessible(true);
        uiJson.set(settings.getUI(), new JSONObject(UI));
        final List<Object> scrolledTo = new ArrayList<>();
        settings.setCallbackListener((context, type, args) -> {
            if (type == MagicCallback.CallbackType.CAROUSEL_DID_SCROLL) {
                scrolledTo.add(args[1]);
            }
            return null;
        });
        MagicActivity activity = Robolectric.buildActivity(MagicActivity.class,
                new Intent().putExtra("SCREEN_NAME", "Pages")).setup().get();
        ViewFlow flow = (ViewFlow) activity.getElementByClass(ViewFlow.class).get(0);

        activity.getMagicData().setUserChangedData("Pages", new JSONArray("[{'title':'A'},{'title':'B'},{'title':'C'}]"));
        activity.updateScreenElementsFromScreenData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, flow.getChildCount());
        assertEquals(0, flow.getSelectedItemPosition());

        // Finger from 80 % to 20 % of the width, right to left.
        int[] at = new int[2];
        flow.getLocationInWindow(at);
        float y = at[1] + 50;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, flow.getWidth() * 0.8f, y, 0));
        for (int i = 1; i <= 6; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE,
                    flow.getWidth() * (0.8f - i * 0.1f), y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 112, MotionEvent.ACTION_UP, flow.getWidth() * 0.2f, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(1, flow.getSelectedItemPosition());
        assertEquals(flow.getWidth(), flow.getScrollX());
        assertEquals(Collections.singletonList(1), scrolledTo);
    }
}
