package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * An image from the assets with a highlight image drawn over it, tinted in the controls' highlight
 * colour. The highlight fills the view along the given orientation (LinearLayout.HORIZONTAL or
 * VERTICAL) and is centred across it, keeping its aspect ratio, like the layers of a slider.
 */
public class LayeredImageView extends ImageView {
    private Bitmap highlightBitmap;
    /**
     * Any value other than HORIZONTAL is drawn as vertical.
     */
    private int highlightOrientation = LinearLayout.VERTICAL;
    private final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect highlightBounds = new Rect();

    public LayeredImageView(Context context) {
        super(context);
    }

    /**
     * A missing asset leaves the view empty.
     */
    public void setImage(String asset) {
        setImageBitmap(BaseControl.loadBitmap(getContext(), asset));
    }

    /**
     * A missing asset removes the highlight.
     */
    public void setHighlight(String asset, int orientation) {
        Bitmap bitmap = BaseControl.loadBitmap(getContext(), asset);
        // The tint is applied once here, not on every draw.
        highlightBitmap = bitmap != null ? BaseControl.tintBitmap(bitmap, Color.YELLOW) : null;
        highlightOrientation = orientation;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (highlightBitmap != null) {
            // Recomputed on every draw because the view's size and padding can change without
            // setHighlight being called again.
            computeHighlightBounds();
            canvas.drawBitmap(highlightBitmap, null, highlightBounds, highlightPaint);
        }
    }

    private void computeHighlightBounds() {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();

        if (highlightOrientation == LinearLayout.HORIZONTAL) {
            // Multiplies before dividing to keep integer precision. A 100x20 bitmap across 300
            // pixels of content is drawn 60 high. When that is taller than the content, dy is
            // negative and the highlight overhangs both sides equally.
            int scaledHeight = highlightBitmap.getHeight() * width / highlightBitmap.getWidth();
            int dy = (height - scaledHeight) / 2;
            highlightBounds.set(left, top + dy, left + width, top + dy + scaledHeight);
        } else {
            // The same as above with the axes swapped: the highlight is as tall as the content and
            // is centred across its width.
            int scaledWidth = highlightBitmap.getWidth() * height / highlightBitmap.getHeight();
            int dx = (width - scaledWidth) / 2;
            highlightBounds.set(left + dx, top, left + dx + scaledWidth, top + height);
        }
    }
}
