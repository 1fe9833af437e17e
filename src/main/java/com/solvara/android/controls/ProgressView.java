package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

// SKELETON placeholder: replaced by the controls helper.
public abstract class ProgressView extends View {
    protected float strokeWidth = 10;
    protected int min;
    protected Paint backgroundPaint;
    protected Paint foregroundPaint;
    protected float progress;
    protected int maximum_progress = 100;
    protected int startPosInDegrees = ProgressStartPosition.DEFAULT.getDegrees();
    protected int[] gradColors;
    protected final ColorHelper colorHelper = new ColorHelper();

    public ProgressView(Context context) {
        super(context);
        initPaths();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaths();
    }

    abstract void initPaths();

    public ProgressType setType(ProgressType type) { return type; }

    protected void initBackgroundColor() { backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG); }

    protected void initForegroundColor() { foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG); }

    protected void drawText(Canvas canvas) { }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        min = Math.min(getMeasuredWidth(), getMeasuredHeight());
    }

    public void setProgress(float progress) { this.progress = progress; invalidate(); }
    public void setWidthProgressBarLine(float width) { strokeWidth = width; }
    @Override public void setBackgroundColor(int color) { backgroundPaint.setColor(color); }
    public void setProgressColor(int color) { foregroundPaint.setColor(color); }
    public void cancelAnimation() { }
    public void setProgressIndeterminateAnimation(int durationInMillis) { }

    protected static class ColorHelper {
        void setGradient(Paint paint, float left, float top, float right, float bottom, int[] colors) { }
        void setGradient(Paint paint, float left, float top, float right, float bottom) { }
    }
}
