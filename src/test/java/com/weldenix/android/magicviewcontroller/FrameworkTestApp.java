/*
 * Prepares MagicApplication for framework tests before super.onCreate runs. Through reflection it
 * resets the settings singleton and places a fixed UI definition into MagicUI's uiJson field, and
 * it writes an empty translations file. showScreen then opens MagicActivity on one named screen of
 * that definition and drains the main looper, so the screen's elements exist when a test looks
 * them up by name.
 */
package com.weldenix.android.magicviewcontroller;

import android.content.Intent;
import android.os.Looper;

import com.weldenix.android.magicviewcontroller.ui.MagicUI;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Observable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The framework's Application for its own tests: it runs MagicApplication with the small UI
 * definition below in place of assets/ui.json (MagicUI reads that file only while it holds no
 * definition yet) and empty translations in the internal file the framework reads first.
 */
public class FrameworkTestApp extends MagicApplication {
    /**
     * org.json accepts the single quotes. There is one 320x520 resolution, and each screen serves
     * one group of tests. For example, Buttons holds pressOnly, which has only a pressed colour,
     * and stateful, whose 'off' state disables it. CarouselBox holds a two-page carousel with a
     * page-counter format.
     */
    private static final String UI = "{'notifications': {}, 'resolutions': [{'width': 320, 'height': 520, 'screens': ["
            + "{'name': 'Drawer', 'pullables': [{'name': 'drawer', 'resultField': 'drawerOpen',"
            + "  'handle': {'minHeight': 40, 'backgroundColor': '#FF0000FF'},"
            + "  'content': {'minHeight': 200, 'backgroundColor': '#FF00FF00'}}]},"
            + "{'name': 'Field', 'textFields': ["
            + "  {'name': 'field', 'y': 0, 'width': 30, 'height': 30,"
            + "   'image': {'imageNormal': 'field_bg.png', 'imageCap': {'left': 3, 'top': 3, 'right': 3, 'bottom': 3}}},"
            + "  {'name': 'missing', 'y': 40, 'width': 30, 'height': 30,"
            + "   'image': {'imageNormal': 'missing.png', 'imageCap': {'left': 3, 'top': 3, 'right': 3, 'bottom': 3}}}]}"
            + ",{'name': 'Buttons', 'buttons': ["
            + "  {'name': 'pressOnly', 'y': 0, 'width': 50, 'height': 30, 'backgroundColorPressed': '#FF0000FF'},"
            + "  {'name': 'stateful', 'y': 40, 'width': 50, 'height': 30, 'dataField': 'mode', 'backgroundColor': '#FF00FF00',"
            + "   'states': [{'stateID': 'off', 'enabled': 0, 'backgroundColor': '#FF0000FF'}]}]}"
            + ",{'name': 'Secure', 'textFields': [{'name': 'pin', 'y': 0, 'width': 100, 'height': 30, 'secureEntry': 1, 'resultField': 'pin'}]}"
            + ",{'name': 'Popup', 'width': 200, 'height': 100, 'backgroundColor': '#80000000'}"
            + ",{'name': 'CarouselBox', 'magicViews': [{'name': 'box', 'width': 320, 'height': 200,"
            + "  'carousel': {'name': 'pages', 'carouselPageCounterFormat': '#_PAGE_NO_#/#_NO_PAGES_#',"
            + "   'carouselPages': [{'name': 'first'}, {'name': 'second'}]}}]}"
            + "]}]}";

    @Override
    public void onCreate() {
        // Any reflection or file error is rethrown as AssertionError, so a broken setup stops the
        // test run at start-up instead of letting tests run against some other UI.
        try {
            // The settings singleton outlives a test's Application; start it afresh as a new process would.
            Field instance = MagicApplicationSettings.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // A null target sets the static field, and clearing it makes the next getInstance call
            // build new settings.
            instance.set(null, null);
            Field uiJson = MagicUI.class.getDeclaredField("uiJson");
            uiJson.setAccessible(true);
            // The definition is placed on the MagicUI owned by the fresh settings, and this must
            // happen before super.onCreate so that the framework starts with it.
            uiJson.set(MagicApplicationSettings.getInstance(this).getUI(), new JSONObject(UI));
            // MODE_PRIVATE writes to the app's internal files directory; "{}" is an empty JSON
            // object, so no text is translated.
            OutputStream translations = openFileOutput("translations.json", MODE_PRIVATE);
            translations.write("{}".getBytes());
            translations.close();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Called last, once the singleton, the UI definition and the translations file are all in
        // place.
        super.onCreate();
    }

    /**
     * Left empty: notifications reaching the application do nothing in these tests.
     */
    @Override
    public void update(Observable observable, Object data) {
    }

    /**
     * Opens the named screen in a MagicActivity and lets it build its elements.
     */
    public static MagicActivity showScreen(String screenName) {
        // The SCREEN_NAME extra names the screen of the definition to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagicActivity.class)
                .putExtra("SCREEN_NAME", screenName);
        // setup() drives the activity through create, start and resume.
        MagicActivity activity = Robolectric.buildActivity(MagicActivity.class, intent).setup().get();
        // Idling runs the work posted during setup, including building the screen's elements.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
