/*
 * Joystick-style drag control whose button moves along a base image, horizontally or vertically
 * depending on the orientation given to BaseControl, and snaps back when released. initControl
 * stacks the base, its tinted highlight, the button and the button highlight. onTouch then moves
 * the button and its highlight together, using the drag offset captured on ACTION_DOWN, and
 * reports a normalized position through dispatchMotion. Releasing or cancelling resets the views
 * and reports zero motion. The static getImage path draws the same four assets into one bitmap, so
 * a preview can be made without building a view.
 */
package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Slider extends BaseControl {
    /**
     * Difference between the touched view's position and the raw screen touch at ACTION_DOWN;
     * adding it to each later raw coordinate keeps the grab point under the finger instead of
     * snapping the view's corner to it.
     */
    private float dragOffsetX;
    private float dragOffsetY;
    private ImageView baseImageView;


    public Slider(Context context) {
        super(context);
    }

    public Slider(Context context, Orientation orientation, MotionListener motionListener) {
        super(context, orientation, motionListener);
    }

    public static Slider create(Context context, MotionListener motionListener) {
        return create(context, DEFAULT_ORIENTATION, motionListener);
    }

    public static Slider create(Context context, Orientation orientation, MotionListener motionListener) {
        return new Slider(context, orientation, motionListener);
    }


    @Override
    protected void initControl() {
        // base
        baseImageView = addView(_orientation == Orientation.VERTICAL ? "slider_base@3x.png" : "slider_base_horizontal@3x.png", 0);
        // Orientation picks the vertical or horizontal base artwork, and the highlight name must
        // stay paired with the base so the tint overlays the matching shape.
        addColoredHighlight(_orientation == Orientation.VERTICAL ? "slider_base_highlight@3x.png" : "slider_base_horizontal_highlight@3x.png", 0, getHighlightColor());

        // button
        _buttonImageView = addView("slider_button@3x.png", 0);
        // Kept in a field because onTouch moves and resets this highlight in step with the button.
        buttonHighlightImageView = addColoredHighlight("slider_button_highlight@3x.png", 0, getHighlightColor());
    }


    /**
     * Builds a LayeredImageView from an image and its highlight, fills and centers it in this
     * layout, and adds it as a child; the int orientation goes straight to setHighlight.
     */
    private ImageView createLayeredView(String imageName, String highLightImageName, int orientation) {
        LayeredImageView view = new LayeredImageView(context);
        view.setImage(imageName);
        view.setHighlight(highLightImageName, orientation);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        view.setLayoutParams(params);

        addView(view);
        return view;
    }


    /**
     * Rest position used on release; restX stays 0 while restY is recomputed on every touch event,
     * so it follows the current view sizes.
     */
    float restX = 0.0f;
    float restY = 0.0f;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float newX;
        float newY;
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        // Sizes are read on every event rather than cached, so the bounds follow any relayout.
        final float sliderHeight = baseImageView.getHeight();
        final float sliderWidth = baseImageView.getWidth();
        final float buttonHeight = _buttonImageView.getHeight();
        final float buttonWidth = _buttonImageView.getWidth();

        // Offset that centers the button vertically in the base, e.g. base height 300 and button
        // height 100 give 100.
        restY = (sliderHeight - buttonHeight) / 2f;
        float halfSliderWidth = sliderWidth / 2f;
        // X range runs from minus half the button width to restY plus half the base width; with
        // the sizes above and a base width of 200 this is -50 to 200.
        float maxPositiveX = restY + halfSliderWidth;
        float maxNegativeX = -buttonWidth / 2f;

        float halfSliderHeight = sliderHeight / 2f;
        // With base height 300 and button height 100 the Y range is -50 to 100 + 150 = 250.
        float maxPositiveY = restY + halfSliderHeight;
        float maxNegativeY = -buttonHeight / 2f;

        // Masking strips the pointer index bits, so multi-touch variants of these actions still
        // match.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                dragOffsetX = view.getX() - rawX;
                dragOffsetY = view.getY() - rawY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Both the touched view and the button highlight return to (restX, restY), and
                // each reset reports zero motion, so a release dispatches zero twice.
                resetView(view);
                resetView(buttonHighlightImageView);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Both coordinates are clamped on every move, but only the one matching the
                // orientation is applied.
                newX = clamp(rawX + dragOffsetX, maxNegativeX, maxPositiveX);
                newY = clamp(rawY + dragOffsetY, maxNegativeY, maxPositiveY);

                if (_orientation == Orientation.HORIZONTAL) {
                    _buttonImageView.setX(newX);
                    buttonHighlightImageView.setX(newX);
                    // Reports newX / halfSliderWidth on the x axis: base width 200 and newX 50
                    // give (50 - 100) / 100 + 1 = 0.5.
                    dispatchMotion((newX - halfSliderWidth) / halfSliderWidth + 1f, 0d);
                } else if (_orientation == Orientation.VERTICAL) {
                    _buttonImageView.setY(newY);
                    buttonHighlightImageView.setY(newY);
                    // Negated so that dragging down gives a negative value: base height 300 and
                    // newY 75 give -((75 - 150) / 150 + 1) = -0.5.
                    dispatchMotion(0d, -((newY - halfSliderHeight) / halfSliderHeight + 1f));
                }
                break;
            }
        }

        // Returning true consumes every event, including unhandled action types, so the gesture
        // keeps delivering MOVE and UP.
        return true;
    }

    private void resetView(View view) {
        view.setX(restX);
        view.setY(restY);
        dispatchMotion(0d, 0d);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewParent parent = getParent();
        // Turning off the parent's child clipping keeps the button visible when it is dragged past
        // this control's bounds, which the clamp ranges allow.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
        }
    }

    /**
     * Draws the slider at rest for the requested size, tinted with color; w must be positive
     * because it divides the height.
     */
    public static Drawable getImage(Context context, int w, int h, Orientation orientation, int color) {
        int targetW = ControlUtils.bitmapWidth(w);
        // Keeps the requested aspect ratio: w=100, h=300 and a width of 60 give a height of 180.
        int targetH = (int) ((double) (targetW * h) / w);

        // ARGB_8888 keeps transparency, so if any of the four assets fails to load, the result is
        // a fully transparent bitmap of the target size.
        Bitmap b = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bitmap baseBitmap = loadBitmap(context, orientation == Orientation.VERTICAL ? "slider_base@3x.png" : "slider_base_horizontal@3x.png");
        Bitmap baseHighlightBitmap = loadBitmap(context, orientation == Orientation.VERTICAL ? "slider_base_highlight@3x.png" : "slider_base_horizontal_highlight@3x.png");
        Bitmap buttonBitmap = loadBitmap(context, "slider_button@3x.png");
        Bitmap buttonHighlightBitmap = loadBitmap(context, "slider_button_highlight@3x.png");

        if (baseBitmap != null && baseHighlightBitmap != null && buttonBitmap != null && buttonHighlightBitmap != null) {

            // base
            Rect baseRect = computeScaledBounds(baseBitmap.getWidth(), baseBitmap.getHeight(), targetW, targetH, orientation);
            canvas.drawBitmap(baseBitmap, null, baseRect, paint);
            // The tinted highlight goes into the same rectangle as the base so the two stay
            // aligned.
            canvas.drawBitmap(tintBitmap(baseHighlightBitmap, color), null, baseRect, paint);

            // button
            Rect buttonRect = computeCenteredBounds(targetW, targetH, orientation);
            canvas.drawBitmap(buttonBitmap, null, buttonRect, paint);
            canvas.drawBitmap(tintBitmap(buttonHighlightBitmap, color), null, buttonRect, paint);

        }

        return new BitmapDrawable(context.getResources(), b);
    }

    /**
     * Fits the image along the slider's long axis and centers it across the other: horizontal,
     * image 300x60, target 150x50 gives scale 0.5, size 150x30, dy 10 and Rect(0, 10, 150, 40).
     */
    private static Rect computeScaledBounds(int imageW, int imageH, int targetW, int targetH, Orientation orientation) {
        double scale = computeScale(imageW, imageH, targetW, targetH, orientation);
        int scaledW = (int) (imageW * scale);
        int scaledH = (int) (imageH * scale);
        int dx = 0;
        int dy = 0;

        if (orientation == Orientation.HORIZONTAL) {
            double delta = targetH - scaledH;
            dy = (int) Math.floor(0.5 * delta);
            // The long-axis size is forced to the full target, which covers any pixel lost when
            // the scaled size was truncated to int.
            scaledW = targetW;
        } else {
            double delta = targetW - scaledW;
            dx = (int) Math.floor(0.5 * delta);
            scaledH = targetH;
        }

        return new Rect(dx, dy, dx + scaledW, dy + scaledH);
    }

    /**
     * Button is a square as wide as the short axis, centered along the long one: horizontal,
     * target 150x50 gives a 50x50 square at dx 50, Rect(50, 0, 100, 50).
     */
    private static Rect computeCenteredBounds(int targetW, int targetH, Orientation orientation) {
        int dx = 0;
        int dy = 0;
        int width = 0;
        int height = 0;

        if (orientation == Orientation.HORIZONTAL) {
            width = targetH;
            height = targetH;
            double delta = targetW - width;
            dx = (int) Math.floor(0.5 * delta);
        } else {
            width = targetW;
            height = targetW;
            double delta = targetH - height;
            dy = (int) Math.floor(0.5 * delta);
        }

        return new Rect(dx, dy, dx + width, dy + height);
    }

    private static double computeScale(int imageW, int imageH, int targetW, int targetH, Orientation orientation) {
        // Horizontal fits the image width and vertical its height; a zero image dimension gives an
        // infinite scale.
        return orientation == Orientation.HORIZONTAL ? targetW / (double) imageW : targetH / (double) imageH;
    }


}
