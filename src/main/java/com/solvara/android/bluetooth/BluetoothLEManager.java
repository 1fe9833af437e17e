package com.solvara.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.solvara.android.versions.DeviceVersion;

// SKELETON placeholder: replaced by the bluetooth helper.
public class BluetoothLEManager {
    public interface OnBluetoothStateChanges {
        void onEnabled(boolean enabled);
        void onFoundDevice(BluetoothDevice device, DeviceVersion version);
        void onScanningStopped();
        void onConnectionChange(BluetoothDevice device, boolean connected);
        void onErrorScanning();
        void onDeviceResponseReceived(BluetoothDevice device, SolvaRaResponse response);
        void onFirmwareUpdateNeeded(BluetoothDevice device);
        void onFirmwareUpdateProgress(BluetoothDevice device, double progress);
    }

    private static BluetoothLEManager instance;

    public static synchronized BluetoothLEManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothLEManager();
        }
        return instance;
    }

    public void close() { instance = null; }
    public void addListener(OnBluetoothStateChanges listener) { }
    public boolean isEnabled() { return false; }
    public void enableBluetooth(Activity activity) { }
    public void startScan() { }
    public void connectDevice(Context context, String address, String deviceVersion) { }
    public void disconnectDevice(String address) { }
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
}
