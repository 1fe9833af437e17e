package com.solvara.android.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Persistence: the programs the app loads at its start from its file and the bundled asset. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    @Test
    public void bundledUpdateMergesOnceThenUserEditsSurviveRestarts() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONUtils files = new JSONUtils(app);
        JSONObject stored = new JSONObject(files.getStringFromFile("programs_v2.json"));
        int bundledVersion = stored.getInt("version");
        // One below the bundled version, so load sees the stored file as older and merges the
        // bundled programs.
        stored.put("version", bundledVersion - 1);
        JSONArray programs = stored.getJSONArray("programs");
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            if ("Drive".equals(program.getString("programID"))) {
                // The user's Drive has a control more than the bundled one: the update replaces it.
                program.getJSONArray("controls").put(new JSONObject("{\"controlID\":\"Slider_9\",\"axes\":[]}"));
            } else if ("TwoSlidersDrive".equals(program.getString("programID"))) {
                // Same controls as the bundled one: the user's program stays.
                program.put("ludicrousSpeed", "1");
            }
        }
        // Written before Programs.load, which reads this file at its start.
        files.writeStringToFile("programs_v2.json", stored.toString());

        Programs merged = Programs.load(app);
        // The merge takes on the bundled version number.
        assertEquals(bundledVersion, merged.getVersion());
        merged.setSelectedProgram("Drive");
        assertNull(merged.getSelectedProgram().getControl("Slider_9"));
        // Reads the file back: the merge is saved, and the user's TwoSlidersDrive with its extra
        // key survives in it.
        assertTrue(new JSONObject(files.readFileToString("programs_v2.json")).toString().contains("\"ludicrousSpeed\":\"1\""));

        // An edit after the update is kept by every later start.
        merged.getSelectedProgram().add(new Control("Slider_9", new ArrayList<Axis>(), null));
        // Saved with the bundled version, so the next load does not merge again and the added
        // control stays.
        merged.save(app);
        Programs restarted = Programs.load(app);
        restarted.setSelectedProgram("Drive");
        assertNotNull(restarted.getSelectedProgram().getControl("Slider_9"));
        // A third load still reports the same version: no merge ran again.
        assertEquals(bundledVersion, Programs.load(app).getVersion());
    }
}
