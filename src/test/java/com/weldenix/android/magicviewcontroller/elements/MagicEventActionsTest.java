/*
 * Checks that a SetValue action that names an object but gives no value stores an empty string for
 * that field. The action is put into the shared UI definition by reflection before the Field
 * screen opens, so it is in the definition when the actions are reset and run.
 */
package com.weldenix.android.magicviewcontroller.elements;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.ui.MagicUI;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicEventActionsTest {

    @Test
    public void setValueWithoutValueStoresAnEmptyValue() throws Exception {
        // uiJson is private, so reflection is used to reach the application-wide UI definition and
        // add the 'ClearNote' action to it.
        Field uiJson = MagicUI.class.getDeclaredField("uiJson");
        uiJson.setAccessible(true);
        ((JSONObject) uiJson.get(MagicApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).getUI()))
                .put("actions", new JSONObject("{'ClearNote': {'actionType': 'SetValue', 'parameters':"
                        + " {'object': {'Type': 'Const', 'Value': 'note'}}}}"));
        MagicActivity activity = FrameworkTestApp.showScreen("Field");
        activity.getMagicEventActions().resetActions();
        // A prior value of 'old' lets the test tell an emptied field apart from one that was never
        // set.
        activity.getMagicData().setUserChangedData("note", "old");

        // executeActions must report true. The stored value must become "" rather than stay 'old'.
        assertTrue(activity.getMagicEventActions().executeActions(activity,
                Collections.singletonList("ClearNote"), activity.getScreenData()));
        assertEquals("", activity.getMagicData().getUserChangedDataJson().get("note"));
    }
}
