/*
 * Tests how MagicUI picks a resolution and a screen from a definition set by reflection into its
 * private uiJson. Each test builds a fresh MagicUI on the application context and measures against
 * the display size given in the class comment.
 */
package com.weldenix.android.magicviewcontroller.ui;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/**
 * Resolutions of a UI definition, on the default 320x470 display.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MagicUITest {

    @Test
    public void theResolutionClosestToTheDisplayGivesTheScreen() throws Exception {
        // 320x500 is nearer the 320x470 display than 400x400, so the Main screen tagged 'near' is
        // expected.
        MagicUI ui = ui("{'resolutions': [{'width': 320, 'height': 500, 'screens': [{'name': 'Main', 'tag': 'near'}]},"
                + "{'width': 400, 'height': 400, 'screens': [{'name': 'Main', 'tag': 'far'}]}]}");

        assertEquals("near", ui.getScreen("Main").optString("tag"));
    }

    @Test
    public void aResolutionNarrowerThanItsHeightIsPortrait() throws Exception {
        // 450 wide by 480 high: the width is below the height, so the resolution is not landscape.
        assertFalse(ui("{'resolutions': [{'width': 450, 'height': 480, 'screens': []}]}").isResolutionLandscape());
    }

    @Test
    public void withoutResolutionsNoScreenIsFound() throws Exception {
        // An empty definition has no 'resolutions' array, so both lookups must give null.
        MagicUI ui = ui("{}");

        assertNull(ui.getScreen("Main"));
        assertNull(ui.getResolution("Main"));
    }

    private static MagicUI ui(String definition) throws Exception {
        MagicUI ui = new MagicUI(RuntimeEnvironment.getApplication());
        // Sets the private definition directly to the given JSON, so each test controls the whole
        // definition.
        Field uiJson = MagicUI.class.getDeclaredField("uiJson");
        uiJson.setAccessible(true);
        uiJson.set(ui, new JSONObject(definition));
        return ui;
    }
}
