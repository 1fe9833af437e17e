/*
 * Wraps one entry of the "resolutions" array: its design width and height and its screens, indexed
 * by each screen's "name". MagicUI builds these objects to pick the layout closest to the device
 * and to look up screen JSON by identifier.
 */
package com.weldenix.android.magicviewcontroller.ui;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicResolution {
    private final int height;
    private final int width;
    private final Map<String, JSONObject> screens;

    MagicResolution(JSONObject res) {
        this.height = res.optInt("height");
        this.width = res.optInt("width");
        this.screens = parseScreens(res.optJSONArray("screens"));
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    /**
     * A later screen with the same name replaces an earlier one, so lookups return the last screen
     * with that name in the array.
     */
    private Map<String, JSONObject> parseScreens(JSONArray jsonScreens) {
        Map<String, JSONObject> res = new HashMap<String, JSONObject>();

        for (int i = 0; i < jsonScreens.length(); i++) {
            JSONObject jsonScreen = jsonScreens.optJSONObject(i);
            res.put(jsonScreen.optString("name"), jsonScreen);
        }

        return res;
    }

    boolean hasScreen(String identifier) {
        return this.screens.containsKey(identifier);
    }

    JSONObject getScreen(String identifier) {
        return this.screens.get(identifier);
    }
}
