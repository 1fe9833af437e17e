package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CircleSegmentBar extends ProgressView
{

    /**
     * the start location of the Arc
     */
    private int startAngle = ProgressStartPosition.DEFAULT.getDegrees();

    /**
     * the circle segments
     */
    private Path progressPath;
    private Path ringPath;

    /**
     * border radius position
     */
    private float arcLeft;
    private float arcTop;
    private float arcRight;
    private float arcBottom;

    private float segmentWidth = 3;

    private float progressEndAngle;
    public static final int FULL_CIRCLE_DEGREES = 360;

    private int padding = 10;
    private float radius;
    private boolean linearGradient;

    public CircleSegmentBar(Context context)
    {
        super(context);
    }

    public CircleSegmentBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Ignores its argument and always reports SEGMENT_CIRCLE.
     */
    @Override
    public ProgressType setType(ProgressType value)
    {
        return ProgressType.SEGMENT_CIRCLE;
    }

    @Override
    void initPaths()
    {

        initBackgroundColor();
        initForegroundColor();

        progressPath = new Path();

        ringPath = new Path();
    }

    /**
     * Keeps a third of the shorter side. Integer division drops the remainder, so a 100×200 view
     * gets 33.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        if (w > h)
        {
            radius = h / 3;
        }
        else
        {
            radius = w / 3;
        }
    }


    /**
     * Reused on every measure so drawing does not allocate.
     */
    final RectF arcBounds = new RectF();     // create 1 instance only
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Insets by half the stroke so the stroke stays inside the min×min square. Padding then
        // shrinks the arc further on every side.
        arcLeft = strokeWidth / 2f;
        arcTop = strokeWidth / 2f;
        arcRight = min - strokeWidth / 2f;
        arcBottom = min - strokeWidth / 2f;

        arcBounds.set(arcLeft + padding, arcTop + padding, arcRight - padding, arcBottom - padding);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        refreshGradient();
        drawSegments(canvas);
    }

    private static final int SLICE_SIZE = 5;

    private void drawSegments(Canvas canvas)
    {

        ringPath.reset();
        // One short arc every 5 degrees gives 72 segments, each segmentWidth degrees long. With a
        // width of 3, the gap between segments is 2 degrees.
        for (int i = 0; i < FULL_CIRCLE_DEGREES; i += SLICE_SIZE)
        {
            ringPath.addArc(arcBounds, i, segmentWidth);
        }

        // draw the full ring of segments with the background paint
        canvas.drawPath(ringPath, backgroundPaint);

        progressPath.reset();

        // the progress should start from the startAngle instead of 0
        progressEndAngle = (int) progress * FULL_CIRCLE_DEGREES / maximum_progress + startAngle;
        // The end angle may pass 360; addArc takes angles beyond a full turn.
        for (float i = startAngle; i < progressEndAngle; i += SLICE_SIZE)
        {
            progressPath.addArc(arcBounds, i, segmentWidth);
        }

        // draw the progress segments on top of the ring
        canvas.drawPath(progressPath, foregroundPaint);

        drawText(canvas);
    }

    /**
     * Setter for the inner padding of this progress view
     *
     * @param padding inner padding value
     */
    public void setCircleViewPadding(int padding)
    {
        this.padding = padding;
        invalidate();
    }

    /**
     * Getter for the width of each segment
     */
    public float getSegmentWidth()
    {
        return segmentWidth;
    }

    /**
     * Setter for the width of each segment
     *
     * @param segmentWidth width of segment
     */
    public void setSegmentWidth(float segmentWidth)
    {
        this.segmentWidth = segmentWidth;
    }

    /**
     * Getter for the inner padding value
     */
    public int getPadding()
    {
        return padding;
    }

    /**
     * the start location of the Arc
     *
     * @return start position in degrees
     */
    public int getProgressStartPosition()
    {
        return startPosInDegrees;
    }

    /**
     * @param startPosInDegrees the start location of the Arc
     */
    public void setStartPositionInDegrees(int startPosInDegrees)
    {
        this.startPosInDegrees = startPosInDegrees;
        startAngle = this.startPosInDegrees;
    }

    /**
     * @param startPosEnum the start location of the Arc
     */
    public void setStartPositionInDegrees(ProgressStartPosition startPosEnum)
    {
        this.startPosInDegrees = startPosEnum.getDegrees();
        startAngle = this.startPosInDegrees;
    }

    /**
     * The gradient is rebuilt on every draw, using the arc bounds that onMeasure last computed.
     */
    private void refreshGradient()
    {
        if (linearGradient)
        {
            setLinearGradientProgress(gradColors);
        }
    }

    /**
     * @param linearGradient true if you want to have a linear gradient color
     */
    public void setLinearGradientProgress(boolean linearGradient)
    {
        this.linearGradient = linearGradient;
    }

    /**
     * @param linearGradient true if you want to have a linear gradient color
     * @param colors         color array for gradient
     */
    public void setLinearGradientProgress(boolean linearGradient, int[] colors)
    {
        this.linearGradient = linearGradient;
        this.gradColors = colors;
    }

    private void setLinearGradientProgress(int[] colors)
    {
        if (colors != null)
        {
            colorHelper.setGradient(foregroundPaint, arcLeft, arcTop, arcRight, arcBottom, colors);
        }
        else
        {
            colorHelper.setGradient(foregroundPaint, arcLeft, arcTop, arcRight, arcBottom);
        }
    }
}
