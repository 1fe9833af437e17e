/*
 * Holds the fixed description of one kind of on-screen control, with its default size, icon and
 * image resource ids and indicator gravity, and writes it out as a JSON object.
 */
package com.solvara.android.helpers;

import android.view.Gravity;

import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlType {

    public final String id;
    public final String name;
    public final String description;
    public final int width;
    public final int height;
    public final int icon;
    public final int image;
    /**
     * Gravity flags for placing the indicator; the seven-argument constructor uses Gravity.CENTER.
     */
    public final int indicatorGravity;

    ControlType(String id, String name, String description, int width, int height, int icon, int image) {
        this(id, name, description, width, height, icon, image, Gravity.CENTER);
    }

    ControlType(String id, String name, String description, int width, int height, int icon, int image, int indicatorGravity) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.width = width;
        this.height = height;
        this.icon = icon;
        this.image = image;
        this.indicatorGravity = indicatorGravity;
    }

    /**
     * If a JSONException occurs it is shown, and the object is returned with the keys put so far.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("description", description);
            json.put("width", width);
            json.put("height", height);

            json.put("icon", icon);
            json.put("image", image);

            json.put("indicatorGravity", indicatorGravity);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
        return json;
    }
}
