/*
 * Drives the app under Robolectric to DeviceList, feeds it a device as a scan would, and checks
 * that tapping the found cell writes that device into the program's saved JSON and that a second
 * tap clears it. openDeviceList walks from SelectCar through StartEngine's setup to one device
 * page. found hands the app a named device. StartEngineTest reuses both helpers.
 */
package com.solvara.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.solvara.android.versions.DeviceVersion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.taptwo.android.widget.ViewFlow;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    /** From the channel setup of {@code programButton}'s program, opens DeviceList for its device {@code page}. */
    static Activity openDeviceList(String programButton, int page) {
        // Each step clicks a named element and follows the activity it opened, so the elements
        // must appear in this order: the program button on SelectCar, btnSetup on StartEngine,
        // then btnDeviceList on the chosen page.
        Activity selectCar = AppTestSupport.startApp();
        AppTestSupport.click(selectCar, programButton);
        Activity startEngine = AppTestSupport.follow(selectCar);
        AppTestSupport.click(startEngine, "btnSetup");
        Activity selectChannel = AppTestSupport.follow(startEngine);
        ViewFlow pages = AppTestSupport.findByClass(selectChannel, ViewFlow.class);
        // Page 0 needs no swipe and page 1 needs one, and the pick is saved under that page's
        // device index.
        for (int i = 0; i < page; i++) {
            AppTestSupport.swipeLeft(pages);
        }
        AppTestSupport.find(pages.getSelectedView(), "btnDeviceList").performClick();
        return AppTestSupport.follow(selectChannel);
    }

    /** What the Bluetooth scan reports for a device it finds. */
    static void found(String address, String name, DeviceVersion version) {
        SolvaRa app = (SolvaRa) RuntimeEnvironment.getApplication();
        // Granted before the name is set, since on newer Android levels a device's name is guarded
        // by this permission.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // getRemoteDevice throws unless the address is a well-formed MAC address such as
        // 00:11:22:33:44:55.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        app.onFoundDevice(device, version);
        AppTestSupport.idle();
    }

    @Test
    public void tappingAFoundDevicePicksItAndTappingAgainUnpicksIt() throws Exception {
        // WheelLoaderDrive has two devices; the list picks for the page it was opened from.
        Activity deviceList = openDeviceList("btnWheelLoaderDrive", 1);
        found("00:11:22:33:44:55", "Loader", DeviceVersion.VERSION_2);
        assertEquals("Loader", AppTestSupport.text(deviceList, "lblFoundName"));
        assertEquals("", AppTestSupport.text(deviceList, "lblFoundSelected"));

        AppTestSupport.click(deviceList, "btnFoundCell");

        assertEquals("Selected", AppTestSupport.text(deviceList, "lblFoundSelected"));
        // Page 1 was opened, so the pick lands at index 1 of the devices array, and VERSION_2 is
        // stored as the string "2".
        JSONObject device = AppTestSupport.savedProgram("WheelLoaderDrive").getJSONArray("devices").getJSONObject(1);
        assertEquals("00:11:22:33:44:55", device.getString("deviceID"));
        assertEquals("2", device.getString("deviceVersion"));
        assertEquals("Loader", device.getString("deviceName"));

        AppTestSupport.click(deviceList, "btnFoundCell");

        assertEquals("", AppTestSupport.text(deviceList, "lblFoundSelected"));
        // The unpick keeps the entry at index 1 and leaves its deviceID empty.
        assertEquals("", AppTestSupport.savedProgram("WheelLoaderDrive").getJSONArray("devices").getJSONObject(1).getString("deviceID"));
    }
}
