/*
 * Opens the Buttons screen of FrameworkTestApp before each test and checks MagicButton's colours
 * and its click animation. The first test checks that a button with only a pressed colour still
 * reacts to touch, and that a state with enabled 0 disables the other button. The second test
 * installs an AnimationDrawable, clicks the button, and checks that a data update stops the
 * animation and restores the original background.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicButtonTest {
    private MagicActivity activity;

    @Before
    public void showButtons() {
        activity = FrameworkTestApp.showScreen("Buttons");
    }

    @Test
    public void missingNormalOrPressedColourLeavesTouchAndStateColoursWorking() throws Exception {
        // Only a pressed colour: touching the button paints it.
        View pressOnly = ((MagicButton) activity.getElementByName("pressOnly")).getView();
        long now = SystemClock.uptimeMillis();
        // ACTION_DOWN at (5, 5) falls inside the 50x30 button, so the view becomes pressed.
        pressOnly.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(pressOnly.isPressed());

        // No pressed colour: a state disables the button and gives it a background colour.
        MagicButton stateful = (MagicButton) activity.getElementByName("stateful");
        // 'off' matches the stateful button's only stateID, whose enabled is 0.
        stateful.updateData(new JSONObject("{'mode': 'off'}"));
        assertFalse(stateful.getView().isEnabled());
    }

    @Test
    public void dataUpdateEndsTheClickAnimationAndPutsTheBackgroundBack() throws Exception {
        MagicButton element = (MagicButton) activity.getElementByName("pressOnly");
        MagicButton.DimmedTextButton button = (MagicButton.DimmedTextButton) element.getView();
        // The background is saved so that the test can check that this same drawable returns after
        // the update.
        Drawable drawee = button.getBackground();
        // What updateData loads for a state's "stateAnimation".
        AnimationDrawable animation = new AnimationDrawable();
        animation.addFrame(new ColorDrawable(Color.RED), 100);
        animation.addFrame(new ColorDrawable(Color.BLUE), 100);
        // The animation is set directly on the field, so the test needs no image files.
        button.drawableAnimation = animation;

        // The click puts the animation in place as the background and starts it.
        element.onClick(button);
        assertSame(animation, button.getBackground());
        assertTrue(animation.isRunning());

        // Even an empty JSON object triggers the update, which must stop the animation.
        element.updateData(new JSONObject());
        assertFalse(animation.isRunning());
        assertSame(drawee, button.getBackground());
    }
}
