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

/**
 * A train's throttle: a button dragged up or down a vertical track. The middle is stop, up drives
 * forward and down backward, sent as y from -1 to 1. Unlike the Slider the button stays where it
 * is released, so the train keeps its speed; the next drag continues from there.
 */
public class TrainSpeedSlider extends BaseControl {
    private static final String BASE_IMAGE = "slider_base@3x.png";
    private static final String BASE_HIGHLIGHT_IMAGE = "slider_base_highlight@3x.png";
    private static final String BUTTON_IMAGE = "train_slider_button@3x.png";
    private static final String BUTTON_HIGHLIGHT_IMAGE = "slider_button_highlight@3x.png";

    /**
     * The button view's y minus the finger's raw y at touch-down.
     */
    private float dragOffsetY;
    private ImageView baseImageView;

    public TrainSpeedSlider(Context context) {
        super(context);
    }

    public TrainSpeedSlider(Context context, MotionListener listener) {
        super(context, listener);
    }

    public static TrainSpeedSlider create(Context context, MotionListener listener) {
        return new TrainSpeedSlider(context, listener);
    }

    @Override
    protected void initControl() {
        // base
        baseImageView = addView(BASE_IMAGE, 0);
        addColoredHighlight(BASE_HIGHLIGHT_IMAGE, 0, getHighlightColor());

        // button: like the Slider's, its view fills the control and the image sits in its middle,
        // so moving the view by half the track height puts the button at the track's end.
        _buttonImageView = addView(BUTTON_IMAGE, 0);
        buttonHighlightImageView = addColoredHighlight(BUTTON_HIGHLIGHT_IMAGE, 0, getHighlightColor());
    }

    /**
     * The button's offset from the middle is clamped to half the track height either way and
     * sent as y: half the height up gives 1, half down gives -1. Release sends nothing more; the
     * last value stays in force.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        float rawY = event.getRawY();
        // Half the track height is both the clamp limit and the unit for y.
        float halfSliderHeight = baseImageView.getHeight() / 2f;

        // Masking drops the pointer index bits. Up, cancel and other actions send nothing.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the button under the finger wherever it was left.
                dragOffsetY = view.getY() - rawY;
                break;
            case MotionEvent.ACTION_MOVE: {
                // With a 400 px track the button stops 200 px either side of the middle.
                float newY = clamp(rawY + dragOffsetY, -halfSliderHeight, halfSliderHeight);
                _buttonImageView.setY(newY);
                buttonHighlightImageView.setY(newY);
                // Screen y grows downwards, hence the minus sign: 100 px above the middle of a 400
                // px track gives y 0.5. x is always 0.
                dispatchMotion(0d, -newY / halfSliderHeight);
                break;
            }
        }

        // Returning true claims the gesture, so the move events after the down event arrive here.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The button overhangs the track ends by half its size, which the parent must not clip.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(false);
        }
    }

    /**
     * Renders a preview: the track stretched to the full height and centred across, with the
     * button square in the middle, both highlights tinted with the colour.
     */
    public static Drawable getImage(Context context, int w, int h, int color) {
        // The target width is in scaled pixels.
        int targetW = ControlUtils.bitmapWidth(w);
        // Keeps the requested aspect ratio: w=240, h=500 and a width of 120 give a height of 250.
        int targetH = (int) ((double) (targetW * h) / w);

        Bitmap b = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Bitmap baseBitmap = loadBitmap(context, BASE_IMAGE);
        Bitmap baseHighlightBitmap = loadBitmap(context, BASE_HIGHLIGHT_IMAGE);
        Bitmap buttonBitmap = loadBitmap(context, BUTTON_IMAGE);
        Bitmap buttonHighlightBitmap = loadBitmap(context, BUTTON_HIGHLIGHT_IMAGE);

        // If any asset fails to load, an empty transparent bitmap of the target size is returned.
        if (baseBitmap != null && baseHighlightBitmap != null && buttonBitmap != null && buttonHighlightBitmap != null) {
            // The track keeps its aspect ratio at full height, capped at the target width. A
            // 60x300 asset in a 120x250 target is 50 wide, with dx 35.
            int baseW = Math.min(targetW, baseBitmap.getWidth() * targetH / baseBitmap.getHeight());
            int dx = (targetW - baseW) / 2;
            Rect baseRect = new Rect(dx, 0, dx + baseW, targetH);
            canvas.drawBitmap(baseBitmap, null, baseRect, paint);
            // The highlight uses the same rectangle, so it lies exactly over the track.
            canvas.drawBitmap(tintBitmap(baseHighlightBitmap, color), null, baseRect, paint);

            // The button is a square with the shorter side, centred both ways.
            int side = Math.min(targetW, targetH);
            int left = (targetW - side) / 2;
            int top = (targetH - side) / 2;
            Rect buttonRect = new Rect(left, top, left + side, top + side);
            canvas.drawBitmap(buttonBitmap, null, buttonRect, paint);
            canvas.drawBitmap(tintBitmap(buttonHighlightBitmap, color), null, buttonRect, paint);
        }

        return new BitmapDrawable(context.getResources(), b);
    }
}
