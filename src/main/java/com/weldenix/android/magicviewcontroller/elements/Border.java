package com.weldenix.android.magicviewcontroller.elements;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Border Drawable
 * Useful for styled borders with corner radius and border
 */
class Border {
    private Paint strokePaint;
    private Paint fillPaint;

    private boolean hasStroke;
    private double borderWidth;
    private double jsonCornerRadius;
    private double cornerRadius;
    private int fillColor;
    private double scale;

    /**
     * Bounds for the drawable
     */
    private RectF bounds;

    Border() {
        strokePaint      = new Paint();
        fillPaint        = new Paint();
        hasStroke        = false;
        borderWidth      = 0;
        cornerRadius     = 0;
        // Integer.MIN_VALUE marks "no fill color"; drawBorder skips the fill pass while it holds.
        fillColor        = Integer.MIN_VALUE;
        scale            = 1.0;
        bounds           = new RectF();
    }

    /**
     * Loads a border drawable from JSON
     *
     * @param json Border info
     * {
     *     "BorderColor":"#808080ff",
     *     "BorderWidth":1,
     *     "cornerRadius":0
     * }
     * @param scale Current screen scale
     */
    public void load(JSONObject json, double scale) {
        // The scale is stored before the width and radius are derived so a later setScale with the
        // same value is skipped.
        this.scale = scale;

        // Get all the json setting
        String borderColor = json.optString("BorderColor");
        // An empty color means no border, so the width is then taken as 0.
        borderWidth = TextUtils.isEmpty(borderColor) ? 0 : json.optDouble("BorderWidth", 0);
        jsonCornerRadius = json.optDouble("cornerRadius", 0);

        // Draw a filled color first
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.TRANSPARENT);

        // Draw a stroke
        strokePaint.setStyle(Paint.Style.STROKE);
        // Color comes before width because setStrokeWidth overwrites hasStroke: a zero width hides
        // the border even when a color is set.
        setStrokeColor(borderColor);
        setStrokeWidth(borderWidth, scale);
        // Stores the scaled radius in cornerRadius; setScale rescales the JSON value kept in
        // jsonCornerRadius.
        updateCornerRadius(jsonCornerRadius, scale);
    }

    void setScale(double scale) {
        // An equal scale returns early, so repeated calls do not rescale the radius again.
        if (scale != this.scale) {
            this.scale = scale;
            setStrokeWidth(borderWidth, this.scale);
            updateCornerRadius(jsonCornerRadius, this.scale);
        }
    }

    boolean hasBorder() {
        return hasStroke;
    }

    /**
     * Draws the border if one is loaded, may display filled view
     * @param canvas Canvas to draw on
     * @param width Target width
     * @param height Target height
     * @param fillColor Background color
     */
    void draw(Canvas canvas, float width, float height, int fillColor) {
        // Without a stroke nothing is drawn, not even the fill color.
        if (hasStroke) {
            setFillColor(fillColor);
            updateBounds(width, height);
            drawBorder(canvas);
        }
    }

    /**
     * Updates the bounds of the border box
     * @param width Target width
     * @param height Target height
     */
    private void updateBounds(float width, float height) {
        float strokeWidth = getHalfStrokeWidth();
        // The rectangle is inset by half the stroke so the stroke, centered on the edge, stays
        // inside width by height.
        bounds.set(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
    }

    /**
     * Draws the border and adds a fill color if needed
     * @param canvas Canvas to draw on
     */
    private void drawBorder(Canvas canvas) {
        if (cornerRadius > 0.0) {
            float radius = (float) cornerRadius;
            // The fill is drawn before the stroke so the outline stays on top.
            if (fillColor != Integer.MIN_VALUE) {
                canvas.drawRoundRect(bounds, radius, radius, fillPaint);
            }
            canvas.drawRoundRect(bounds, radius, radius, strokePaint);
        } else {
            if (fillColor != Integer.MIN_VALUE) {
                canvas.drawRect(bounds, fillPaint);
            }
            canvas.drawRect(bounds, strokePaint);
        }
    }

    /**
     * Gets half the stroke width for drawing inside or outside the bounds
     * @return Half of the stroke width, rounded down, at least 1
     */
    private float getHalfStrokeWidth() {
        // A 3px stroke gives floor(1.5) = 1; a 1px stroke gives 0, which the next line raises to
        // 1.
        float halfWidth = (float) Math.floor(strokePaint.getStrokeWidth() / 2.0f);

        // 0.5 rounds to 0
        return halfWidth < 1 ? 1 : halfWidth;
    }

    private void setFillColor(int fillColor) {
        // The paint is only touched when the color changes, which keeps per-frame draw calls
        // cheap.
        if (fillColor != this.fillColor) {
            this.fillColor = fillColor;
            if (this.fillColor != Integer.MIN_VALUE) {
                fillPaint.setColor(fillColor);
            } else {
                fillPaint.setColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Sets the color of the border outline
     * @param color Border outline color as string, empty clears the border
     */
    private void setStrokeColor(String color) {
        if (!TextUtils.isEmpty(color)) {
            // Color.parseColor throws IllegalArgumentException on an unrecognized string, so a bad
            // "BorderColor" fails load.
            strokePaint.setColor(Color.parseColor(color));
            hasStroke = true;
        } else {
            hasStroke = false;
        }
    }

    /**
     * Sets the width of the border outline and scales it
     * @param border Border width
     * @param scale Scale, 0.0 will clear border
     */
    private void setStrokeWidth(double border, double scale) {
        float scaledBorder = (float) (border * scale);

        // Smallest border, 1px
        if (border > 0.0 && scaledBorder < 1.0f) {
            scaledBorder = 1.0f;
        }

        // Set width if valid
        if (scaledBorder > 0.0f) {
            strokePaint.setStrokeWidth(scaledBorder);
            hasStroke = true;
        } else {
            hasStroke = false;
        }
    }

    /**
     * Update the corner radius
     * @param radius Corner radius
     * @param scale Scale
     */
    private void updateCornerRadius(double radius, double scale) {
        cornerRadius = (radius * scale);
        // Same floor as the stroke: a positive radius never scales below 1.
        if (radius > 0 && cornerRadius < 1.0) {
            cornerRadius = 1.0;
        }
    }
}
