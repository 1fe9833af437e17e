/*
 * Draws the start-engine button's progress ring and the page indicator under Robolectric's native
 * graphics, then checks their pixels and their animated progress. setUp pauses the choreographer,
 * so animations move only while runFor steps the main looper 16 ms at a time. showIndicator lays
 * out a three-dot indicator at a fixed 600x60 size. pixelAtDot draws that indicator into a bitmap
 * and reads the pixel at a dot's x position, halfway down the view.
 */
package com.solvara.android.controls;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start-engine ring and the page indicator, set up as SolvaRa sets them up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlViewsTest {
    /**
     * The indicator's selected and unselected colours, which the pixel assertions compare against.
     */
    private static final int SELECTED = Color.parseColor("#ffffff");
    private static final int UNSELECTED = Color.parseColor("#8d8d8d");

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Frames then wait for the clock instead of advancing it, so an animation can be seen
        // midway.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void startEngineRingFillsWhileConnectingAndResets() {
        StartEngineButton button = StartEngineButton.create(activity);
        // The cast needs the button's child at index 1 to be the ring; a different child order
        // makes this line throw ClassCastException.
        CircleSegmentBar ring = (CircleSegmentBar) button.getChildAt(1);
        // setBackgroundColor colours the ring, not the view
        assertEquals(Color.parseColor("#3b3b3b"), ring.backgroundPaint.getColor());
        assertNull(ring.getBackground());

        // A 12000 ms fill run for 6000 ms is halfway, so progress should be near 50. The 2-point
        // tolerance allows for frame timing.
        button.animateButtonProgress(12000);
        runFor(6000);
        assertEquals(50f, ring.progress, 2f);

        // After the reset, 7000 ms is enough for the ring to settle at exactly 1, so the assertion
        // uses zero tolerance.
        button.resetProgress();
        runFor(7000);
        assertEquals(1f, ring.progress, 0f);
    }

    @Test
    public void ringProgressStartsAtTheSetPosition() {
        CircleSegmentBar ring = new CircleSegmentBar(activity);
        // Segment width 5, a start at 0 degrees (3 o'clock) and 25% progress give the quarter arc
        // that the pixel checks below look for.
        ring.setSegmentWidth(5);
        ring.setStartPositionInDegrees(0);
        ring.setProgress(25);
        FrameLayout root = new FrameLayout(activity);
        root.addView(ring, new FrameLayout.LayoutParams(200, 200));
        activity.setContentView(root);
        // Idling 20 ms lets layout and the first frame run, so the ring has its 200x200 size
        // before it is drawn.
        ShadowLooper.idleMainLooper(20, MILLISECONDS);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        ring.draw(new Canvas(bitmap));

        // A quarter from 3 o'clock, clockwise: the ring's lower right is filled, its upper right not.
        assertEquals(Color.DKGRAY, bitmap.getPixel(160, 160));
        assertEquals(Color.LTGRAY, bitmap.getPixel(160, 40));
    }

    @Test
    public void fillIndicatorFollowsTheSelection() {
        // Before any selection change, dot 0 is filled with the selected colour and dot 1's centre
        // is transparent.
        PageIndicatorView indicator = showIndicator(AnimationType.FILL);
        assertEquals(SELECTED, pixelAtDot(indicator, 0));
        assertEquals(Color.TRANSPARENT, pixelAtDot(indicator, 1));

        indicator.setSelection(1);
        // 300 ms is longer than the 200 ms animation duration, so the fill has finished moving to
        // dot 1.
        runFor(300);
        assertEquals(Color.TRANSPARENT, pixelAtDot(indicator, 0));
        assertEquals(SELECTED, pixelAtDot(indicator, 1));
    }

    @Test
    public void wormStretchesOverTheDotsBetweenAndSettlesOnTheNewOne() {
        PageIndicatorView indicator = showIndicator(AnimationType.WORM);

        indicator.setSelection(2);
        // runFor(120) runs 8 frames (128 ms), which is partway through the 200 ms animation. The
        // worm then covers dot 1 on its way from dot 0 to dot 2.
        runFor(120);
        assertEquals(SELECTED, pixelAtDot(indicator, 1));

        // 300 ms more takes the animation past its end, so only dot 2 keeps the selected colour.
        runFor(300);
        assertEquals(UNSELECTED, pixelAtDot(indicator, 0));
        assertEquals(UNSELECTED, pixelAtDot(indicator, 1));
        assertEquals(SELECTED, pixelAtDot(indicator, 2));
    }

    /**
     * The settings of SolvaRa's extPageControl, for three pages.
     */
    private PageIndicatorView showIndicator(AnimationType type) {
        PageIndicatorView indicator = new PageIndicatorView(activity);
        indicator.setSelectedColor(SELECTED);
        indicator.setUnselectedColor(UNSELECTED);
        indicator.setRadius(4);
        indicator.setCount(3);
        indicator.setStrokeWidth(1);
        indicator.setAnimationDuration(200);
        indicator.setPadding(12);
        indicator.setAnimationType(type);
        FrameLayout root = new FrameLayout(activity);
        // The fixed 600x60 size gives pixelAtDot a known bitmap size and a known middle row (y =
        // 30).
        root.addView(indicator, new FrameLayout.LayoutParams(600, 60));
        activity.setContentView(root);
        // Idling here lets layout run, so getWidth, getHeight and getDotX hold real values when
        // pixelAtDot is called.
        ShadowLooper.idleMainLooper(20, MILLISECONDS);
        return indicator;
    }

    /**
     * One frame at a time: an animation takes the time of its first frame as its start.
     */
    private static void runFor(long millis) {
        // A duration that is not a multiple of 16 rounds up by one frame. For example, 120 gives 8
        // steps (t = 0, 16, ..., 112), and 300 gives 19 steps (304 ms).
        for (long t = 0; t < millis; t += 16) {
            ShadowLooper.idleMainLooper(16, MILLISECONDS);
        }
    }

    private int pixelAtDot(PageIndicatorView indicator, int position) {
        // The bitmap must match the view's laid-out size; a view that has not been laid out would
        // have a width of 0 and createBitmap would fail.
        Bitmap bitmap = Bitmap.createBitmap(indicator.getWidth(), indicator.getHeight(), Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        // Only the centre of the dot is sampled, so the result shows how that dot is filled at
        // this moment and nothing of its outline.
        return bitmap.getPixel(indicator.getDotX(position), indicator.getHeight() / 2);
    }
}
