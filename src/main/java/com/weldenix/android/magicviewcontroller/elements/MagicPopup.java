/*
 * Shows a popup panel over a FrameLayout with a tinted full-size backdrop, driven by a UI JSON
 * with width, height, backgroundColor and animation keys. show adds the backdrop, then adds the
 * popup parked just outside the edge named by animation, builds its elements and starts a 300 ms
 * set that slides the popup in while the backdrop fades in. hide, or a tap on the backdrop, runs
 * the same set in the other direction. finishAnimation alone flips isShown, then either fills the
 * elements from the activity's screen data or removes both views.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;

import java.util.ArrayList;

import org.json.JSONObject;

public class MagicPopup extends MagicView {
    private FrameLayout container = null;
    private View backgroundView = null;
    private AnimationType animationType = AnimationType.NONE;
    /**
     * True only from the end of the show animation to the end of the hide animation; every
     * animator reads it to pick its direction.
     */
    private boolean isShown = false;

    public MagicPopup(Context context) {
        super(context);
    }

    public MagicPopup(Context context, FrameLayout vwContainer, JSONObject uiJson, double screenScale) {
        super(context);
        container = vwContainer;
        mViewUIJson = uiJson;
        mScreenScale = screenScale;
        // Must run after mScreenScale and mViewUIJson are assigned, since computeHeightFactor
        // reads both.
        heightFactor = computeHeightFactor(MagicApplicationSettings.getInstance(context).getAppHeight());
        animationType = getAnimationType();
    }

    /**
     * Order matters: the backdrop is added to the container before the popup, so the popup sits
     * above it and gets touches first. While the popup is attached, show does nothing.
     */
    public void show() {
        if (getParent() != null) return;
        addBackgroundView();
        addToContainer();

        showElements(mViewUIJson, null, null, null, 0, mScreenScale, null, null);
        runAnimation();
    }

    public void hide() {
        runAnimation();
    }

    private void addToContainer() {
        if(getParent() == null) {
            int height = getPopupHeight();
            int width = getPopupWidth();

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.leftMargin = getWidthOffset();
            params.topMargin = getHeightOffset();
            container.addView(this, params);
        }
    }

    private void addBackgroundView() {
        backgroundView = new View(container.getContext());
        // Starts fully transparent; runAnimation fades it to 1 on show and back to 0 on hide.
        backgroundView.setAlpha(0.0F);

        String backgroundColorHex = mViewUIJson.optString("backgroundColor");
        backgroundView.setBackgroundColor(Color.parseColor(backgroundColorHex));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container.addView(backgroundView, layoutParams);


        backgroundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    private ObjectAnimator getPopupAnimator() {

        String translationType = getTranslationType();

        if(!TextUtils.isEmpty(translationType)) {
            // Sign +1 slides in and -1 slides out, and getTranslationDirection flips it for
            // fromBottom and fromRight. Example for fromTop, container height 1000, popup height
            // 400: the top margin is -400 and the distance is floor(0.5 × 1400) = 700. Showing
            // therefore ends at top 300, which is centred. Hiding targets -700, which leaves the
            // popup at -1100, above the container.
            int distance = isShown ? -1 : 1;
            distance *= getSlideDistance(translationType);
            distance *= getTranslationDirection();

            return ObjectAnimator.ofFloat(MagicPopup.this,
                    translationType,
                    new float[]{distance});
        }
        else {
            // With no slide type the popup appears in place without moving, and the set holds two
            // backdrop fades.
            return getCloseViewAnimator();
        }
    }

    private ObjectAnimator getCloseViewAnimator() {
        // Target alpha is 1 while showing and 0 while hiding; with one value the animator starts
        // from the backdrop's current alpha.
        int alpha = !isShown ? 1 : 0;
        return ObjectAnimator.ofFloat(backgroundView, "alpha", new float[]{alpha});
    }

    private void runAnimation() {

        ObjectAnimator popupAnimator = getPopupAnimator();
        ArrayList<Animator> animationList = new ArrayList<>();
        final boolean wasShown = isShown;

        if(popupAnimator != null){

            animationList.add(popupAnimator);
            popupAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {}

                @Override
                public void onAnimationEnd(Animator animation) {
                    // isShown only flips once the animation ends, so calling show or hide again
                    // during the 300 ms run reuses the old direction; only the first of those
                    // runs to end flips it.
                    if (isShown == wasShown) finishAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animationList.add(getCloseViewAnimator());

            AnimatorSet animationSet = new AnimatorSet();
            animationSet.playTogether(animationList);
            animationSet.setDuration(300);
            animationSet.start();
        }
    }

    private void finishAnimation() {
        // After hiding, both views leave the container, so getParent is null again and a later
        // show can attach them.
        if(isShown) {
            isShown = false;
            container.removeView(this);
            container.removeView(backgroundView);
        }
        else {
            isShown = true;
            // After showing, the elements are filled from the hosting activity's current screen
            // data.
            updateElements(this.getActivity().getScreenData());
        }
    }

    /**
     * Makes the final popup height equal appHeight. For height 600, scale 2.0 and appHeight 1920
     * the factor is 1920 / 1200 = 1.6, and getPopupHeight gives 600 × 2.0 × 1.6 = 1920. A missing
     * height or a non-positive scale keeps the factor at 1.
     */
    private double computeHeightFactor(int appHeight) {
        double factor = 1;
        int height = mViewUIJson.optInt("height");

        if(mScreenScale > 0 && height > 0) {
            factor = appHeight / (height * mScreenScale);
            factor = (factor != 0.0) ? factor : 1.0;
        }
        return factor;
    }

    public int getPopupHeight() {
        int height = mViewUIJson.optInt("height");
        return (int)(height * mScreenScale * heightFactor);
    }

    public int getPopupWidth() {
        int width = mViewUIJson.optInt("width");
        // Width uses only the screen scale, so width 300 at scale 2.0 gives 600 pixels; the height
        // factor does not apply.
        return (int)(width * mScreenScale);
    }

    /**
     * fromTop parks the popup its own height above the container and fromBottom just below its
     * bottom edge; other types leave it at the top.
     */
    private int getHeightOffset() {
        switch (animationType) {
            case TOP:
                return -getPopupHeight();
            case BOTTOM:
                return container.getHeight();
            default:
                return 0;
        }
    }

    private int getWidthOffset() {
        switch (animationType) {
            case LEFT:
                return -getPopupWidth();
            case RIGHT:
                return container.getWidth();
            default:
                return 0;
        }
    }

    private String getTranslationType() {
        switch (animationType) {
            case TOP:
            case BOTTOM:
                return "translationY";
            case LEFT:
            case RIGHT:
                return "translationX";
            default:
                return "";
        }

    }

    /**
     * Half the sum of container and popup sizes carries the popup from just outside an edge to the
     * centre of that axis.
     */
    private int getSlideDistance(String directionType){
        switch (directionType){
            case "translationX":
                return (int) Math.floor(0.5 * (container.getWidth() + getPopupWidth()));
            case "translationY":
                return (int) Math.floor(0.5 * (container.getHeight() + getPopupHeight()));
        }
        return 0;
    }

    /**
     * +1 for fromTop and fromLeft, which start at negative margins and move toward larger
     * coordinates; -1 for fromBottom and fromRight; 0 when there is no animation.
     */
    private int getTranslationDirection() {
        int direction = 0;
        switch (animationType) {
            case TOP:
            case LEFT:
                direction = 1;
                break;
            case BOTTOM:
            case RIGHT:
                direction = -1;
                break;
        }
        return direction;
    }

    private enum AnimationType {
        NONE,
        TOP,
        BOTTOM,
        LEFT,
        RIGHT,
    }

    /**
     * Any other animation string, including a missing key, gives NONE.
     */
    private AnimationType getAnimationType() {
        AnimationType animationType = AnimationType.NONE;
        String type = mViewUIJson.optString("animation");
        switch (type) {
            case ("fromBottom"):
                animationType = AnimationType.BOTTOM;
                break;
            case ("fromTop"):
                animationType = AnimationType.TOP;
                break;
            case ("fromRight"):
                animationType = AnimationType.RIGHT;
                break;
            case ("fromLeft"):
                animationType = AnimationType.LEFT;
                break;
        }
        return animationType;
    }
}
