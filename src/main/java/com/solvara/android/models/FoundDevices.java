/*
 * Keeps the discovered devices in one static list shared by every instance. addDevice fills it and
 * removeAll clears it, and getData serializes the devices in discovery order for the UI.
 */
package com.solvara.android.models;

import com.weldenix.android.magicviewcontroller.data.MagicDataCollection;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.solvara.android.versions.DeviceVersion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FoundDevices implements MagicDataCollection.Data {
    private static final List<FoundDevice> devices = new ArrayList<>();

    public static void removeAll() {
        devices.clear();
    }

    public static void setSelected(final String deviceId) {
        for (final FoundDevice device : devices) {
            // Marks only the device with the given ID and deselects every other one, so an unknown
            // ID deselects all.
            device.setSelected(device.getDeviceId().equals(deviceId));
        }
    }

    public static void addDevice(final String deviceId, final String deviceName, final DeviceVersion deviceVersion, final boolean selected) {
        final FoundDevice device = new FoundDevice(deviceId, deviceName, deviceVersion, selected);

        // Duplicates by device ID are dropped, keeping the first entry's name, version and flag.
        if (!devices.contains(device)) {
            devices.add(device);
        }
    }

    @Override
    public JSONArray getData() {
        JSONArray jData = new JSONArray();
        for (final FoundDevice device : devices) {
            try {
                jData.put(device.toJson());
            } catch (JSONException e) {
                MagicUtils.showException(e);
            }
        }
        return jData;
    }
}
