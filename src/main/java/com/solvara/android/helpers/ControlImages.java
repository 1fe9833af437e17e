/*
 * Returns the drawable for a control type, drawing it in code for the known type ids with a shared
 * highlight color or loading the type's image resource for any other id, and keeps each result in
 * a process-wide cache.
 */
package com.solvara.android.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.solvara.android.controls.BaseControl;
import com.solvara.android.controls.ButtonControl;
import com.solvara.android.controls.Joystick;
import com.solvara.android.controls.Slider;
import com.solvara.android.controls.TrainSpeedSlider;

public class ControlImages {

    /**
     * Keyed by the type's image resource id, not its type id, so types sharing an image share one
     * cached drawable.
     */
    private static SparseArray<Drawable> drawableCache = new SparseArray<>();

    public static Drawable get(Context context, ControlType controlType) {
        Drawable image = drawableCache.get(controlType.image);

        // A null result is stored as well, and because the cache then returns null, that drawable
        // is looked up again on the next call.
        if (image == null) {
            switch (controlType.id) {
                case "joystick_small":
                case "joystick": {
                    // Generated images use the type's pixel width and height, e.g. 450 by 450 for
                    // the larger joystick.
                    image = Joystick.getImage(context, controlType.width, controlType.height, getHighlightColor());
                    break;
                }
                case "hslider": {
                    image = Slider.getImage(context, controlType.width, controlType.height, BaseControl.Orientation.HORIZONTAL, getHighlightColor());
                    break;
                }
                case "vslider": {
                    image = Slider.getImage(context, controlType.width, controlType.height, BaseControl.Orientation.VERTICAL, getHighlightColor());
                    break;
                }
                case "button": {
                    image = ButtonControl.getImage(context, controlType.width, controlType.height, getHighlightColor());
                    break;
                }
                case "tslider": {
                    image = TrainSpeedSlider.getImage(context, controlType.width, controlType.height, getHighlightColor());
                    break;
                }
                default: {
                    image = ContextCompat.getDrawable(context, controlType.image);
                }
            }

            drawableCache.put(controlType.image, image);
        }

        return image;
    }

    private static int getHighlightColor() {
        // Every generated control drawable uses this same highlight color.
        return Color.YELLOW;
    }
}
