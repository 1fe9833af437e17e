/*
 * Three-position speed switch: the button is dragged horizontally over a base image and, on
 * release, snaps to the left, center or right stop. The chosen stop is stored only as which of the
 * three indicator images is visible. getState reads that back as -1, 0 or 1 and sends it as the x
 * value of dispatchMotion, with y always 0. The Type picks which artwork fills the three indicator
 * slots, and changing it re-sends the current state. onLayout matches the button frame to its
 * image's aspect ratio, and updateButtonOffsets lifts the indicators above the control.
 */
package com.solvara.android.controls;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

public class SpeedSlider extends BaseControl {
    private ImageView baseImageView;
    private ImageView slowImageView;
    private ImageView normalImageView;
    private ImageView fastImageView;

    public enum Type {NO_LDCRS, LDCRS}

    private Type type = Type.NO_LDCRS;

    public SpeedSlider(Context context, MotionListener motionListener) {
        super(context, motionListener);
    }


    public SpeedSlider(Context context) {
        this(context, null);
    }

    public static SpeedSlider create(Context context, MotionListener motionListener) {
        return new SpeedSlider(context, motionListener);
    }


    public Type getType() {
        return this.type;
    }

    public void setType(Type type) {
        // Images are reloaded and the state is re-sent only on a real change. A null argument
        // never equals the current type, so it is stored and then gets the second image set.
        if (!this.type.equals(type)) {
            this.type = type;
            updateIndicatorResources();
            // Re-sends the unchanged stop so the listener can interpret it under the new type.
            dispatchMotion(getState(), 0d);
        }
    }


    /**
     * Slots keep their position and their meaning for getState. Under LDCRS each slot shows the
     * next higher speed's artwork, so the right stop shows the ldcrs image.
     */
    private void updateIndicatorResources() {
        if (Type.NO_LDCRS.equals(type)) {
            setViewResource(slowImageView, "speed_slow_new.png");

            setViewResource(normalImageView, "speed_normal_new.png");

            setViewResource(fastImageView, "speed_fast_new.png");
        } else {
            setViewResource(slowImageView, "speed_normal.png");

            setViewResource(normalImageView, "speed_fast.png");

            setViewResource(fastImageView, "speed_ldcrs.png");
        }
    }


    @Override
    protected void initControl() {

        // base
        baseImageView = createCenteredImage("speed_base@3x.png");

        // Replaces the centered wrap-content params set by createCenteredImage, so the base fills
        // the control without the centering rule.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseImageView.setLayoutParams(layoutParams);

        // center button
        _buttonImageView = createCenteredImage("speed_button@3x.png");

        // indicators
        slowImageView = createTopImage("speed_slow_new.png");

        normalImageView = createTopImage("speed_normal_new.png");

        fastImageView = createTopImage("speed_fast_new.png");

        // Starts at the center stop. These visibilities must be set before the dispatch below,
        // because getState reads them.
        slowImageView.setVisibility(INVISIBLE);
        normalImageView.setVisibility(VISIBLE);
        fastImageView.setVisibility(INVISIBLE);

        dispatchMotion(getState(), 0d);
    }


    private ImageView createCenteredImage(String imageName) {
        ImageView imageView = setView(imageName);

        // Width wraps the image while height fills the control; onLayout later corrects the width
        // if the image ratio does not match the frame.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        imageView.setLayoutParams(layoutParams);

        addView(imageView);
        return imageView;
    }


    private ImageView createTopImage(String imageName) {
        ImageView imageView = setView(imageName);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // All three indicators share the same top-aligned full-size frame, so visibility alone
        // decides which one shows.
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        imageView.setLayoutParams(layoutParams);

        addView(imageView);
        return imageView;
    }

    public void updateButtonOffsets() {
        // The offset scales with the screen, e.g. scale 2 gives 260 and a top margin of -260. The
        // params are edited in place with no layout request, so the change appears at the next
        // layout pass.
        int offset = (int) (MagicApplicationSettings.getInstance(context).getScreenScale() * 130d);

        RelativeLayout.LayoutParams slowParams = (RelativeLayout.LayoutParams) slowImageView.getLayoutParams();
        slowParams.topMargin = -offset;

        RelativeLayout.LayoutParams normalParams = (RelativeLayout.LayoutParams) normalImageView.getLayoutParams();
        normalParams.topMargin = -offset;

        RelativeLayout.LayoutParams fastParams = (RelativeLayout.LayoutParams) fastImageView.getLayoutParams();
        fastParams.topMargin = -offset;
    }


