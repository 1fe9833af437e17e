/*
 * Loads ui.json through JSONUtils and serves its sections: actions, notifications, conditions, and
 * the resolutions with their screens. getResolution picks the resolution whose width and height
 * match the device display exactly, or else the one with the closest aspect ratio, and derives
 * screenScale from it. getScreen looks in that chosen resolution first and then in each resolution
 * in array order. The parsed JSON, the chosen resolution and the resolution list are cached in
 * fields once obtained and are not refreshed.
 */
package com.weldenix.android.magicviewcontroller.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;

import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicUI {
    private static final String KEY_ACTIONS = "actions";
    private static final String KEY_NOTIFICATIONS = "notifications";
    private static final String KEY_RESOLUTIONS = "resolutions";
    private static final String KEY_CONDITIONS = "conditions";

    private final Context context;
    private MagicResolution resolution;
    private List<MagicResolution> resolutions;
    /**
     * Stays null while loading yields null, so every later call tries the file again.
     */
    private JSONObject uiJson;
    /**
     * Device pixels per design unit; it stays 1.0 until getResolution first manages to choose a
     * resolution.
     */
    private double screenScale;

    public MagicUI(Context context) {
        this.context = context;
        this.resolution = null;
        this.resolutions = null;
        this.uiJson = null;
        this.screenScale = 1.0;
    }

    private JSONObject loadJson() {
        if (this.uiJson == null) {
            this.uiJson = new JSONUtils(context).getJsonFromFile("ui.json");
        }

        // Falling back to an empty object lets the section getters return null instead of failing
        // when the file could not be loaded.
        return this.uiJson != null ? this.uiJson : new JSONObject();
    }

    public JSONObject getActions() {
        return loadJson().optJSONObject(KEY_ACTIONS);
    }

    public JSONObject getNotifications() {
        return loadJson().optJSONObject(KEY_NOTIFICATIONS);
    }

    public JSONObject getConditions() {
        return loadJson().optJSONObject(KEY_CONDITIONS);
    }

    /**
     * Built once, even when empty, and holds MagicResolution objects that are separate from the
     * one stored in resolution.
     */
    private List<MagicResolution> getResolutions() {
        if (this.resolutions == null) {
            this.resolutions = new ArrayList<MagicResolution>();
            JSONObject json = loadJson();
            JSONArray jsonResolutions = json.optJSONArray(KEY_RESOLUTIONS);

            // A missing "resolutions" array leaves the list empty.
            for (int i = 0; jsonResolutions != null && i < jsonResolutions.length(); i++) {
                JSONObject currentResolution = jsonResolutions.optJSONObject(i);
                this.resolutions.add(new MagicResolution(currentResolution));
            }
        }

        return this.resolutions;
    }

    public MagicResolution getResolution() {
        if (this.resolution == null) {
            JSONObject json = loadJson();

            JSONArray resolutions = json.optJSONArray(KEY_RESOLUTIONS);

            // The returned index matches the JSON array because parsePoints adds one point per
            // entry in order; -1 leaves resolution null, so the choice is retried on the next
            // call.
            int bestResolutionIndex = findClosestResolution(parsePoints(resolutions));
            if (bestResolutionIndex > -1) {
                this.resolution = new MagicResolution(resolutions.optJSONObject(bestResolutionIndex));
                updateScreenScale();
            }
        }

        return this.resolution;
    }

    /**
     * Builds a fresh MagicResolution for every entry on each call and returns the first one in
     * array order that contains the screen; it returns null for a null identifier or when no entry
     * matches.
     */
    public MagicResolution getResolution(String screenIdentifier) {
        JSONObject json = loadJson();
        JSONArray jsonResolutions = json.optJSONArray(KEY_RESOLUTIONS);

        for (int i = 0; jsonResolutions != null && i < jsonResolutions.length(); i++) {
            MagicResolution currentResolution = new MagicResolution(jsonResolutions.optJSONObject(i));
            if (screenIdentifier != null && currentResolution.hasScreen(screenIdentifier)) {
                return currentResolution;
            }
        }
        return null;
    }

    public JSONObject getScreen(String identifier) {
        // Get screen from this current resolution (best case is use this)
        MagicResolution curResolution = getResolution();
        JSONObject screen = null;
        if (curResolution != null) {
            screen = curResolution.getScreen(identifier);
        }

        // This fallback also covers the case where no resolution could be chosen at all.
        if (screen == null) {
            // Look for screen in any resolution
            screen = findScreen(identifier);
        }
        return screen;
    }

    private JSONObject findScreen(String identifier) {
        for (MagicResolution curResolution : getResolutions()) {
            JSONObject screen = curResolution.getScreen(identifier);
            if (screen != null) {
                return screen;
            }
        }

        return null;
    }

    private List<Point> parsePoints(JSONArray jsonPoints) {
        List<Point> points = new ArrayList<Point>();
        if (jsonPoints != null) {
            for (int i = 0; i < jsonPoints.length(); i++) {
                // Missing width or height values become 0.
                int width = jsonPoints.optJSONObject(i).optInt("width");
                int height = jsonPoints.optJSONObject(i).optInt("height");
                points.add(new Point(width, height));
            }
        }
        return points;
    }

    public boolean isResolutionLandscape() {
        MagicResolution resolution = getResolution();
        // A square resolution, or no resolution at all, counts as not landscape.
        return resolution != null ? resolution.getWidth() > resolution.getHeight() : false;
    }

    /**
     * Find best resolution index based on Aspect Ratio
     * @param points All points
     * @return The closest point index
     */
    private int findClosestResolution(List<Point> points) {

        Point deviceSize = getScreenSize();

        // For example, a 1080×1920 display gives 0.5625; a zero height gives 0, which avoids
        // dividing by zero.
        double deviceAspectRatio = deviceSize.y == 0 ? 0 : deviceSize.x / ((double) deviceSize.y);

        // minimum holds how far the current best entry's ratio is from the device's; the first
        // entry always qualifies.
        double minimum = Double.MAX_VALUE;
        int bestEntry = -1;

        for (int i = 0; i < points.size(); i++) {
            int curX = points.get(i).x;
            int curY = points.get(i).y;

            // Straight match
            if (curX == deviceSize.x && curY == deviceSize.y) {
                // An exact pixel match wins at once, before any later entries are compared.
                return i;
            }

            double aspectRatio = curX / ((double) curY);
            double newDiff = Math.abs((aspectRatio - deviceAspectRatio));
            // Because the test is >=, the later entry wins a tie. With a device ratio of 0.5625,
            // 320×568 differs by about 0.00088 and 375×667 by about 0.00028, so the second one is
            // chosen. An entry with zero height gives an infinite or NaN difference, which this
            // comparison never accepts.
            if (minimum >= newDiff) {
                bestEntry = i;
                minimum = newDiff;
            }
        }
        return bestEntry;
    }

    private Point getScreenSize() {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    private void updateScreenScale() {
        Point size = getScreenSize();

        // Make sure we get the best or at least widest scale
        int width = Math.min(size.x, size.y);
        int height = Math.max(size.x, size.y);

        // isResolutionLandscape calls getResolution, which returns the field that was already set,
        // so this does not recurse.
        if (isResolutionLandscape()) {
            // Landscape needs range that is the height
            this.screenScale = height / (double) resolution.getWidth();
        } else {
            // Anything else uses the most minimum size
            this.screenScale = width / (double) resolution.getWidth();
        }
    }

    public double getScreenScale() {
        return this.screenScale;
    }

    public enum ElementType {
        _UNKNOWN(""),
        MAGIC_VIEWS("magicViews"),
        LABELS("labels"),
        IMAGES("images"),
        BUTTONS("buttons"),
        TEXT_FIELDS("textFields"),
        MAPS("maps"),
        LIST("list"),
        CAROUSEL("carousel"),
        WEBKIT("webkit"),
        DATE_PICKERS("datePickers"),
        EXTERNAL_ELEMENTS("externals"),
        PULLABLES("pullables"),
        TIMERS("timers");

        private final String name;

        private ElementType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public static ElementType getEnum(String name) {
            for (ElementType v : values()) {
                // The match ignores case; a null name makes equalsIgnoreCase return false for
                // every constant, so it falls through to _UNKNOWN.
                if (v.getName().equalsIgnoreCase(name)) {
                    return v;
                }
            }
            return _UNKNOWN;
        }
    }
}
