/*
 * Supplies the list of controls for each named drive screen as JSON. Defaults are read once from
 * the screen descriptions, scaled to the device width and stripped of speed entries. Edited lists
 * live in updatedScreenControls, which is reread from screen_controls.json on every request and
 * overrides the defaults for the screen names it holds. saveScreenControls writes it back to that
 * file.
 */
package com.solvara.android.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.weldenix.android.magicviewcontroller.ui.MagicResolution;
import com.weldenix.android.magicviewcontroller.ui.MagicUI;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlsHelper {

    private static final String FILE_NAME = "screen_controls.json";

    private static final String[] SCREEN_NAMES = {
            "Drive",
            "TwoSlidersDrive",
            "CompactTrackedLoaderDrive",
            "WheelLoaderDrive",
            "FourSlidersDrive",
            "TrainDrive"
    };

    /**
     * Default controls per screen in SCREEN_NAMES order, built on the first request and then kept
     * for the process.
     */
    private static Map<String, List<ScreenControl>> screenControlsByScreen;

    /**
     * Edited control arrays keyed by screen name; being public it can be changed outside this
     * class, and saveScreenControls writes all of it.
     */
    public static JSONObject updatedScreenControls = new JSONObject();

    public static JSONArray getScreenControlsJson(Context context, String screenName) {
        ensureLoaded(context);

        JSONArray json = new JSONArray();

        // An edited entry wins; optJSONArray returns the array stored in updatedScreenControls, or
        // null if the value is not an array.
        if (updatedScreenControls.has(screenName)) {
            json = updatedScreenControls.optJSONArray(screenName);

        } else {
            // Without an edited entry the name must be one of SCREEN_NAMES, since other names have
            // no default list.
            for (ScreenControl control : screenControlsByScreen.get(screenName)) {
                json.put(control.toJson());
            }
        }
        return json;
    }

    public static boolean saveScreenControls(Context context) {
        JSONUtils utils = new JSONUtils(context);
        return utils.writeStringToFile(FILE_NAME, updatedScreenControls.toString());
    }

    private static void ensureLoaded(Context context) {
        if (screenControlsByScreen == null) {
            screenControlsByScreen = loadAllScreenControls(context);
        }
        // Runs on every call, so the file's content replaces the in-memory edits whenever it
        // parses.
        loadUpdatedScreenControls(context);
    }

    private static void loadUpdatedScreenControls(Context context) {
        JSONUtils jsonUtils = new JSONUtils(context);
        String json = jsonUtils.readFileToString(FILE_NAME);
        try {
            updatedScreenControls = new JSONObject(json);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
    }

    private static Map<String, List<ScreenControl>> loadAllScreenControls(Context context) {
        Map<String, List<ScreenControl>> screenControlsByScreen = new LinkedHashMap<>();
        for (String screenName : SCREEN_NAMES) {
            List<ScreenControl> screenControls = loadScreenControls(context, screenName);
            screenControlsByScreen.put(screenName, screenControls);
        }
        return screenControlsByScreen;
    }

    private static List<ScreenControl> loadScreenControls(Context context, String screenName) {
        List<ScreenControl> screenControls = new ArrayList<>();
        MagicUI magicUI = new MagicUI(context);
        JSONObject screen = magicUI.getScreen(screenName);
        MagicResolution resolution = magicUI.getResolution(screenName);

        // Cast to double to avoid integer division: a 1080 px device and a 720 px design width
        // give 1.5.
        double ratio = (double) getScreenWidth() / resolution.getWidth();

        if (screen != null && screen.has("externals")) {
            JSONArray externals = screen.optJSONArray("externals");
            for (int i = 0; i < externals.length(); i++) {
                JSONObject external = externals.optJSONObject(i);

                // excluding speed indicator
                if (!external.optString("name").toLowerCase().contains("speed")) {
                    screenControls.add(new ScreenControl(external, getScreenWidth(), getScreenHeight(), ratio));
                }
            }
        }
        return screenControls;
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * Both conversions round down, so 100 dp at density 2.625 becomes 262 px and 262 px becomes 99
     * dp.
     */
    public static int dpFromPx(final float px) {
        return (int) Math.floor(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxFromDp(final float dp) {
        return (int) Math.floor(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
