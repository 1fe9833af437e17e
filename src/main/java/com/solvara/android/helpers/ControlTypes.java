/*
 * Registry of the six control types, filled on first use and keyed by type id; insertion order is
 * kept, so getJson lists them in the order they are put.
 */
package com.solvara.android.helpers;

import android.view.Gravity;

import com.solvara.android.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class ControlTypes {

    private final static Map<String, ControlType> typesById = new LinkedHashMap<>();

    /**
     * Returns the shared map itself, so a change made by a caller is seen by every later call.
     */
    public static Map<String, ControlType> get() {
        if (typesById.isEmpty()) {
            typesById.put("joystick_small", new ControlType("joystick_small", "Small joystick", "", 300, 300, R.drawable.ic_joystick_vertical, R.drawable.joystick));
            typesById.put("joystick", new ControlType("joystick", "Joystick", "", 450, 450, R.drawable.ic_joystick_vertical, R.drawable.joystick));
            typesById.put("vslider", new ControlType("vslider", "Vertical slider", "", 170, 400, R.drawable.ic_slider_vertical, R.drawable.slider_vertical));
            typesById.put("hslider", new ControlType("hslider", "Horizontal slider", "", 400, 170, R.drawable.ic_slider_horizontal, R.drawable.slider_horizontal));
            // Only the train slider sets its indicator gravity, to the top start corner.
            typesById.put("tslider", new ControlType("tslider", "Train slider", "", 240, 500, R.drawable.ic_train_slider, R.drawable.train_slider, Gravity.START|Gravity.TOP));
            typesById.put("button", new ControlType("button", "On/off button", "", 200, 90, R.drawable.ic_train_button, R.drawable.button));
        }
        return typesById;
    }

    /**
     * Yields null for an unknown id.
     */
    public static ControlType get(String id) {
        return get().get(id);
    }

    public static JSONArray getJson() {
        JSONArray json = new JSONArray();
        Map<String, ControlType> controlTypes = get();
        for (String id : controlTypes.keySet()) {
            json.put(controlTypes.get(id).toJson());
        }
        return json;
    }
}
