/*
 * Builds the JSON list of assignable control axes for the selected program, read through the
 * shared DataManager. Controls are copied and sorted by ID. Each axis with a button ID of zero or
 * more then becomes one entry, made of the axis JSON plus a display controlID and the full control
 * JSON.
 */
package com.solvara.android.models;

import com.weldenix.android.magicviewcontroller.data.MagicDataCollection;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.solvara.android.DataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableControls implements MagicDataCollection.DataWithParams {
    @Override
    public JSONArray getData(JSONObject params) {
        JSONArray jsonArray = new JSONArray();

        Programs programs = DataManager.getInstance().getPrograms();
        // No programs or no selection yields an empty array. getSelectedProgram may first try to
        // select the program with ID "Drive".
        if (programs == null || programs.getSelectedProgram() == null) {
            return jsonArray;
        }

        Program selectedProgram = programs.getSelectedProgram();
        // Sorting a copy leaves the program's own control set in its order. String comparison is
        // lexicographic, so "Slider_10" sorts before "Slider_2".
        List<Control> selectedProgramControlList = new ArrayList<>(selectedProgram.allControls());
        Collections.sort(selectedProgramControlList, new Comparator<Control>() {
            @Override
            public int compare(Control o1, Control o2) {
                return compareIds(o1, o2);
            }

            public int compareIds(Control o1, Control o2) {
                return o1.getID().compareTo(o2.getID());
            }
        });

        for (Control control : selectedProgramControlList) {
            for (Axis axis : control.getAxes()) {
                // Axes without a button, which Axis.fromJson gives -1, are left out.
                if (axis.getButtonID() < 0) {
                    continue;
                }
                JSONObject json = axis.toJson();
                try {
                    // Only multi-axis controls get a suffix, so "Joystick_1" with a horizontal
                    // axis becomes "Joystick_1 [H]". Any other type, UNKNOWN included, gets "[V]".
                    if (control.getAxes().size() > 1) {
                        json.put("controlID", String.format(Locale.ENGLISH, "%s [%s]", control.getID(), axis.getType() == Axis.Type.HORIZONTAL ? "H" : "V"));
                    } else {
                        json.put("controlID", control.getID());
                    }
                    json.put("control", control.toJson(false));
                    jsonArray.put(json);
                } catch (JSONException e) {
                    MagicUtils.showException(e);
                }
            }
        }
        return jsonArray;
    }
}
