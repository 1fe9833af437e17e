/*
 * Describes one on-screen control, identified by a string ID whose prefix before "_" names its
 * kind, with one or more axes and an optional action. It parses from and writes to program JSON,
 * produces per-device connector entries for the UI, and forwards channel edits down to each axis.
 * Program holds controls in a set and calls these methods after filtering by device. A control
 * with an action counts no inputs and shows no connectors.
 */
package com.solvara.android.models;

import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Control {
    public enum ControlAction {
        SPEED
    }

    private static final String CONTROL_ID_KEY = "controlID";
    private static final String AXES_KEY = "axes";
    private static final String ACTION_KEY = "action";

    private final String id;
    private final List<Axis> axes;
    private final ControlAction action;

    public Control(String id, List<Axis> axes, ControlAction action) {
        this.id = id;
        this.axes = axes;
        this.action = action;
    }

    static Control fromJson(JSONObject json) {
        String id = json.optString(CONTROL_ID_KEY);

        List<Axis> axes = new ArrayList<>();
        JSONArray axesJson = json.optJSONArray(AXES_KEY);
        for (int i = 0; i < axesJson.length(); i++) {
            axes.add(Axis.fromJson(axesJson.optJSONObject(i)));
        }

        int actionOrdinal = json.optInt(ACTION_KEY, -1);
        // The action is stored as its enum ordinal, so 0 means SPEED. A missing value reads as -1
        // and gives no action.
        ControlAction action = actionOrdinal > -1 ? ControlAction.values()[actionOrdinal] : null;
        return new Control(id, axes, action);
    }

    public static Control create(String id, Axis axis) {
        List<Axis> axes = new ArrayList<>();
        axes.add(axis);
        return new Control(id, axes, null);
    }

    public String getID() {
        return id;
    }

    JSONObject toJson(boolean withUserData) {
        JSONObject result = new JSONObject();
        try {
            result.put(CONTROL_ID_KEY, id);
            JSONArray axesJson = new JSONArray();
            for (Axis axis : this.axes) {
                axesJson.put(axis.toJson());
            }
            result.put(AXES_KEY, axesJson);
            // A null action puts null, which JSONObject.put treats as removing the key, so
            // fromJson later reads it as -1.
            result.put(ACTION_KEY, this.action != null ? this.action.ordinal() : null);
        } catch (JSONException e) {//ignored
        }
        return result;
    }

    public JSONObject getVisibleButtonJson(int deviceID) {
        JSONObject json = new JSONObject();
        // controls with an action get no connector entries
        if (action == null) {
            for (Axis axis : axes) {
                String postfix = "";
                if (axis.getType() == Axis.Type.HORIZONTAL) {
                    postfix = "[H]";
                } else if (axis.getType() == Axis.Type.VERTICAL) {
                    postfix = "[V]";
                }
                addButtonJson(json, axis, postfix, deviceID);
            }
        }
        return json;
    }

    private void addButtonJson(JSONObject json, Axis axis, String postfix, int deviceID) {
        try {
            for (Channel channel : axis.getChannels()) {
                if (channel.getDeviceID() == deviceID) {
                    String groupName = "Connector" + channel.getID();
                    // Each channel on deviceID yields three keys named after its channel number.
                    // For control "Joystick_1", a horizontal axis and channel 3 give
                    // Connector3LabelText "Joystick_1[H]". Two axes on the same channel overwrite
                    // each other's keys, and the later axis wins.
                    json.put(groupName + "Visible", !axis.isEditMode() ? 1 : 0);
                    json.put(groupName + "LabelText", id + postfix);
                    json.put(groupName + "Inverted", channel.isInverted() ? "1" : "0");
                }
            }
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
    }

    Set<Integer> getDeviceIds() {
        // A linked set lists each device ID once, in axis and channel order.
        Set<Integer> devices = new LinkedHashSet<>();
        for (Axis axis : axes) {
            for (Channel channel : axis.getChannels()) {
                devices.add(channel.getDeviceID());
            }
        }
        return devices;
    }

    int getInputCount() {
        return action == null ? axes.size() : 0;
    }

    // Maps the control's id prefix and the axis direction to a control type index, -1 if none
    public int getControlTypeForAxis(Axis axis) {
        if (axis == null) {
            return -1;
        }
        int type = -1;
        // Only the text before the first "_" is matched. "Slider_2" with a vertical axis gives 2
        // and "Joystick_1" horizontal gives 1, while UNKNOWN axes or other prefixes give -1.
        String controlId = id.split("_")[0];
        switch (controlId) {
            case "Joystick":
                if (axis.getType() == Axis.Type.HORIZONTAL) {
                    type = 1;
                }
                if (axis.getType() == Axis.Type.VERTICAL) {
                    type = 0;
                }
                break;
            case "Slider":
                if (axis.getType() == Axis.Type.HORIZONTAL) {
                    type = 3;
                }
                if (axis.getType() == Axis.Type.VERTICAL) {
                    type = 2;
                }
        }
        return type;
    }

    void invertChannel(int deviceID, int channelID) {
        for (Axis axis : axes) {
            // Every axis is asked, and Channels ignores pairs it doesn't hold.
            axis.toggleChannel(deviceID, channelID);
        }
    }

    void removeChannel(int deviceID, int channelID) {
        for (Axis axis : axes) {
            axis.removeChannel(deviceID, channelID);
        }
    }

    void removeChannels(int deviceID) {
        for (Axis axis : axes) {
            axis.removeChannelsForDevice(deviceID);
        }
    }

    /**
     * Returns the first axis with that button ID, so -1 matches the first unassigned axis.
     */
    public Axis getAxisForButtonID(int id) {
        for (Axis axis : axes) {
            if (axis.getButtonID() == id) {
                return axis;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so a caller's changes alter this control.
     */
    public List<Axis> getAxes() {
        return axes;
    }

    public void remove(Axis axisToRemove) {
        axes.remove(axisToRemove);
    }

    public void add(Axis addedAxis) {
        axes.add(addedAxis);
    }
}
