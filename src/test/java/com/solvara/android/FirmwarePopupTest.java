package com.solvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirmwarePopupTest {

    @Test
    public void theFirmwarePopupShowsTheProgressAndClosesWhenDone() {
        Activity selectCar = AppTestSupport.startApp();
        AppTestSupport.click(selectCar, "btnDrive");
        Activity startEngine = AppTestSupport.follow(selectCar);
        SolvaRa app = (SolvaRa) RuntimeEnvironment.getApplication();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");

        app.onFirmwareUpdateNeeded(device);
        AppTestSupport.idle();
        app.onFirmwareUpdateProgress(device, 0.42);

        assertEquals("Updating firmware...", AppTestSupport.text(startEngine, "lblFirmwareTitle"));
        assertEquals(42, AppTestSupport.findByClass(startEngine, ProgressBar.class).getProgress());

        app.onFirmwareUpdateProgress(device, 1.0);
        AppTestSupport.idle();

        assertNull(AppTestSupport.findByClass(startEngine, ProgressBar.class));
    }
}
