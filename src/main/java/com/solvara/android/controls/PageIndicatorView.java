package com.solvara.android.controls;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.solvara.android.controls.animations.AbsAnimation;
import com.solvara.android.controls.animations.ValueAnimation;
import com.solvara.android.controls.animations.WormAnimation;

/**
 * A row of dots, one per carousel page, centred in the view; the dot of the selected page is drawn
 * in the selected colour. A change of selection is animated as the animation type says: FILL
 * grows the new dot from a ring into a filled dot while the old one empties, COLOR blends the two
 * colours, WORM and THIN_WORM stretch a segment from the old dot to the new one. The other types
 * switch at once. Sizes are set in dp.
 */
public class PageIndicatorView extends View implements ValueAnimation.UpdateListener {
    private int selectedColor = Color.WHITE;
    private int unselectedColor = Color.GRAY;
    private int radius;
    private int strokeWidth;
    private int padding;
    private int count;
    private long animationDuration = AbsAnimation.DEFAULT_ANIMATION_TIME;
    private AnimationType animationType = AnimationType.NONE;

    /**
     * The page selected before the current change. The old dot fades from it and the worm starts
     * there.
     */
    private int selectedPosition;
    private int lastSelectedPosition;

    /**
     * Fraction of the FILL or COLOR change done, from 0 at the old selection to 1 at the new one.
     */
    private float fraction = 1f;
    /**
     * Null when no FILL or COLOR change is running.
     */
    private ValueAnimator fractionAnimator;
    private final ArgbEvaluator argbEvaluator = new ArgbEvaluator();

    private final ValueAnimation valueAnimation = new ValueAnimation(this);
    private int wormLeftX;
    private int wormRightX;
    private int wormThickness;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF wormRect = new RectF();

    public PageIndicatorView(Context context) {
        super(context);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        radius = dpToPx(6);
        strokeWidth = dpToPx(1);
        padding = dpToPx(8);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
        invalidate();
    }

    public void setUnselectedColor(int color) {
        unselectedColor = color;
        invalidate();
    }

    /**
     * The worm is cached in pixels from the dot positions, so it is reset here. The measured size
     * depends on the radius as well.
     */
    public void setRadius(int radiusDp) {
        radius = dpToPx(radiusDp);
        resetWorm();
        requestLayout();
        invalidate();
    }

    public void setCount(int count) {
        this.count = count;
        resetWorm();
        requestLayout();
        invalidate();
    }

    public void setStrokeWidth(int strokeDp) {
        strokeWidth = dpToPx(strokeDp);
        invalidate();
    }

    /**
     * Only changes started after this call use the new duration.
     */
    public void setAnimationDuration(long duration) {
        animationDuration = duration;
    }

    /**
     * The space between two dots, in dp. Not the view's own padding.
     */
    public void setPadding(int paddingDp) {
        padding = dpToPx(paddingDp);
        resetWorm();
        requestLayout();
        invalidate();
    }

    public void setAnimationType(AnimationType type) {
        animationType = type;
        invalidate();
    }

    /**
     * Selects a page; a running change is finished first, so the new one starts from a settled
     * state.
     */
    public void setSelection(int position) {
        // Reselecting the current page does nothing, so a running change carries on.
        if (position == selectedPosition) {
            return;
        }
        // Ending first lets the old animators report their final values before the positions move.
        // They cannot overwrite the new change later.
        endAnimations();
        lastSelectedPosition = selectedPosition;
        selectedPosition = position;

        switch (animationType) {
            case FILL:
            case COLOR:
                startFractionAnimation();
                break;
            case WORM: {
                WormAnimation worm = valueAnimation.worm();
                worm.duration(animationDuration);
                startWorm(worm);
                break;
            }
            case THIN_WORM: {
                WormAnimation worm = valueAnimation.thinWorm();
                worm.duration(animationDuration);
                startWorm(worm);
                break;
            }
            default:
                // With fraction 1 the new dot shows fully selected and the old one not at all, so
                // the switch is immediate.
                fraction = 1f;
                resetWorm();
                break;
        }
        invalidate();
    }

    private void endAnimations() {
        if (fractionAnimator != null) {
            fractionAnimator.end();
            fractionAnimator = null;
        }
        valueAnimation.end();
    }

    private void startFractionAnimation() {
        // Set before starting so that the first frame still shows the old selection.
        fraction = 0f;
        fractionAnimator = ValueAnimator.ofFloat(0f, 1f);
        fractionAnimator.setDuration(animationDuration);
        fractionAnimator.setInterpolator(new DecelerateInterpolator());
        fractionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        fractionAnimator.start();
    }

    /**
     * The worm's edges run from the old dot to the new one; when moving right the right edge leads.
     */
    private void startWorm(WormAnimation worm) {
        // Places the worm on the old dot at full thickness, so frames drawn before the animator's
        // first update show it there.
        resetWorm(lastSelectedPosition);
        worm.with(getDotX(lastSelectedPosition), getDotX(selectedPosition), radius,
                selectedPosition > lastSelectedPosition).start();
    }

