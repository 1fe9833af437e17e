package com.solvara.android.bluetooth;

// SKELETON placeholder: replaced by the bluetooth helper.
public class Communication {
    public Communication(BluetoothLEManager manager) { }
    public void stopSending() { }
    public void setChannelData(String address, String deviceVersion, int channel, double value) { }
    public void setSpeed(String address, String deviceVersion, double value) { }
}
