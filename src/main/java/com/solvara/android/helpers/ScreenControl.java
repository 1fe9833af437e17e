/*
 * Turns one control entry of a screen description into a placed control. It parses an index from
 * the name, scales position and size by the given ratio, applies center alignment and a bottom
 * offset, matches a ControlType from the name and writes the result as JSON. The two adjustments
 * run after scaling because they read the scaled width and height.
 */
package com.solvara.android.helpers;

import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenControl {

    private final String originalName;
    private final String id;

    private int index;
    private int x;
    private int y;
    private int width;
    private int height;

    private ControlType controlType;

    ScreenControl(JSONObject json, int screenWidth, int screenHeight, double ratio) {
        originalName = json.optString("name");
        index = parseIndex(originalName);

        x = (int) (json.optInt("x") * ratio);
        y = (int) (json.optInt("y") * ratio);
        width = (int) (json.optInt("width") * ratio);
        height = (int) (json.optInt("height") * ratio);

        applyAlignment(screenWidth, json.optString("alignment"));
        applyBottomOffset(screenHeight, json.optInt("bottom", Integer.MIN_VALUE), ratio);

        controlType = matchControlType(originalName, width, height);

        // The id joins the type's name and the index, e.g. "Joystick 2"; this line and toJson read
        // controlType, so they expect a name containing joystick, button, train or slider.
        id = controlType.name + " " + index;
    }

    /**
     * Takes the last "_" part, else the last space-separated part, else 1: "joystick_2" gives 2,
     * "Slider 3" gives 3, and a non-number such as "button_left" gives 1.
     */
    private int parseIndex(String originalName) {
        String[] split = originalName.split("_");
        String indexStr = "1";

        if (split.length > 1) {
            indexStr = split[split.length - 1];
        } else {
            split = originalName.split(" ");
            if (split.length > 1) {
                indexStr = split[split.length - 1];
            }
        }

        try {
            return Integer.parseInt(indexStr);
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private void applyAlignment(int screenWidth, String alignment) {
        if ("center".equals(alignment)) {
            // Centers horizontally on the device: width 300 on a 1080 px screen gives x = 390.
            x = (int) (0.5 * (screenWidth - width));
        }
    }

    /**
     * Integer.MIN_VALUE marks a missing "bottom" key; otherwise y is measured up from the bottom,
     * e.g. 1920 - 40 * 1.5 - 300 = 1560.
     */
    private void applyBottomOffset(int screenHeight, int bottomOffset, double ratio) {
        if (bottomOffset != Integer.MIN_VALUE) {
            y = (int) (screenHeight - (bottomOffset * ratio) - height);
        }
    }

    private ControlType matchControlType(String originalName, int width, int height) {

        // Check order matters: a name holding both "train" and "slider" becomes the train slider,
        // and a square slider counts as vertical.
        if (originalName.toLowerCase().contains("joystick")) {
            return ControlTypes.get("joystick");
        } else if (originalName.toLowerCase().contains("speed")) {
            // speed controls are filtered out before construction
            return null;
        } else if (originalName.toLowerCase().contains("button")) {
            return ControlTypes.get("button");
        } else if (originalName.toLowerCase().contains("train")) {
            return ControlTypes.get("tslider");
        } else if (originalName.toLowerCase().contains("slider")) {
            return width > height ? ControlTypes.get("hslider") : ControlTypes.get("vslider");
        }

        return null;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("originalName", originalName);
            json.put("index", index);

            json.put("controlId", controlType.id);
            json.put("icon", controlType.icon);
            json.put("image", controlType.image);

            JSONObject position = new JSONObject();
            position.put("x", x);
            position.put("y", y);
            json.put("position", position);

            JSONObject size = new JSONObject();
            size.put("width", width);
            size.put("height", height);
            json.put("size", size);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
        return json;
    }
}