    private void resetWorm() {
        resetWorm(selectedPosition);
    }

    /**
     * A resting worm covers exactly one dot: from its left edge to its right edge, one diameter
     * thick.
     */
    private void resetWorm(int position) {
        wormLeftX = getDotX(position) - radius;
        wormRightX = getDotX(position) + radius;
        wormThickness = radius * 2;
    }

    @Override
    public void onWormAnimationUpdated(int leftX, int rightX) {
        wormLeftX = leftX;
        wormRightX = rightX;
        invalidate();
    }

    @Override
    public void onThinWormAnimationUpdated(int leftX, int rightX, int thickness) {
        wormLeftX = leftX;
        wormRightX = rightX;
        wormThickness = thickness;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The stroke is counted once in the row width so the outer halves of the end rings are not
        // clipped. Three 6 px dots with 8 px gaps and a 1 px stroke give 3*12 + 2*8 + 1 = 53.
        int width = getRowWidth() + getPaddingLeft() + getPaddingRight();
        int height = radius * 2 + strokeWidth + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The dots are centred, so their x positions move with the width.
        resetWorm();
    }

    private int getRowWidth() {
        // Zero or negative counts give 0, so (count - 1) * padding never goes negative.
        return count <= 0 ? 0 : count * radius * 2 + (count - 1) * padding + strokeWidth;
    }

    /**
     * The centre x of a dot in this view.
     */
    int getDotX(int position) {
        // Centres the row and shifts it by half the stroke to make room for the outer half of the
        // first ring.
        int left = (getWidth() - getRowWidth()) / 2 + strokeWidth / 2;
        // Each dot is one diameter plus one gap further along. With radius 12, padding 16 and left
        // 0, dot 2 is at 12 + 2*40 = 92.
        return left + radius + position * (radius * 2 + padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int y = getHeight() / 2;
        boolean worm = animationType == AnimationType.WORM || animationType == AnimationType.THIN_WORM;

        for (int i = 0; i < count; i++) {
            int x = getDotX(i);
            if (animationType == AnimationType.FILL) {
                drawFillDot(canvas, x, y, getDotFraction(i));
            } else if (worm) {
                // In worm modes every dot is drawn unselected. The worm drawn after this loop lies
                // on top and marks the selection.
                drawFilledDot(canvas, x, y, radius, unselectedColor);
            } else {
                // For COLOR this blends the two colours. The other types have fraction 1, so they
                // show plain colours.
                int color = (Integer) argbEvaluator.evaluate(getDotFraction(i), unselectedColor, selectedColor);
                drawFilledDot(canvas, x, y, radius, color);
            }
        }

        // An indicator with no dots draws no worm.
        if (worm && count > 0) {
            fillPaint.setColor(selectedColor);
            float halfThickness = wormThickness / 2f;
            // Min and max keep the rectangle well formed whichever order the two edges arrive in.
            wormRect.set(Math.min(wormLeftX, wormRightX), y - halfThickness, Math.max(wormLeftX, wormRightX), y + halfThickness);
            // The corner radius of half the thickness rounds the ends, so a resting worm is a
            // circle the size of a dot.
            canvas.drawRoundRect(wormRect, halfThickness, halfThickness, fillPaint);
        }
    }

    /**
     * How selected a dot looks: 1 for the selected dot once the change is done, 0 for the others.
     */
    private float getDotFraction(int position) {
        // During a change the new dot goes from 0 to 1 while the old one goes from 1 to 0. Once
        // settled, the old dot is at 0 like the rest.
        if (position == selectedPosition) {
            return fraction;
        } else if (position == lastSelectedPosition) {
            return 1f - fraction;
        }
        return 0f;
    }

    /**
     * An unselected FILL dot is a ring of the stroke width; selecting it thickens the ring inwards
     * until it is a filled dot in the selected colour.
     */
    private void drawFillDot(Canvas canvas, int x, int y, float dotFraction) {
        // The stroke grows from strokeWidth to radius. The circle shrinks by half the stroke, so
        // the outer edge stays at radius. With radius 12 and stroke 2, at 0.5 the stroke is 7 and
        // the circle radius 8.5. At 1 the ring fills the disc.
        float stroke = strokeWidth + (radius - strokeWidth) * dotFraction;
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setColor((Integer) argbEvaluator.evaluate(dotFraction, unselectedColor, selectedColor));
        canvas.drawCircle(x, y, radius - stroke / 2f, strokePaint);
    }

    private void drawFilledDot(Canvas canvas, int x, int y, int dotRadius, int color) {
        fillPaint.setColor(color);
        canvas.drawCircle(x, y, dotRadius, fillPaint);
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel: 1 dp at density 2.75 gives 3.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
