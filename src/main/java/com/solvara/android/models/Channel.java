/*
 * Holds one output assignment: a channel number on a device and whether its direction is inverted.
 * Channels keys these by device and channel, and toggleInverted is the only state change after
 * construction.
 */
package com.solvara.android.models;

import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Channel {
    private static final String CHANNEL_ID_KEY = "channelID";
    private static final String INVERTED_KEY = "inverted";
    private static final String DEVICE_ID_KEY = "deviceID";
    private int channelId;
    private boolean inverted = false;
    private int deviceId;

    Channel(int channelID, boolean inverted, int deviceID) {
        this.channelId = channelID;
        this.inverted = inverted;
        this.deviceId = deviceID;
    }

    static Channel fromJson(JSONObject json) {
        if (json != null) {
            // Missing channel or device IDs default to -1.
            int channelID = json.optInt(CHANNEL_ID_KEY, -1);
            boolean inverted = JSONUtils.getBoolean(json, INVERTED_KEY);
            int deviceID = json.optInt(DEVICE_ID_KEY, -1);

            return new Channel(channelID, inverted, deviceID);
        }
        return null;
    }

    public int getID() {
        return this.channelId;
    }

    public boolean isInverted() {
        return this.inverted;
    }

    public int getDeviceID() {
        return this.deviceId;
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(CHANNEL_ID_KEY, this.channelId);
            // The flag is written as the string "1" or "0", the same form Control.addButtonJson
            // sends for the UI.
            result.put(INVERTED_KEY, this.inverted ? "1" : "0");
            result.put(DEVICE_ID_KEY, this.deviceId);
        } catch (JSONException e) {//ignored
        }
        return result;
    }

    /**
     * Reached through Channels.toggleChannel, which calls it only for an existing key.
     */
    void toggleInverted() {
        this.inverted = !this.inverted;
    }
}
