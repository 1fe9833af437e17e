/*
 * End-to-end Robolectric tests of the channel setup screen. Each test starts the app through
 * AppTestSupport, taps a program button, then btnSetup, and acts on the setup screen by element
 * name. After each action it checks both the shown texts and the program saved in
 * programs_v2.json, so every edit must be written to the file as soon as its click's posted work
 * has run.
 */
package com.solvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.taptwo.android.widget.ViewFlow;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Drive program: one device, a joystick whose horizontal axis is on connector 1 and vertical
 * axis on connector 2; its two inputs sit in the middle slots 3 and 4.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelSetupTest {

    private static Activity openDriveChannelSetup() {
        return openChannelSetup("btnDrive");
    }

    /**
     * Walks three screens: the program list, the screen the program button opens, and the setup
     * screen its btnSetup opens. Each follow call fails with an AssertionError if the previous
     * click started no activity.
     */
    private static Activity openChannelSetup(String programButton) {
        Activity selectCar = AppTestSupport.startApp();
        AppTestSupport.click(selectCar, programButton);
        Activity startEngine = AppTestSupport.follow(selectCar);
        AppTestSupport.click(startEngine, "btnSetup");
        return AppTestSupport.follow(startEngine);
    }

    /** The saved "channelID:inverted" pairs of the joystick axis (0 = horizontal, 1 = vertical). */
    private static String savedJoystickAxis(int axis) throws Exception {
        // The joystick is expected to be the program's first saved control; the assertion below
        // stops the test if that order changes.
        JSONObject joystick = AppTestSupport.savedProgram("Drive").getJSONArray("controls").getJSONObject(0);
        assertEquals("Joystick", joystick.getString("controlID"));
        JSONArray channels = joystick.getJSONArray("axes").getJSONObject(axis).getJSONArray("channels");
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            // Pairs are joined by spaces: channel 1 inverted and channel 4 not gives "1:1 4:0",
            // and an axis with no channels gives "", which the tests use for a cleared axis.
            result.append(i > 0 ? " " : "").append(channel.getInt("channelID")).append(':').append(channel.getString("inverted"));
        }
        return result.toString();
    }

    private static void rename(Activity selectChannel, String name) {
        EditText field = (EditText) AppTestSupport.find(selectChannel, "txtDeviceName");
        field.setText(name);
        // The new name is committed through the Done editor action, as a keyboard would send it;
        // idle then runs the work that action posts.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppTestSupport.idle();
    }

    @Test
    public void connectorsAreAssignedInvertedRemovedAndClearedAndTheDeviceRenamed() throws Exception {
        Activity screen = openDriveChannelSetup();
        assertEquals("Joystick[H]", AppTestSupport.text(screen, "lblConnector1"));
        assertEquals("Joystick[V]", AppTestSupport.text(screen, "lblConnector2"));

        AppTestSupport.click(screen, "btnInvert1");
        assertEquals("Inverted", AppTestSupport.text(screen, "btnInvert1"));
        // Connector 1 carries the horizontal axis, so inverting it turns that axis's saved pair
        // into 1:1.
        assertEquals("1:1", savedJoystickAxis(0));

        AppTestSupport.click(screen, "btnRemove2");
        assertNull(AppTestSupport.find(screen, "lblConnector2"));
        // Removing connector 2 leaves the vertical axis with no channels.
        assertEquals("", savedJoystickAxis(1));

        // Slot 4 holds the vertical axis; while it is picked the other slot hides.
        AppTestSupport.click(screen, "btnSlot4");
        assertNull(AppTestSupport.find(screen, "btnSlot3"));
        AppTestSupport.click(screen, "btnConnector3");
        assertEquals("Joystick[V]", AppTestSupport.text(screen, "lblConnector3"));
        assertNotNull(AppTestSupport.find(screen, "btnSlot3"));
        assertEquals("3:0", savedJoystickAxis(1));

        // A connector tapped with no slot picked offers the available controls instead.
        assertNull(AppTestSupport.find(screen, "lstAvailableControls"));
        // Picking the listed control adds connector 4 to the horizontal axis after the inverted
        // connector 1, giving "1:1 4:0", and the list closes again.
        AppTestSupport.click(screen, "btnConnector4");
        assertEquals("Joystick [H]", AppTestSupport.text(screen, "lblControlID"));
        AppTestSupport.click(screen, "btnControlCell");
        assertEquals("1:1 4:0", savedJoystickAxis(0));
        assertNull(AppTestSupport.find(screen, "lstAvailableControls"));

        AppTestSupport.click(screen, "btnClearAll");
        assertNull(AppTestSupport.find(screen, "lblConnector1"));
        assertNull(AppTestSupport.find(screen, "lblConnector3"));
        // Both axes must be empty, so the joined text is "".
        assertEquals("", savedJoystickAxis(0) + savedJoystickAxis(1));

        rename(screen, "Front axle");
        assertEquals("Front axle", AppTestSupport.savedProgram("Drive").getJSONArray("devices").getJSONObject(0).getString("deviceName"));
    }

    /** WheelLoaderDrive: device 1 drives the joystick, device 2 the two sliders. */
    @Test
    public void eachDevicePageEditsItsOwnDevice() throws Exception {
        Activity screen = openChannelSetup("btnWheelLoaderDrive");
        // The device pages are a ViewFlow; one left swipe moves from the first device's page to
        // position 1.
        ViewFlow pages = AppTestSupport.findByClass(screen, ViewFlow.class);

        AppTestSupport.swipeLeft(pages);

        assertEquals(1, pages.getSelectedItemPosition());
        View page = pages.getSelectedView();
        // The lookups are rooted at the selected page so that only the second device's elements
        // match.
        assertEquals("Slider_1[V]", ((TextView) AppTestSupport.find(page, "lblConnector1")).getText().toString());
        // Clicked directly rather than through AppTestSupport.click, whose lookup covers the whole
        // activity; idle then runs the work the click posts.
        AppTestSupport.find(page, "btnClearAll").performClick();
        AppTestSupport.idle();
        assertNull(AppTestSupport.find(page, "lblConnector1"));
        JSONArray controls = AppTestSupport.savedProgram("WheelLoaderDrive").getJSONArray("controls");
        assertEquals("Joystick", controls.getJSONObject(0).getString("controlID"));
        // Clearing the second device empties only the second control; the joystick keeps its one
        // channel.
        assertEquals(1, controls.getJSONObject(0).getJSONArray("axes").getJSONObject(0).getJSONArray("channels").length());
        assertEquals(0, controls.getJSONObject(1).getJSONArray("axes").getJSONObject(0).getJSONArray("channels").length());
    }

    @Test
    public void editsSurviveARestart() throws Exception {
        Activity screen = openDriveChannelSetup();
        AppTestSupport.click(screen, "btnInvert2");
        rename(screen, "Front axle");

        // A new process: the Application is created again and reloads the programs.
        RuntimeEnvironment.getApplication().onCreate();
        // startApp calls freshProcess, which drops earlier observers and saved screen layouts, so
        // the reopened screen shows the reloaded programs.
        screen = openDriveChannelSetup();

        assertEquals("Front axle", AppTestSupport.text(screen, "txtDeviceName"));
        // Only connector 2 was inverted, so connector 1 still offers Invert.
        assertEquals("Invert", AppTestSupport.text(screen, "btnInvert1"));
        assertEquals("Inverted", AppTestSupport.text(screen, "btnInvert2"));
    }
}
