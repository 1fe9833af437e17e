/*
 * Robolectric tests of MagicElement sizing and placement. Each test builds an element from a JSON
 * definition through the helper below, gives it a bare View, shows it in a new FrameLayout and
 * then reads the view's layout params. The screen scale passed to the helper multiplies sizes that
 * are set later.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicElementTest {
    private MagicActivity activity;

    @Before
    public void showScreen() {
        activity = FrameworkTestApp.showScreen("Buttons");
    }

    @Test
    public void absentHeightStaysMinusOneAndLaterHeightsApply() throws Exception {
        // The scale is 2 and there is no 'height' key, so the height param must stay -1
        // (MATCH_PARENT) instead of a scaled number. setHeight(20) then gives 20 × 2 = 40.
        MagicElement element = shown("{'name': 'e', 'y': 0, 'width': 10}", 2);
        assertEquals(-1, element.getView().getLayoutParams().height);

        element.setHeight(20);
        assertEquals(40, element.getView().getLayoutParams().height);
    }

    @Test
    public void repositionKeepsAnElementWithBottomButNoYAtTheBottom() throws Exception {
        // Only 'bottom' is given, with scale 1 so the numbers stay unscaled. After repositionView
        // the element must keep a 10 px bottom margin with bottom vertical gravity and no top
        // margin.
        MagicElement element = shown("{'name': 'e', 'bottom': 10, 'width': 10, 'height': 10}", 1);
        element.repositionView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) element.getView().getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(10, params.bottomMargin);
        assertEquals(Gravity.BOTTOM, params.gravity & Gravity.VERTICAL_GRAVITY_MASK);
    }

    private MagicElement shown(String json, double screenScale) throws Exception {
        MagicElement element = new MagicElement(activity, new JSONObject(json), screenScale, 1);
        // A plain View goes into mView before show(), so the layout params checked afterwards
        // belong to a known view.
        element.mView = new View(activity);
        element.show(new FrameLayout(activity));
        return element;
    }
}
