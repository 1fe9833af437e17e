/*
 * Runs the custom-layout round trip. From StartEngine it opens the drive-screen editor for Drive,
 * adds a vertical slider and hands the editor's result back to StartEngine. It then checks the
 * program's controls, the screen_controls.json file and the channel setup. The file is seeded with
 * another program's entry, which saving Drive's layout must keep.
 */
package com.solvara.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.solvara.android.AppTestSupport;
import com.solvara.android.DataManager;
import com.solvara.android.R;
import com.solvara.android.helpers.ControlType;
import com.solvara.android.helpers.ControlsHelper;
import com.solvara.android.models.Program;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The custom drive layout: editor opened from StartEngine, its result back into the app. */
@RunWith(RobolectricTestRunner.class)
public class LayoutEditorTest {

    @Test
    public void savedLayoutKeepsProgramControlsOtherLayoutsAndAddedSpot() throws Exception {
        MagicActivity selectCar = AppTestSupport.startApp();
        // Another program's layout, saved earlier.
        new JSONUtils(selectCar).writeStringToFile("screen_controls.json", "{\"TwoSlidersDrive\":[]}");
        AppTestSupport.click(selectCar, "btnDrive");
        MagicActivity startEngine = (MagicActivity) AppTestSupport.follow(selectCar);
        AppTestSupport.click(startEngine, "btnCustomize");
        DriveScreenEditorActivity editor = (DriveScreenEditorActivity) AppTestSupport.follow(startEngine);

        // Closing the add dialog, then adding a vertical slider.
        editor.openAddDialog(null);
        // Reopened after the close button, so the type list below is read from the dialog as it
        // stands after reopening.
        editor.selectDialog.findViewById(R.id.button_close).performClick();
        editor.openAddDialog(null);
        ViewGroup types = editor.selectDialog.findViewById(R.id.custom_controls_container);
        View vslider = null;
        // Each row's tag is its ControlType; the loop keeps the last row whose id is vslider.
        for (int i = 0; i < types.getChildCount(); i++) {
            if ("vslider".equals(((ControlType) types.getChildAt(i).getTag()).id)) {
                vslider = types.getChildAt(i);
            }
        }
        vslider.performClick();
        editor.finishSelection(null);

        ShadowActivity editorShadow = shadowOf(editor);
        // After finishSelection the editor must have set RESULT_OK together with a result intent.
        assertEquals(Activity.RESULT_OK, editorShadow.getResultCode());
        // Robolectric delivers this to StartEngine's onActivityResult, finding the request code of
        // the activity started with the editor's intent.
        shadowOf(startEngine).receiveResult(editor.getIntent(), Activity.RESULT_OK, editorShadow.getResultIntent());
        AppTestSupport.idle();

        Program drive = DataManager.getInstance().getPrograms().getSelectedProgram();
        // The default joystick keeps its two axes, the first still on one channel, so applying the
        // layout left existing controls as they were.
        assertEquals(2, drive.getControl("Joystick").getAxes().size());
        assertEquals(1, drive.getControl("Joystick").getAxes().get(0).getChannels().size());
        assertNotNull(drive.getControl("Vertical slider 1"));

        // Read back from the file rather than from memory: the TwoSlidersDrive entry written
        // before the editor opened must still be there.
        JSONObject saved = new JSONObject(new JSONUtils(editor).readFileToString("screen_controls.json"));
        assertTrue(saved.has("TwoSlidersDrive"));
        JSONArray layout = ControlsHelper.getScreenControlsJson(editor, "Drive");
        for (int i = 0; i < layout.length(); i++) {
            JSONObject control = layout.getJSONObject(i);
            if ("Vertical slider 1".equals(control.getString("id"))) {
                // The added slider sits 30 dp from the top left, converted to whole pixels by
                // pxFromDp.
                assertEquals(ControlsHelper.pxFromDp(30), control.getJSONObject("position").getInt("x"));
                assertEquals(ControlsHelper.pxFromDp(30), control.getJSONObject("position").getInt("y"));
            } else {
                assertEquals("Joystick", control.getString("originalName"));
            }
        }
        // Exactly the joystick and the added slider.
        assertEquals(2, layout.length());

        // The added slider's input widens the slots to 2-4; no control holds slot 4's button.
        AppTestSupport.click(startEngine, "btnSetup");
        Activity selectChannel = AppTestSupport.follow(startEngine);
        AppTestSupport.click(selectChannel, "btnSlot4");
        AppTestSupport.click(selectChannel, "btnConnector3");
        assertNotNull(AppTestSupport.find(selectChannel, "btnSlot2"));
        // Clicking slot 4 and connector 3 must leave the slider's axis with no channel.
        assertEquals(0, drive.getControl("Vertical slider 1").getAxes().get(0).getChannels().size());
    }
}
