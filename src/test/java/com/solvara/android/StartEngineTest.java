/*
 * Checks StartEngine's side of program choice. Picking a program on SelectCar must show its title
 * and put its ID in a result field. The Ludicrous toggle must be saved with the program and give
 * the drive screen a ludicrous SpeedSlider. The second test first picks a device using
 * DeviceListTest's helpers.
 */
package com.solvara.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.solvara.android.controls.SpeedSlider;
import com.solvara.android.versions.DeviceVersion;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartEngineTest {

    @Test
    public void selectCarOpensTheChosenProgram() {
        Activity selectCar = AppTestSupport.startApp();
        AppTestSupport.click(selectCar, "btnFourSlidersDrive");
        Activity startEngine = AppTestSupport.follow(selectCar);

        assertEquals("Four sliders", AppTestSupport.text(startEngine, "lblProgram"));
        // SolvaRa.startEngine reads the program from this result field.
        assertEquals("FourSlidersDrive",
                ((MagicActivity) startEngine).getMagicResultFields().getValueString("SelectedDrive"));
    }

    @Test
    public void ludicrousToggleIsSavedAndMakesTheSpeedSliderLudicrous() throws Exception {
        // Ludicrous speed counts only with a VERSION_2 device picked for the program.
        Activity deviceList = DeviceListTest.openDeviceList("btnDrive", 0);
        DeviceListTest.found("00:11:22:33:44:55", "Car", DeviceVersion.VERSION_2);
        AppTestSupport.click(deviceList, "btnFoundCell");
        // Backs out of DeviceList and then SelectChannel, so the followBack below returns to
        // StartEngine.
        AppTestSupport.click(deviceList, "btnBack");
        AppTestSupport.click(AppTestSupport.followBack(), "btnBack");
        Activity startEngine = AppTestSupport.followBack();
        assertEquals("OFF", AppTestSupport.text(startEngine, "lblLudicrous"));

        AppTestSupport.click(startEngine, "btnLudicrous");

        assertEquals("ON", AppTestSupport.text(startEngine, "lblLudicrous"));
        // The saved program holds the flag as the string "1".
        assertEquals("1", AppTestSupport.savedProgram("Drive").getString("ludicrousSpeed"));
        ((SolvaRa) RuntimeEnvironment.getApplication()).startEngine();
        Activity drive = AppTestSupport.follow(startEngine);
        assertEquals(SpeedSlider.Type.LDCRS, AppTestSupport.findByClass(drive, SpeedSlider.class).getType());
    }
}
