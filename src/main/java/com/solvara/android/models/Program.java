/*
 * A named set of devices and controls plus a stored ludicrous-speed flag, parsed from and written
 * to the programs JSON file. A control belongs to a device only through the device IDs on its
 * axes' channels. getControls(deviceId) recovers that link, and the channel-editing methods and
 * hasSelectedDevices use it before delegating to Control. Controls live in an insertion-ordered
 * set, and Control defines no equals, so membership, add and remove go by instance.
 */
package com.solvara.android.models;

import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.solvara.android.versions.DeviceVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Program {
    private static final String PROGRAM_ID_KEY = "programID";
    private static final String DEVICES_KEY = "devices";
    private static final String CONTROLS_KEY = "controls";
    private static final String LUDICROUS_SPEED_KEY = "ludicrousSpeed";

    private final String id;
    private final List<Device> devices;
    private final Set<Control> controls;
    private boolean ludicrousSpeed;

    private Program(String id, List<Device> devices, Set<Control> controls, boolean ludicrousSpeed) {
        this.id = id;
        this.devices = devices;
        this.controls = controls;
        this.ludicrousSpeed = ludicrousSpeed;
    }

    static Program fromJson(JSONObject json) {
        String programId = json.optString(PROGRAM_ID_KEY);

        List<Device> devices = new ArrayList<>();
        JSONArray devicesJson = json.optJSONArray(DEVICES_KEY);
        for (int i = 0; i < devicesJson.length(); i++) {
            devices.add(Device.fromJson(devicesJson.optJSONObject(i)));
        }

        Set<Control> controls = new LinkedHashSet<>();
        JSONArray controlsJson = json.optJSONArray(CONTROLS_KEY);
        for (int i = 0; i < controlsJson.length(); i++) {
            controls.add(Control.fromJson(controlsJson.optJSONObject(i)));
        }

        // The flag is stored as the string "1" or "0", and anything else reads as off.
        boolean ludicrousSpeedModeEnabled = "1".equals(json.optString(LUDICROUS_SPEED_KEY, "0"));
        return new Program(programId, devices, controls, ludicrousSpeedModeEnabled);
    }

    String getId() {
        return id;
    }

    public boolean isLudicrousSpeedEnabled() {
        // The stored flag applies only when some device reports VERSION_2. Otherwise, or with no
        // devices, the result is false. A version the lookup rejects with IllegalArgumentException
        // is reported and that device is skipped.
        for (Device device : devices) {
            try {
                DeviceVersion deviceVersion = DeviceVersion.getDeviceVersion(device.getDeviceVersion());
                if (DeviceVersion.VERSION_2.equals(deviceVersion)) {
                    return this.ludicrousSpeed;
                }
            } catch (IllegalArgumentException e) {
                MagicUtils.showException(e);
            }
        }
        return false;
    }

    public void toggleLudicrousSpeed() {
        this.ludicrousSpeed = !this.ludicrousSpeed;
    }

    public Map<String, String> getLudicrousMode() {
        Map<String, String> params = new HashMap<>();
        // Wraps the raw flag, not the version-gated value from isLudicrousSpeedEnabled.
        params.put(LUDICROUS_SPEED_KEY, ludicrousSpeed ? "1" : "0");
        return params;
    }

    JSONObject toJson(boolean withUserData) {
        JSONObject result = new JSONObject();
        try {
            result.put(PROGRAM_ID_KEY, id);
            JSONArray devicesJson = new JSONArray();
            for (Device device : devices) {
                devicesJson.put(device.toJson());
            }
            result.put(DEVICES_KEY, devicesJson);
            JSONArray controlsJson = new JSONArray();
            for (Control control : controls) {
                controlsJson.put(control.toJson(withUserData));
            }
            result.put(CONTROLS_KEY, controlsJson);
            result.put(LUDICROUS_SPEED_KEY, this.ludicrousSpeed ? "1" : "0");
        } catch (JSONException e) {//ignored
        }
        return result;
    }

    public List<Device> getDevices() {
        return devices;
    }

    public boolean hasSelectedDevices() {
        for (Device device : devices) {
            // Returns false as soon as a device used by at least one control has no hardware ID.
            // Unused slots are ignored, and a program with no devices gives true.
            Set<Control> programControls = getControls(device.getId());
            if (!programControls.isEmpty() && !device.hasDeviceId()) {
                return false;
            }
        }
        return true;
    }

    public int getNumberOfInputs() {
        int result = 0;
        for (Control control : controls) {
            // Controls with an action add nothing, so axes of 2 and 1 plus a SPEED control give 3.
            result += control.getInputCount();
        }
        return result;
    }

    public void invertChannel(int deviceID, int channelID) {
        for (Control control : getControls(deviceID)) {
            control.invertChannel(deviceID, channelID);
        }
    }

    public Set<Control> getControls(int deviceId) {
        // A new HashSet is built on each call, so its order is not the program's order and edits
        // to it don't affect the program.
        Set<Control> result = new HashSet<>();
        for (Control control : controls) {
            if (control.getDeviceIds().contains(deviceId)) {
                result.add(control);
            }
        }
        return result;
    }

    public Set<Control> allControls() {
        // Returns the live set, so changes made through it change the program and what toJson
        // writes.
        return controls;
    }

    public void removeChannel(int deviceID, int channelID) {
        for (Control control : getControls(deviceID)) {
            control.removeChannel(deviceID, channelID);
        }
    }

    public void removeChannels(int deviceID) {
        for (Control control : getControls(deviceID)) {
            control.removeChannels(deviceID);
        }
    }

    public Control getControl(int buttonID) {
        for (Control control : controls) {
            // Returns the first control in set order whose axes include the button.
            if (control.getAxisForButtonID(buttonID) != null) {
                return control;
            }
        }
        return null;
    }

    public Control getControl(String id) {
        for (Control control : controls) {
            if (control.getID().equals(id)) {
                return control;
            }
        }
        return null;
    }

    public void remove(Control controlToRemove) {
        controls.remove(controlToRemove);
    }

    public void add(Control addedControl) {
        controls.add(addedControl);
    }
}
