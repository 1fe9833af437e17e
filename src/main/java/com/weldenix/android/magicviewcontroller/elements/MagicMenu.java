/*
 * Slides a side menu in from the left edge of a parent FrameLayout by moving its translationX,
 * with width and background read from UI JSON. The menu adds itself to the parent on first use,
 * placed just off screen. Each open, close or toggle records whether the state changed; a change
 * without animation leaves an ObjectAnimator in getPendingAnimation for the caller to run with
 * other views.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;

import org.json.JSONObject;

public class MagicMenu extends MagicView {
    private boolean opened = false;
    /**
     * True only when the latest open or close call changed the state.
     */
    private boolean toggled = false;
    private FrameLayout container = null;
    /**
     * Set only by a non-animated change; an animated change starts its animator at once and clears
     * this.
     */
    private ObjectAnimator pendingAnimation = null;
    private boolean slidesOverContent = false;
    private String backgroundColor = null;

    public MagicMenu(Context context) {
        super(context);
    }

    public MagicMenu(Context context, FrameLayout parent, JSONObject magicMenuUIJSON, double screenScale) {
        super(context);
        this.mViewUIJson = magicMenuUIJSON;
        this.mScreenScale = screenScale;
        this.container = parent;
        this.backgroundColor = this.mViewUIJson.optString("backgroundColor");
        // Only the exact string 1 enables sliding over the content.
        this.slidesOverContent = "1".equals(this.mViewUIJson.optString("menuSlidesOverContent"));
    }

    /**
     * A call matching the current state does nothing except clear toggled. The menu is attached
     * lazily with a left margin of minus its width, so translationX width reveals it and 0 hides
     * it again.
     */
    private void setOpen(boolean opened, boolean animated) {
        if(opened == this.opened) {
            this.toggled = false;
        } else {
            int width = this.getMenuWidth();
            if(this.getParent() == null) {
                // Takes the container's current height, so the container should be laid out before
                // the first open.
                int height = this.container.getHeight();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.leftMargin = -width;
                this.container.addView(this, params);
            }

            this.opened = opened;
            this.toggled = true;
            if(opened) {
                this.pendingAnimation = ObjectAnimator.ofFloat(this, "translationX", new float[]{width});
            } else {
                this.pendingAnimation = ObjectAnimator.ofFloat(this, "translationX", new float[]{0.0F});
            }

            if(animated) {
                this.pendingAnimation.start();
                this.pendingAnimation = null;
            }

        }
    }

    public void open(boolean animated) {
        this.setOpen(true, animated);
    }

    public void close(boolean animated) {
        this.setOpen(false, animated);
    }

    public boolean isOpen() {
        return this.opened;
    }

    public void toggle(boolean animated) {
        if(this.isOpen()) {
            this.close(animated);
        } else {
            this.open(animated);
        }

    }

    public boolean wasToggled() {
        return this.toggled;
    }

    public ObjectAnimator getPendingAnimation() {
        return this.pendingAnimation;
    }

    public int getMenuWidth() {
        // Defaults to 220 units scaled to the screen, for example 440 pixels at scale 2.
        return (int)(this.mViewUIJson.optInt("width", 220) * this.mScreenScale);
    }

    public String getMenuBackgroundColor() {
        return this.backgroundColor;
    }

    public boolean menuSlidesOverContent() {
        return this.slidesOverContent;
    }
}
