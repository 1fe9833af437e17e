/*
 * Represents a device slot in a program: a numeric ID that channels refer to, plus the hardware
 * ID, version string and user name of whatever is assigned to it. Names fall back to a derived
 * default through getFriendlyName, which both getName and toJson use. A stored name that starts
 * with the prefix is therefore replaced on output.
 */
package com.solvara.android.models;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Device {
    private static final String DEFAULT_NAME_PREFIX = "SolvaRa";

    private static final String ID_KEY = "id";
    private static final String DEVICE_ID_KEY = "deviceID";
    private static final String DEVICE_VERSION_KEY = "deviceVersion";
    private static final String DEVICE_NAME_KEY = "deviceName";

    private final int id;
    private String deviceId;
    private String deviceVersion;
    private String name;

    private Device(int id, String deviceId, String deviceVersion, String name) {
        this.id = id;
        this.deviceId = deviceId;
        this.deviceVersion = deviceVersion;
        this.name = name;
    }

    static Device fromJson(JSONObject json) {
        // Missing keys give -1 for the numeric ID and empty strings for the rest.
        int id = json.optInt(ID_KEY, -1);
        String deviceId = json.optString(DEVICE_ID_KEY);
        String deviceVersion = json.optString(DEVICE_VERSION_KEY);
        String name = json.optString(DEVICE_NAME_KEY);
        return new Device(id, deviceId, deviceVersion, name);
    }

    public int getId() {
        return id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getName() {
        // The stored name is returned only when it is non-empty and lacks the default prefix.
        return getFriendlyName(deviceId, name);
    }

    public void setName(String name) {
        this.name = name;
    }

    boolean hasDeviceId() {
        // Program.hasSelectedDevices uses this: a slot with controls but no hardware ID counts as
        // unselected.
        return !TextUtils.isEmpty(deviceId);
    }

    public static String getFriendlyName(String id, String name) {
        if (TextUtils.isEmpty(name) || name.startsWith(DEFAULT_NAME_PREFIX)) {
            // Uses the last four characters of the ID with colons removed, e.g. "AA:BB:CC:DD"
            // becomes "SolvaRa-CCDD". The length check is done before colons are removed.
            if (!TextUtils.isEmpty(id) && id.length() > 4) {
                String compactId = id.replace(":", "");
                return DEFAULT_NAME_PREFIX + "-" + compactId.substring(compactId.length() - 4);
            } else {
                // IDs of four characters or fewer, such as "AB12", give plain "SolvaRa".
                return DEFAULT_NAME_PREFIX;
            }
        } else {
            return name;
        }
    }

    public JSONObject toJson() {
        JSONObject deviceJson = new JSONObject();
        try {
            deviceJson.put(ID_KEY, id);
            deviceJson.put(DEVICE_ID_KEY, deviceId);
            deviceJson.put(DEVICE_VERSION_KEY, deviceVersion);
            // The derived name is saved, so a custom name starting with the prefix does not
            // round-trip.
            deviceJson.put(DEVICE_NAME_KEY, getFriendlyName(deviceId, name));
        } catch (JSONException e) {
        }
        return deviceJson;
    }
}
