/*
 * Checks six built-in programs. For each, the drive-screen layout from ControlsHelper must name
 * the same controls as the program, give every entry a positive width, and the program must take
 * at most six inputs.
 */
package com.solvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvara.android.helpers.ControlsHelper;
import com.solvara.android.models.Control;
import com.solvara.android.models.Programs;

import java.util.TreeSet;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DriveScreensTest {

    /**
     * DriveActivity sends each control's moves under its drive-screen element name, and the program
     * routes them by control ID: the two must name the same controls.
     */
    @Test
    public void eachDriveScreenLaysOutExactlyItsProgramsControls() throws Exception {
        AppTestSupport.freshProcess();
        SolvaRa app = (SolvaRa) RuntimeEnvironment.getApplication();
        Programs programs = DataManager.getInstance().getPrograms();
        for (String programID : new String[] {"Drive", "TwoSlidersDrive", "WheelLoaderDrive",
                "CompactTrackedLoaderDrive", "FourSlidersDrive", "TrainDrive"}) {
            // This changes the shared Programs selection, so getSelectedProgram below reads the
            // program just named.
            programs.setSelectedProgram(programID);
            // TreeSets make the comparison ignore order, collapse duplicates and print sorted
            // names when it fails.
            TreeSet<String> controlIDs = new TreeSet<>();
            for (Control control : programs.getSelectedProgram().allControls()) {
                controlIDs.add(control.getID());
            }
            TreeSet<String> layoutNames = new TreeSet<>();
            JSONArray layout = ControlsHelper.getScreenControlsJson(app, programID);
            for (int i = 0; i < layout.length(); i++) {
                layoutNames.add(layout.getJSONObject(i).getString("originalName"));
                assertTrue(programID, layout.getJSONObject(i).getJSONObject("size").getInt("width") > 0);
            }
            // A layout entry with no matching control, or a control missing from the layout, makes
            // the sets differ, and the failure message names the program.
            assertEquals(programID, controlIDs, layoutNames);
            assertTrue(programID, programs.getSelectedProgram().getNumberOfInputs() <= 6);
        }
    }
}
