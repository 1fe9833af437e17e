/*
 * Builds DriveActivity and DriveScreenEditorActivity from a hand-made six-entry layout. It checks
 * which view class each entry becomes, that touches on each control reach the right channel
 * values, and that the editor shows previews and lists the control types. setUp swaps the app's
 * Communication for one that records every setChannelData call in channelValues. It also adds four
 * program controls named like the layout's first four originalName values, so their moves get
 * routed. The last two layout entries have no program control.
 */
package com.solvara.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvara.android.R;
import com.solvara.android.SolvaRa;
import com.solvara.android.bluetooth.BluetoothLEManager;
import com.solvara.android.bluetooth.Communication;
import com.solvara.android.controls.ButtonControl;
import com.solvara.android.controls.Joystick;
import com.solvara.android.controls.Slider;
import com.solvara.android.controls.SpeedSlider;
import com.solvara.android.controls.TrainSpeedSlider;
import com.solvara.android.helpers.ControlTypes;
import com.solvara.android.models.Axis;
import com.solvara.android.models.Channels;
import com.solvara.android.models.Control;
import com.solvara.android.models.Program;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The drive controls as DriveActivity and the editor build them from a layout: each control's
 * motion goes through SolvaRa.sendData to its channel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveControlsTest {
    /**
     * The last value sendData gave each channel index, standing in for the Bluetooth side.
     */
    private final Map<Integer, Double> channelValues = new HashMap<>();
    private SolvaRa app;

    @Before
    public void setUp() throws Exception {
        app = (SolvaRa) RuntimeEnvironment.getApplication();
        // Sets the private field by reflection; only setChannelData is overridden, so other
        // Communication calls keep their own behaviour.
        Field communication = SolvaRa.class.getDeclaredField("communication");
        communication.setAccessible(true);
        communication.set(app, new Communication(BluetoothLEManager.getInstance(app)) {
            @Override
            public void setChannelData(String address, String deviceVersion, int channel, double value) {
                // Only the last value per channel is kept, so each assert sees the value from the
                // most recent move.
                channelValues.put(channel, value);
            }
        });

        Program program = app.getSelectedProgram();
        // All four controls use the selected program's first device, so that program needs at
        // least one device.
        int device = program.getDevices().get(0).getId();
        program.add(new Control("TestJoystick", Arrays.asList(axis(Axis.Type.HORIZONTAL, device, 1), axis(Axis.Type.VERTICAL, device, 2)), null));
        program.add(new Control("TestSlider", Arrays.asList(axis(Axis.Type.VERTICAL, device, 3)), null));
        program.add(new Control("TestTrain", Arrays.asList(axis(Axis.Type.VERTICAL, device, 4)), null));
        // The button's axis is on channel 1, like the joystick's horizontal axis, so both are read
        // at key 0 below.
        program.add(new Control("TestButton", Arrays.asList(axis(Axis.Type.UNKNOWN, device, 1)), null));
    }

    @Test
    public void eachControlSendsItsValuesToItsChannels() throws Exception {
        // The first four children are the layout's first four entries in order: joystick, vertical
        // slider, train slider, button.
        ViewGroup layout = openDriveActivity().findViewById(R.id.main_layout);

        // joystick: dragged up and right as far as it goes (whole pixels give 0.99..), then let go
        View joystick = layout.getChildAt(0);
        touch(joystick, MotionEvent.ACTION_DOWN, 0, 0);
        touch(joystick, MotionEvent.ACTION_MOVE, 1000, -1000);
        // Channel 1 is read at key 0 and channel 2 at key 1. Up the screen gives a positive value,
        // and the 1000 px move goes past the edge, so both values stop at their maximum.
        assertChannels(1.0, 1.0);
        touch(joystick, MotionEvent.ACTION_UP, 1000, -1000);
        // Releasing recentres the joystick, which sends 0 on both axes.
        assertChannels(0.0, 0.0);

        // slider: pushed to the top, springs back on release
        View slider = layout.getChildAt(1);
        touch(slider, MotionEvent.ACTION_DOWN, 0, 0);
        touch(slider, MotionEvent.ACTION_MOVE, 0, -1000);
        // The slider is on channel 3, read at key 2; 1000 px up is past the top of its 400 px
        // track.
        assertEquals(1.0, channelValues.get(2), 0.01);
        touch(slider, MotionEvent.ACTION_UP, 0, -1000);
        assertEquals(0.0, channelValues.get(2), 0.01);

        // train slider (500 px track): a quarter up is half speed, kept after release; the next
        // drag goes on from there
        View train = layout.getChildAt(2);
        touch(train, MotionEvent.ACTION_DOWN, 0, 0);
        touch(train, MotionEvent.ACTION_MOVE, 0, -125);
        touch(train, MotionEvent.ACTION_UP, 0, -125);
        // Key 3 holds channel 4. 125 px of a 500 px track is a quarter, and a quarter of the span
        // from -1 to 1 is 0.5.
        assertEquals(0.5, channelValues.get(3), 0.01);
        touch(train, MotionEvent.ACTION_DOWN, 0, 0);
        touch(train, MotionEvent.ACTION_MOVE, 0, 250);
        // The new touch starts at the middle again, yet 250 px down subtracts a full 1.0 from the
        // kept 0.5, giving -0.5.
        assertEquals(-0.5, channelValues.get(3), 0.01);

        // button: each press toggles
        View button = layout.getChildAt(3);
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        // The first press sends 1.0 on key 0, where the joystick's release had left 0.0.
        assertEquals(1.0, channelValues.get(0), 0.01);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        assertEquals(0.0, channelValues.get(0), 0.01);
    }

    @Test
    public void driveScreenOpensWithEveryControlKind() throws Exception {
        ViewGroup layout = openDriveActivity().findViewById(R.id.main_layout);
        // The six layout entries map in order, with joystick_small becoming a Joystick and hslider
        // a Slider, and a seventh child, a SpeedSlider, follows them. Exact classes are compared,
        // so a subclass would not match.
        Class<?>[] expected = {Joystick.class, Slider.class, TrainSpeedSlider.class, ButtonControl.class,
                Joystick.class, Slider.class, SpeedSlider.class};
        assertEquals(expected.length, layout.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], layout.getChildAt(i).getClass());
        }
    }

    @Test
    public void editorShowsEveryControlKindAndTheAddDialogListsThem() throws Exception {
        Intent intent = new Intent(app, DriveScreenEditorActivity.class);
        intent.putExtra(DriveScreenEditorActivity.CURRENT_CONTROLS_KEY, layoutJson());
        intent.putExtra(DriveScreenEditorActivity.AVAILABLE_CONTROLS_KEY, ControlTypes.getJson().toString());
        DriveScreenEditorActivity editor = Robolectric.buildActivity(DriveScreenEditorActivity.class, intent).setup().get();

        ViewGroup root = editor.findViewById(R.id.controls_root);
        // The editor holds only the six layout entries, without the drive screen's extra
        // SpeedSlider.
        assertEquals(6, root.getChildCount());
        for (int i = 0; i < root.getChildCount(); i++) {
            // the preview drawn from the art has something in its middle
            ImageView image = (ImageView) ((ViewGroup) root.getChildAt(i)).getChildAt(0);
            BitmapDrawable preview = (BitmapDrawable) image.getDrawable();
            // Samples the pixel at the bitmap's centre; NATIVE graphics mode makes Robolectric
            // actually draw the art into the bitmap.
            int middle = preview.getBitmap().getPixel(preview.getBitmap().getWidth() / 2, preview.getBitmap().getHeight() / 2);
            assertNotEquals("control " + i, Color.TRANSPARENT, middle);
        }

        editor.openAddDialog(null);
        ShadowLooper.idleMainLooper();
        // Read from the latest dialog Robolectric recorded, after idling the main looper.
        LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.custom_controls_container);
        assertEquals(ControlTypes.get().size(), list.getChildCount());
        int row = 0;
        // One row per type is expected, in the iteration order of ControlTypes.get(), each with
        // the type's name and an icon.
        for (String id : ControlTypes.get().keySet()) {
            View item = list.getChildAt(row++);
            assertEquals(ControlTypes.get(id).name, ((TextView) item.findViewById(R.id.control_name)).getText().toString());
            assertNotNull(((ImageView) item.findViewById(R.id.control_icon)).getDrawable());
        }
    }

    private DriveActivity openDriveActivity() throws JSONException {
        Intent intent = new Intent(app, DriveActivity.class);
        intent.putExtra(DriveScreenEditorActivity.CURRENT_CONTROLS_KEY, layoutJson());
        // setup() takes the activity through create, start and resume; idling the looper then runs
        // what it posted.
        DriveActivity activity = Robolectric.buildActivity(DriveActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A layout in the shape of ScreenControl.toJson, named after the test's program controls.
     */
    private static String layoutJson() throws JSONException {
        // Entry order sets child order in both screens. The train slider's 500 height is the track
        // the move test divides by.
        return new JSONArray()
                .put(control("TestJoystick", "joystick", 0, 0, 450, 450))
                .put(control("TestSlider", "vslider", 500, 0, 170, 400))
                .put(control("TestTrain", "tslider", 700, 0, 240, 500))
                .put(control("TestButton", "button", 1000, 0, 200, 90))
                .put(control("Small", "joystick_small", 0, 500, 300, 300))
                .put(control("Across", "hslider", 400, 600, 400, 170))
                .toString();
    }

    private static JSONObject control(String name, String controlId, int x, int y, int width, int height) throws JSONException {
        return new JSONObject()
                .put("id", ControlTypes.get(controlId).name + " 1")
                .put("originalName", name)
                .put("index", 1)
                .put("controlId", controlId)
                .put("icon", ControlTypes.get(controlId).icon)
                .put("image", ControlTypes.get(controlId).image)
                .put("position", new JSONObject().put("x", x).put("y", y))
                .put("size", new JSONObject().put("width", width).put("height", height));
    }

    private static Axis axis(Axis.Type type, int device, int channel) {
        // Each axis gets its own new Channels; setChannelID then ties the axis to the given device
        // and channel.
        Axis axis = new Axis(type, new Channels(), 1);
        axis.setChannelID(device, channel);
        return axis;
    }

    /**
     * A touch at the control's middle moved by (dx, dy).
     */
    private static void touch(View control, int action, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        // With dx and dy at 0 the touch lands at the view's middle. For example, on the 240 x 500
        // train slider, dy = -125 puts it at y 125.
        MotionEvent event = MotionEvent.obtain(now, now, action, control.getWidth() / 2f + dx, control.getHeight() / 2f + dy, 0);
        control.dispatchTouchEvent(event);
        // Returns the event to MotionEvent's pool once dispatch has returned.
        event.recycle();
    }

    private void assertChannels(double channel1, double channel2) {
        assertEquals(channel1, channelValues.get(0), 0.01);
        assertEquals(channel2, channelValues.get(1), 0.01);
    }
}
