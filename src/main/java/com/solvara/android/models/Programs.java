/*
 * Loads, merges, selects and saves the app's programs. load reads the same file name through two
 * JSONUtils calls. The first result is treated as the app's stored programs and the second as the
 * newer set. When both parse, mergePrograms brings in changed programs and saves. Programs are
 * keyed by ID in load order, and the selection is resolved lazily against that map.
 */
package com.solvara.android.models;

import android.content.Context;

import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Programs {
    private static final String PROGRAMS_FILE_NAME = "programs_v2.json";

    private static final String PROGRAMS_KEY = "programs";
    private static final String VERSION_KEY = "version";

    private final Map<String, Program> programsById;
    private int version;
    private Program selectedProgram = null;

    private Programs(JSONObject json) {
        this.programsById = new LinkedHashMap<>();

        // With null JSON or no programs key, the map stays empty and version stays 0.
        if (json != null && !json.isNull(PROGRAMS_KEY)) {
            JSONArray programsJson = json.optJSONArray(PROGRAMS_KEY);
            for (int i = 0; i < programsJson.length(); i++) {
                Program program = Program.fromJson(programsJson.optJSONObject(i));
                // A later program with an existing ID replaces the earlier one in its original
                // position.
                programsById.put(program.getId(), program);
            }
            this.version = json.optInt(VERSION_KEY);
        }
    }

    public int getVersion() {
        return version;
    }

    public static Programs load(Context context) {
        JSONUtils fileReader = new JSONUtils(context);
        String appDataString = fileReader.readFileToString(PROGRAMS_FILE_NAME);
        JSONObject appDataJson = null;
        try {
            appDataJson = new JSONObject(appDataString);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }

        String newDataString = fileReader.getStringFromFile(PROGRAMS_FILE_NAME);
        JSONObject newDataJson = null;
        try {
            newDataJson = new JSONObject(newDataString);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }

        // If the first read doesn't parse, the second alone is used and nothing is written back.
        if (appDataJson == null) {
            return new Programs(newDataJson);
        } else {
            return mergePrograms(context, appDataJson, newDataJson);
        }
    }

    private static Programs mergePrograms(Context context, JSONObject appProgramsJson, JSONObject newProgramsJson) {
        Programs appPrograms = new Programs(appProgramsJson);
        Programs newPrograms = new Programs(newProgramsJson);
        boolean save = false;

        // Programs are compared only when versions differ. A program from the new set replaces the
        // app's copy when the app lacks its ID or the control counts differ. With versions 3 and
        // 4, a program with 5 controls in both is kept, while one with 4 against 6 is replaced.
        if (appPrograms.getVersion() != newPrograms.getVersion()) {
            for (String pId : newPrograms.programsById.keySet()) {
                boolean update = true;
                if (appPrograms.programsById.containsKey(pId)) {
                    Program appProgram = appPrograms.programsById.get(pId);
                    Program newProgram = newPrograms.programsById.get(pId);
                    if (appProgram.allControls().size() == newProgram.allControls().size()) {
                        update = false;
                    }
                }
                if (update) {
                    appPrograms.programsById.put(pId, newPrograms.programsById.get(pId));
                    save = true;
                }
            }
        }

        // Writes back when a program was replaced or the bundled version is new.
        if (appPrograms.version != newPrograms.version) {
            appPrograms.version = newPrograms.version;
            save = true;
        }
        if (save) {
            appPrograms.save(context);
        }
        return appPrograms;
    }

    public boolean save(Context context) {
        JSONUtils fileWriter = new JSONUtils(context);
        return fileWriter.writeStringToFile(PROGRAMS_FILE_NAME, toJson(true).toString());
    }

    public Program getSelectedProgram() {
        if (selectedProgram == null) {
            // Falls back to the program with ID "Drive". If none exists, the selection stays null
            // and the lookup repeats on the next call.
            setSelectedProgram("Drive");
        }
        return this.selectedProgram;
    }

    public void setSelectedProgram(String id) {
        // An unknown ID clears the selection.
        selectedProgram = programsById.get(id);
    }

    private JSONObject toJson(boolean withUserData) {
        JSONArray programs = new JSONArray();
        // Programs are written in map order, and each is given withUserData.
        for (String key : programsById.keySet()) {
            programs.put(programsById.get(key).toJson(withUserData));
        }

        JSONObject result = new JSONObject();
        try {
            result.put(PROGRAMS_KEY, programs);
            result.put(VERSION_KEY, this.version);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
        return result;
    }
}
