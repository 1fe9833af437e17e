package com.solvara.android.bluetooth;

import android.os.Handler;
import android.os.Looper;

import com.solvara.android.versions.DeviceVersion;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps each device's four channel values and its speed, and sends them to the devices that are
 * connected every SEND_INTERVAL_MS, as the drive command of the device's version, from the first
 * value set until stopSending.
 */
public class Communication {
    /**
     * 20 commands per second to each device that is ready.
     */
    private static final long SEND_INTERVAL_MS = 50;

    private final BluetoothLEManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, DeviceState> states = new HashMap<>();
    /**
     * Keeps repeated sets from posting more than one send loop.
     */
    private boolean sending = false;

    private final Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            for (Map.Entry<String, DeviceState> entry : states.entrySet()) {
                String address = entry.getKey();
                DeviceState state = entry.getValue();
                // Devices that are not connected are skipped, so an unassigned device's "" address
                // and version are never parsed.
                if (manager.isReady(address)) {
                    DeviceVersion version = DeviceVersion.getDeviceVersion(state.version);
                    manager.send(address, SolvaRaProtocol.driveCommand(version, state.channels, state.speed));
                }
            }
            // The loop reschedules itself until stopSending removes it.
            handler.postDelayed(this, SEND_INTERVAL_MS);
        }
    };

    private static class DeviceState {
        /**
         * Fixed at the first set for the address. Later deviceVersion arguments are ignored until
         * stopSending.
         */
        private final String version;
        private final double[] channels = new double[4];
        private int speed = 0;

        DeviceState(String version) {
            this.version = version;
        }
    }

    public Communication(BluetoothLEManager manager) {
        this.manager = manager;
    }

    /**
     * Stops sending and forgets the values, so the next drive starts from rest.
     */
    public void stopSending() {
        handler.removeCallbacks(sendRunnable);
        sending = false;
        // The next set creates the state afresh, with zero values and the version it passes.
        states.clear();
    }

    /**
     * @param channel 0 to 3
     * @param value -1 to 1
     */
    public void setChannelData(String address, String deviceVersion, int channel, double value) {
        // A channel outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        state(address, deviceVersion).channels[channel] = value;
        startSending();
    }

    /**
     * @param value -1 slow, 0 normal, 1 fast, 2 ludicrous (a VERSION_2 device only)
     */
    public void setSpeed(String address, String deviceVersion, double value) {
        // Rounded to the nearest level: 1.6 gives 2 and -0.4 gives 0.
        state(address, deviceVersion).speed = (int) Math.round(value);
        startSending();
    }

    private DeviceState state(String address, String deviceVersion) {
        DeviceState state = states.get(address);
        if (state == null) {
            state = new DeviceState(deviceVersion);
            states.put(address, state);
        }
        return state;
    }

    private void startSending() {
        if (!sending) {
            sending = true;
            handler.post(sendRunnable);
        }
    }
}
