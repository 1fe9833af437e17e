/*
 * One discovered device as listed by FoundDevices, with a selection flag. Identity is the device
 * ID alone, so two finds with the same ID but a different name or version are equal.
 */
package com.solvara.android.models;

import com.solvara.android.versions.DeviceVersion;

import org.json.JSONException;
import org.json.JSONObject;

class FoundDevice {
    private final String deviceId;
    private final String deviceName;
    private final DeviceVersion deviceVersion;
    private boolean selected;

    FoundDevice(String id, String name, DeviceVersion version, boolean selected) {
        this.deviceId = id;
        this.deviceName = name;
        this.deviceVersion = version;
        this.selected = selected;
    }

    String getDeviceId() {
        return deviceId;
    }

    void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FoundDevice) {
            final FoundDevice other = (FoundDevice) o;
            return this.deviceId.equals(other.deviceId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.deviceId.hashCode();
    }

    JSONObject toJson() throws JSONException {
        JSONObject item = new JSONObject();
        // putOpt drops a key whose value is null. The display name is derived by
        // Device.getFriendlyName when the found name is empty or starts with the default prefix.
        item.putOpt("DeviceName", Device.getFriendlyName(deviceId, deviceName));
        item.putOpt("DeviceID", deviceId);
        item.putOpt("DeviceVersion", deviceVersion.getValue());
        item.putOpt("isSelected", selected);
        return item;
    }
}
