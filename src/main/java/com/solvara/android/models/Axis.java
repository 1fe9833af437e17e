/*
 * Models one direction of a control: its type, the button it is bound to and the device channels
 * it drives, held in a Channels map. fromJson and toJson round-trip the type as a lowercase name,
 * the channels as an array and the button ID. The edit-mode flag lives only in memory and is not
 * serialized.
 */
package com.solvara.android.models;

import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Axis {
    private static final String TYPE_KEY = "type";
    private static final String CHANNELS_KEY = "channels";
    private static final String BUTTON_ID_KEY = "buttonID";
    private final Type type;
    private Channels channels;
    private boolean editMode = false;
    private final int buttonID;

    public enum Type {
        UNKNOWN,
        HORIZONTAL,
        VERTICAL;

        static Type fromJsonValue(Object json) {
            if (json instanceof String) {
                String type = (String) json;
                // Names are upper-cased so the lowercase form written by toJson maps back to its
                // constant. A missing or non-string value becomes UNKNOWN.
                return TextUtils.isEmpty(type) ? UNKNOWN : Type.valueOf(type.toUpperCase(Locale.ENGLISH));
            }
            return UNKNOWN;
        }
    }

    public Axis(Type type, Channels channels, int buttonID) {
        this.type = type;
        this.channels = channels;
        this.buttonID = buttonID;
    }

    static Axis fromJson(JSONObject json) {
        if (json != null) {
            Type type = Type.fromJsonValue(json.opt(TYPE_KEY));
            Channels channels = Channels.fromJson(json.optJSONArray(CHANNELS_KEY));
            // A missing button ID becomes -1, which AvailableControls treats as unassigned.
            int buttonNumber = json.optInt(BUTTON_ID_KEY, -1);

            return new Axis(type, channels, buttonNumber);
        }
        return null;
    }

    public Type getType() {
        return this.type;
    }

    public List<Channel> getChannels() {
        return this.channels.getChannels();
    }

    public void setChannelID(int deviceID, int channelID) {
        // A negative channel ID clears every channel on this axis, for all devices and not only
        // deviceID. Otherwise the pair is added unless it is already present.
        if (channelID >= 0) {
            channels.addChannel(deviceID, channelID);
        } else {
            channels.clearChannels();
        }
    }

    public int getButtonID() {
        return buttonID;
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put(TYPE_KEY, this.type.toString().toLowerCase(Locale.ENGLISH));
            result.put(CHANNELS_KEY, this.channels.toJson());
            result.put(BUTTON_ID_KEY, this.buttonID);
        } catch (JSONException e1) {
        }
        return result;
    }

    void toggleChannel(int deviceID, int channelID) {
        channels.toggleChannel(deviceID, channelID);
    }

    void removeChannel(int deviceID, int channelID) {
        channels.removeChannel(deviceID, channelID);
    }

    void removeChannelsForDevice(int deviceID) {
        channels.removeChannelsForDevice(deviceID);
    }

    /**
     * Control.addButtonJson reads this flag and writes Visible as 0 while editing.
     */
    public void setEditMode(boolean enabled) {
        this.editMode = enabled;
    }

    boolean isEditMode() {
        return this.editMode;
    }
}