    /**
     * Refreshed at the start of every touch event; snapButtonToPosition uses the values from the
     * latest event.
     */
    float sliderHeight;
    float sliderWidth;
    float buttonHeight;
    float buttonWidth;

    /**
     * leftX and buttonY stay 0, centerX is set in onTouch and rightX in snapButtonToPosition.
     */
    float centerX = 0.0f;
    float buttonY = 0.0f;
    float leftX = 0.0f;
    float rightX = 0.0f;

    /**
     * Last drag position, updated on every move even while the button is held at an edge, and used
     * for snapping on release.
     */
    float dragX;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int imageH = _buttonImageView.getDrawable().getIntrinsicHeight();
        int imageW = _buttonImageView.getDrawable().getIntrinsicWidth();
        int frameH = _buttonImageView.getHeight();
        int frameW = _buttonImageView.getWidth();

        // Skips the correction before layout or for a drawable with no intrinsic height, which
        // would otherwise divide by zero.
        if (imageH > 0 && frameH > 0) {
            double imgRatio = imageW / (double) imageH;
            double frameRatio = frameW / (double) frameH;
            // Example: a 100x50 image (ratio 2) in an 80x80 frame sets the width to 160. The next
            // pass sees matching ratios and stops, so requestLayout does not loop.
            if (Math.abs(imgRatio - frameRatio) > 0.1) {
                _buttonImageView.getLayoutParams().width = (int) (imgRatio * frameH);
                _buttonImageView.requestLayout();
            }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float x, y;
        x = event.getRawX();
        y = event.getRawY();
        sliderHeight = baseImageView.getHeight();
        sliderWidth = baseImageView.getWidth();
        buttonHeight = _buttonImageView.getHeight();
        buttonWidth = _buttonImageView.getWidth();

        centerX = (sliderWidth - buttonWidth) / 2f;

        // When disabled, events are ignored but still consumed, because true is returned either
        // way.
        if (isEnabled())
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchOffsetX = view.getX() - x;
                    touchOffsetY = view.getY() - y;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragX = x + touchOffsetX;
                    if (y < 0 && y > 0) {
                        _buttonImageView.setY(y + touchOffsetY);
                    }

                    // The button moves only while dragX is strictly between 0 and sliderWidth -
                    // buttonWidth, so past an edge it stays at its last position.
                    if ((dragX < sliderWidth - buttonWidth) && dragX > 0) {
                        _buttonImageView.setX(x + touchOffsetX);
                        MagicUtils.logd("VALUES", "setX: " + dragX + " xx: " + centerX + " xDelta:" + touchOffsetX);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // Snapping first updates the indicator visibility that getState reads for the
                    // dispatch.
                    snapButtonToPosition();
                    dispatchMotion(getState(), 0d);
                    break;
            }
        return true;
    }

    float touchOffsetX = 0f;
    float touchOffsetY = 0f;


    private void snapButtonToPosition() {
        // Snap zone is a quarter button width either side of center: slider 300 and button 100
        // give centerX 100, so dragX below 75 goes left (x 0), above 125 goes right (x 200),
        // anything else goes to center.
        if (dragX < centerX - buttonWidth / 4) {
            _buttonImageView.setX(leftX);
            setIndicatorVisibility(true, false, false);
        } else if (dragX > centerX + buttonWidth / 4) {
            rightX = sliderWidth - buttonWidth;
            _buttonImageView.setX(rightX);
            setIndicatorVisibility(false, false, true);
        } else {
            _buttonImageView.setX(centerX);
            setIndicatorVisibility(false, true, false);
        }
        _buttonImageView.setY(buttonY);
    }

    private void setIndicatorVisibility(boolean slowShow, boolean normalShow, boolean fastShow) {
        slowImageView.setVisibility(slowShow ? VISIBLE : INVISIBLE);
        normalImageView.setVisibility(normalShow ? VISIBLE : INVISIBLE);
        fastImageView.setVisibility(fastShow ? VISIBLE : INVISIBLE);
    }

    /**
     * A visible slow indicator wins, and fast counts only while normal is hidden; any other mix,
     * including none visible, reads as 0.
     */
    private int getState() {
        if (slowImageView.getVisibility() == VISIBLE) {
            return -1;
        } else if (normalImageView.getVisibility() != VISIBLE && fastImageView.getVisibility() == VISIBLE) {
            return 1;
        }
        return 0;
    }


}
