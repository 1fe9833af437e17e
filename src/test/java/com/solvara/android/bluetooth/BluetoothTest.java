/*
 * Each test installs SimulatedDevice instances at fixed addresses, then walks the app's own
 * screens with the helpers at the bottom to reach SelectChannel or StartEngine. It checks what the
 * device received or which toast the app showed. Picking always goes through a scan on DeviceList
 * and a click on the cell holding the address. Waits that depend on the firmware server use
 * waitFor, which advances the main looper in small steps while real time passes.
 */
package com.solvara.android.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.solvara.android.AppTestSupport;
import com.solvara.android.SolvaRa;
import com.solvara.android.activities.DriveActivity;
import com.solvara.android.models.Device;
import com.solvara.android.simulated.FirmwareServer;
import com.solvara.android.simulated.SimulatedDevice;
import com.solvara.android.versions.DeviceVersion;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bluetooth cycle from the app's start, against simulated devices and the firmware server:
 * scan, pick, start engine, drive, disconnect, connect timeout, lost link, idle release, firmware
 * update.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    /**
     * Tests find a device's list cell by this exact address text.
     */
    private static final String ADDRESS_1 = "00:16:A4:5E:00:01";
    private static final String ADDRESS_2 = "00:16:A4:5E:00:02";

    private SolvaRa app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = (SolvaRa) RuntimeEnvironment.getApplication();
        // Tests turn this adapter on through shadowOf before scanning.
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Runs before each test; anUnreadableVersionFileStartsTheEngineAsBefore also uses
        // start()'s return value to build a URL.
        FirmwareServer.start();
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, closing the manager that getInstance
        // shares.
        BluetoothLEManager.getInstance(app).close();
    }

    @Test
    public void scanAsksToEnableBluetoothThenListsAndSavesThePickedDevice() {
        new SimulatedDevice("SolvaRa", ADDRESS_1, DeviceVersion.VERSION_1, "1.4").install(app);
        new SimulatedDevice("SolvaRa", ADDRESS_2, DeviceVersion.VERSION_2, "1.4").install(app);
        MagicActivity selectChannel = openSelectChannel("btnDrive");
        AppTestSupport.click(selectChannel, "btnDeviceList");
        MagicActivity deviceList = (MagicActivity) AppTestSupport.follow(selectChannel);

        // This test never enabled the adapter and expects the scan to request
        // ACTION_REQUEST_ENABLE first. It then switches the shadow adapter on and answers OK, as
        // the system dialog would.
        AppTestSupport.click(deviceList, "btnScan");
        ShadowActivity.IntentForResult request = shadowOf(deviceList).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(adapter).setEnabled(true);
        shadowOf(deviceList).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppTestSupport.idle();

        // Both devices are listed; the VERSION_1 one is only looked for, and the VERSION_2 one is
        // picked.
        assertNotNull(withText(deviceList.getWindow().getDecorView(), ADDRESS_1));
        clickCellWith(deviceList, ADDRESS_2);
        Device device = app.getSelectedProgram().getDevices().get(0);
        assertEquals(ADDRESS_2, device.getDeviceId());
        // Drive's first device slot takes the pick, with its version saved as "2".
        assertEquals("2", device.getDeviceVersion());
    }

    @Test
    public void startEngineDrivesTheDeviceAsTheChannelsSayAndBackDisconnects() throws Exception {
        SimulatedDevice device = new SimulatedDevice("SolvaRa", ADDRESS_2, DeviceVersion.VERSION_2, "1.4").install(app);
        shadowOf(adapter).setEnabled(true);
        // CompactTrackedLoaderDrive: Slider_1 on channel 1, the joystick on 3 (x) and 4 (y).
        MagicActivity selectChannel = openSelectChannel("btnCompactTrackedLoaderDrive");
        // Inverts channel 4, the joystick's y axis, before the device is picked.
        AppTestSupport.click(selectChannel, "btnInvert4");
        pick(selectChannel, ADDRESS_2);
        MagicActivity startEngine = openStartEngine("btnCompactTrackedLoaderDrive");
        AppTestSupport.click(startEngine, "btnLudicrous");

        Activity drive = startEngine(startEngine);
        assertTrue(drive instanceof DriveActivity);
        drag(drive, "Slider", 0, -500);
        drag(drive, "Joystick", 500, -500);
        drag(drive, "SpeedSlider", 500, 0);
        release(drive, "SpeedSlider");
        // Lets 100 ms of looper time pass so the last values reach the device.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Full deflections, a little short of 1 at the controls' stops; channel 4 is inverted.
        assertTrue(device.getOutput(0) > 0.9);
        // Output index is channel minus one, so index 1 is channel 2, which no control of this
        // program uses.
        assertEquals(0, device.getOutput(1), 0.01);
        assertTrue(device.getOutput(2) > 0.9);
        // The joystick's y was pushed up, which alone would read near +1, but channel 4 is
        // inverted, so the device gets below -0.9.
        assertTrue(device.getOutput(3) < -0.9);
        assertEquals(2, device.getSpeed());

        drive.onBackPressed();
        AppTestSupport.idle();
        // Back on the drive screen must end the connection once the looper has run.
        assertFalse(device.isConnected());
    }

    @Test
    public void aSilentDeviceGivesTheConnectError() throws Exception {
        SimulatedDevice device = pickedDevice("1.4");
        device.setSilent(true);
        MagicActivity startEngine = openStartEngine("btnDrive");

        AppTestSupport.click(startEngine, "StartEngineButton");
        // Ten seconds of looper time let the connect timeout fire; no activity may have been
        // started.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("Couldn't connect to all devices!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(startEngine).getNextStartedActivity());
    }

    @Test
    public void aSecondStartTapLeavesNoEarlierTimeoutArmed() throws Exception {
        SimulatedDevice device = pickedDevice("1.4");
        MagicActivity startEngine = openStartEngine("btnDrive");

        // The first tap goes straight through performClick; startEngine below taps again, and the
        // drive screen must open.
        AppTestSupport.find(startEngine, "StartEngineButton").performClick();
        assertTrue(startEngine(startEngine) instanceof DriveActivity);
        // Another ten seconds give any timeout armed by the first tap time to fire, and the device
        // must still be connected afterwards.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(device.isConnected());
    }

    @Test
    public void aDroppedLinkIsReported() throws Exception {
        SimulatedDevice device = pickedDevice("1.4");
        startEngine(openStartEngine("btnDrive"));

        // Cuts the link while driving; once idle, the app must show the lost-connection toast.
        device.dropLink();
        AppTestSupport.idle();
        assertEquals("Connection gone!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTheIdleReleaseAResumedActivitySetsBluetoothUpAgain() {
        new SimulatedDevice("SolvaRa", ADDRESS_1, DeviceVersion.VERSION_1, "1.4").install(app);
        shadowOf(adapter).setEnabled(true);
        MagicActivity selectChannel = openSelectChannel("btnDrive");
        AppTestSupport.click(selectChannel, "btnDeviceList");
        MagicActivity deviceList = (MagicActivity) AppTestSupport.follow(selectChannel);
        // Kept so the test can check that resuming creates a new manager instead of bringing back
        // this one.
        BluetoothLEManager released = app.getBtManager();

        InstrumentationRegistry.getInstrumentation().callActivityOnPause(deviceList);
        // Ten minutes of looper time with the list paused let the idle release drop the manager.
        ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
        assertNull(app.getBtManager());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(deviceList);
        assertNotSame(released, app.getBtManager());
        // Scans on the new manager; ADDRESS_1 must be listed again.
        AppTestSupport.click(deviceList, "btnScan");
        assertNotNull(withText(deviceList.getWindow().getDecorView(), ADDRESS_1));
    }

    @Test
    public void anOutdatedDeviceIsUpdatedInThePopupBeforeTheEngineStarts() throws Exception {
        SimulatedDevice device = pickedDevice("1.3");
        MagicActivity startEngine = openStartEngine("btnDrive");

        // The frames of the 12 s Start engine ring would move the clock on their own while the
        // server answers, past the update; and a click runs the looper a second ahead.
        ShadowChoreographer.setPaused(true);
        AppTestSupport.find(startEngine, "StartEngineButton").performClick();
        // Waits until the element exists, then keeps the bar to read its progress.
        final ProgressBar bar = (ProgressBar) waitForView(startEngine, "extLoadingIndicator");
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return bar.getProgress() > 0;
            }
        });
        // The image is written; the device is installing it.
        assertTrue(bar.getProgress() < 100);
        waitFor(started(startEngine));
        // By the time the drive screen has started the bar must be full; only then is the
        // choreographer unpaused for following the activity.
        assertEquals(100, bar.getProgress());
        ShadowChoreographer.setPaused(false);
        assertTrue(AppTestSupport.follow(startEngine) instanceof DriveActivity);
        assertNull(AppTestSupport.find(startEngine, "extLoadingIndicator"));
        // The device now reports the server's firmware, compared in the form parseFirmwareVersion
        // gives.
        assertEquals(SolvaRaProtocol.parseFirmwareVersion("1.4"), device.getFirmwareVersion());
    }

    @Test
    public void anUnreadableVersionFileStartsTheEngineAsBefore() throws Exception {
        // Points the firmware URL property at the server's base plus missing/, the unreadable case
        // this test is named for.
        System.setProperty(BluetoothLEManager.FIRMWARE_URL_PROPERTY, FirmwareServer.start() + "missing/");
        SimulatedDevice device = pickedDevice("1.3");

        assertTrue(startEngine(openStartEngine("btnDrive")) instanceof DriveActivity);
        // The engine starts and the device keeps firmware 1.3.
        assertEquals(SolvaRaProtocol.parseFirmwareVersion("1.3"), device.getFirmwareVersion());
    }

    /** A VERSION_1 device with that firmware, picked for the Drive program, Bluetooth on. */
    private SimulatedDevice pickedDevice(String firmware) {
        // Installs the device, enables the adapter, then scans and picks from Drive's channel
        // setup, in that order so the scan can find the device.
        SimulatedDevice device = new SimulatedDevice("SolvaRa", ADDRESS_1, DeviceVersion.VERSION_1, firmware).install(app);
        shadowOf(adapter).setEnabled(true);
        pick(openSelectChannel("btnDrive"), ADDRESS_1);
        return device;
    }

    private MagicActivity openStartEngine(String programButton) {
        // Starts from startApp's SelectCar screen and follows the program button to StartEngine.
        MagicActivity selectCar = AppTestSupport.startApp();
        AppTestSupport.click(selectCar, programButton);
        return (MagicActivity) AppTestSupport.follow(selectCar);
    }

    private MagicActivity openSelectChannel(String programButton) {
        MagicActivity startEngine = openStartEngine(programButton);
        AppTestSupport.click(startEngine, "btnSetup");
        return (MagicActivity) AppTestSupport.follow(startEngine);
    }

    /** From SelectChannel, scans on DeviceList and picks the device for the first device page. */
    private void pick(MagicActivity selectChannel, String address) {
        AppTestSupport.click(selectChannel, "btnDeviceList");
        MagicActivity deviceList = (MagicActivity) AppTestSupport.follow(selectChannel);
        AppTestSupport.click(deviceList, "btnScan");
        clickCellWith(deviceList, address);
    }

    /** Clicks Start engine and returns the activity opened once the device has answered. */
    private static Activity startEngine(MagicActivity startEngine) throws InterruptedException {
        AppTestSupport.click(startEngine, "StartEngineButton");
        // Blocks until StartEngine has started an activity, and checks the loading indicator is
        // gone before following it.
        waitFor(started(startEngine));
        assertNull(AppTestSupport.find(startEngine, "extLoadingIndicator"));
        return AppTestSupport.follow(startEngine);
    }

    private static Condition started(Activity from) {
        // peekNextStartedActivity leaves the intent on Robolectric's list, so follow can still
        // read it once the condition holds.
        final ShadowActivity shadow = shadowOf(from);
        return new Condition() {
            @Override
            public boolean met() {
                return shadow.peekNextStartedActivity() != null;
            }
        };
    }

    private static View waitForView(final Activity activity, final String elementName) throws InterruptedException {
        waitFor(new Condition() {
            @Override
            public boolean met() {
                return AppTestSupport.find(activity, elementName) != null;
            }
        });
        // Looked up again after the wait, since the condition keeps no reference to the view.
        return AppTestSupport.find(activity, elementName);
    }

    /** Touches the first control of that class and moves the finger by (dx, dy) without lifting it. */
    private static void drag(Activity drive, String control, float dx, float dy) {
        View knob = knob(drive.getWindow().getDecorView(), control);
        long now = SystemClock.uptimeMillis();
        // Both events use the knob's own coordinates, (0, 0) then (dx, dy), and share one time
        // stamp.
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, dx, dy, 0));
    }

    private static void release(Activity drive, String control) {
        long now = SystemClock.uptimeMillis();
        // Lifts at (0, 0) on a fresh lookup of the same knob.
        knob(drive.getWindow().getDecorView(), control)
                .dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** The view that takes the touches of the first control of that class under root. */
    private static View knob(View root, String control) {
        // Matches on the simple class name, so "Slider" does not match SpeedSlider; the knob is
        // the first child with a touch listener.
        if (root.getClass().getSimpleName().equals(control)) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                if (shadowOf(child).getOnTouchListener() != null) {
                    return child;
                }
            }
        }
        // Searches depth-first through the children, also under a matched view that has no such
        // child.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = knob(((ViewGroup) root).getChildAt(i), control);
                if (found != null) {
                    return found;
                }
            }
        }
        // Reached when nothing under root matches.
        return null;
    }

    private interface Condition {
        boolean met();
    }

    /**
     * Runs the main looper 50 ms at a time, giving the firmware server up to 20 s of real time,
     * until the condition holds.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        // The deadline is in real time, not looper time. Each round moves the looper 50 ms and
        // sleeps 10 ms so the server's threads can run. For example, a 2 s answer takes about 200
        // rounds and moves the looper about 10 s.
        long end = System.currentTimeMillis() + 20 * 1000;
        while (!condition.met() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Checked once more after the loop, so running out of time fails the test instead of
        // returning quietly.
        assertTrue(condition.met());
    }

    private static void clickCellWith(Activity activity, String text) {
        View cell = withText(activity.getWindow().getDecorView(), text);
        // The cell's button is searched inside the parent of the address text, so it must be a
        // sibling of that text or lie deeper in the parent.
        AppTestSupport.find((View) cell.getParent(), "btnFoundCell").performClick();
        AppTestSupport.idle();
    }

    private static View withText(View root, String text) {
        // Returns the first TextView, depth-first, whose whole text equals the given text, or null
        // if there is none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
