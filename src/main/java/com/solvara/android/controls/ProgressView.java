package com.solvara.android.controls;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Base of the ring-shaped progress views. It owns the two stroke paints (the ring and the progress
 * drawn over it), the progress value and its animation; a subclass builds its paths in initPaths
 * and draws them with these paints.
 */
public abstract class ProgressView extends View {
    /**
     * In pixels. The field initializer runs before initPaths, so paints created there get this
     * width.
     */
    protected float strokeWidth = 10;
    /**
     * The shorter measured side; the view is measured square with this side.
     */
    protected int min;
    protected Paint backgroundPaint;
    protected Paint foregroundPaint;
    /**
     * Progress from 0 to maximum_progress.
     */
    protected float progress = 0;
    /**
     * The top of the progress scale. The indeterminate animation runs up to it.
     */
    protected int maximum_progress = 100;
    protected int startPosInDegrees = ProgressStartPosition.DEFAULT.getDegrees();
    protected int[] gradColors;
    protected final ColorHelper colorHelper = new ColorHelper();

    private int backgroundColor = Color.LTGRAY;
    private int foregroundColor = Color.DKGRAY;
    private ValueAnimator progressAnimator;

    public ProgressView(Context context) {
        super(context);
        // Runs after View's constructor but before any subclass field initializers.
        initPaths();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaths();
    }

    /**
     * Runs from the constructors, so a subclass may only set fields here that have no initializer
     * of their own. It is expected to call initBackgroundColor and initForegroundColor.
     */
    abstract void initPaths();

    public ProgressType setType(ProgressType type) {
        // Stores nothing and returns its argument unchanged.
        return type;
    }

    protected void initBackgroundColor() {
        // Makes a new paint from the stored colour and width, which drops any shader set on the
        // old paint.
        backgroundPaint = createStrokePaint(backgroundColor);
    }

    protected void initForegroundColor() {
        foregroundPaint = createStrokePaint(foregroundColor);
    }

    private Paint createStrokePaint(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
        return paint;
    }

    /**
     * Drawn over the ring at the end of a subclass's onDraw. The ring shows no text of its own;
     * the start button puts its image in the middle instead.
     */
    protected void drawText(Canvas canvas) {
    }

    /**
     * Measures a square of the shorter side, so a view centred in its parent keeps its ring
     * centred too.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // A 300x200 space gives a 200x200 view.
        min = Math.min(width, height);
        setMeasuredDimension(min, min);
    }

    public void setProgress(float progress) {
        // Not clamped; values outside 0..maximum_progress are stored as given.
        this.progress = progress;
        invalidate();
    }

    public void setWidthProgressBarLine(float width) {
        strokeWidth = width;
        // The paints must already exist, so this can only be called after initPaths has created
        // them.
        backgroundPaint.setStrokeWidth(width);
        foregroundPaint.setStrokeWidth(width);
        // The arc bounds are inset by half the stroke when measuring.
        requestLayout();
        invalidate();
    }

    /**
     * Colours the ring, not the view's background.
     */
    @Override
    public void setBackgroundColor(int color) {
        // The colour is kept in a field so that re-created paints and the two-argument gradient
        // use it.
        backgroundColor = color;
        backgroundPaint.setColor(color);
        invalidate();
    }

    public void setProgressColor(int color) {
        foregroundColor = color;
        foregroundPaint.setColor(color);
        invalidate();
    }

    public void cancelAnimation() {
        if (progressAnimator != null) {
            // Progress stays wherever the animation stopped.
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    /**
     * Fills the ring from empty to full once over the given time, for a wait of unknown length.
     * A running animation is replaced.
     */
    public void setProgressIndeterminateAnimation(int durationInMillis) {
        cancelAnimation();
        // Ends at maximum_progress, and the progress stays full afterwards.
        progressAnimator = ValueAnimator.ofFloat(0, maximum_progress);
        progressAnimator.setDuration(durationInMillis);
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Goes through setProgress so every frame redraws.
                setProgress((float) animation.getAnimatedValue());
            }
        });
        progressAnimator.start();
    }

    /**
     * Puts a linear gradient from the top-left to the bottom-right of the given bounds on a paint.
     */
    protected class ColorHelper {
        void setGradient(Paint paint, float left, float top, float right, float bottom, int[] colors) {
            // CLAMP extends the end colours beyond the bounds. Null positions spread the colours
            // evenly.
            paint.setShader(new LinearGradient(left, top, right, bottom, colors, null, Shader.TileMode.CLAMP));
        }

        /**
         * Without colours the gradient runs from the ring colour to the progress colour.
         */
        void setGradient(Paint paint, float left, float top, float right, float bottom) {
            setGradient(paint, left, top, right, bottom, new int[]{backgroundColor, foregroundColor});
        }
    }
}
