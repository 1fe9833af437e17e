/*
 * Connects the screen framework's callbacks to the Bluetooth LE layer and to the stored drive
 * programs. Screen actions arrive in update as JSON carrying a function name. Each one goes to a
 * handler that edits the selected program (channel assignments, chosen devices, names, ludicrous
 * speed), saves it with programs.save and writes refreshed values back into the current screen's
 * data. Control views built in showExternalControl turn touch motion into sendData and setSpeed
 * calls, which send values to each assigned device through Communication. Starting the engine runs
 * tryStartEngine, then connectProgramDevices under a timeout, then onConnectionChange collecting
 * addresses, and finally onDeviceResponseReceived opening DriveActivity. The activity lifecycle
 * callbacks release Bluetooth after ten paused minutes and rebuild it on the next create or
 * resume.
 */
package com.solvara.android;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplication;
import com.weldenix.android.magicviewcontroller.MagicLogin;
import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.elements.MagicExternal;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.weldenix.android.magicviewcontroller.util.PermissionHelper;
import com.solvara.android.activities.DriveActivity;
import com.solvara.android.activities.DriveScreenEditorActivity;
import com.solvara.android.bluetooth.BluetoothLEManager;
import com.solvara.android.bluetooth.SolvaRaResponse;
import com.solvara.android.bluetooth.Communication;
import com.solvara.android.controls.AnimationType;
import com.solvara.android.controls.BaseControl;
import com.solvara.android.controls.ButtonControl;
import com.solvara.android.controls.Joystick;
import com.solvara.android.controls.PageIndicatorView;
import com.solvara.android.controls.Slider;
import com.solvara.android.controls.SpeedSlider;
import com.solvara.android.controls.StartEngineButton;
import com.solvara.android.controls.TrainSpeedSlider;
import com.solvara.android.helpers.ControlTypes;
import com.solvara.android.helpers.ControlsHelper;
import com.solvara.android.models.Axis;
import com.solvara.android.models.Channel;
import com.solvara.android.models.Channels;
import com.solvara.android.models.Control;
import com.solvara.android.models.Device;
import com.solvara.android.models.FoundDevices;
import com.solvara.android.models.Program;
import com.solvara.android.models.Programs;
import com.solvara.android.versions.DeviceVersion;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the lifecycle callback in onCreate and as the Bluetooth listener in
 * initBluetooth. The fields below are therefore shared by screen handlers, lifecycle events and
 * Bluetooth events.
 */
public class SolvaRa extends MagicApplication implements Application.ActivityLifecycleCallbacks,
        BluetoothLEManager.OnBluetoothStateChanges {
    /**
     * Ten seconds (10000 ms) to wait for every required device before connectTimeoutRunnable
     * reports failure. The start button's progress animation runs 2 s longer, 12000 ms.
     */
    private static final int connectTimeoutMs = 10 * 1000;
    /**
     * Ten minutes, 10 * 60 * 1000 = 600000 ms, between an activity pausing and Bluetooth being
     * released, unless another activity is created or resumed first.
     */
    private static final int disconnectDelayMs = 10 * 60 * 1000;

    /**
     * Set to null by disconnectRunnable and rebuilt by initBluetooth on the next activity create
     * or resume. refreshDeviceList, tryStartEngine and the start-engine path dereference it
     * without a null check.
     */
    private BluetoothLEManager btManager = null;
    /**
     * Goes null together with btManager and is recreated around the same manager in initBluetooth.
     * sendData, setSpeed and disconnectProgramDevices call it directly.
     */
    private Communication communication = null;
    /**
     * Loaded once in onCreate. Nearly every handler reads its selected program, and each edit is
     * followed by programs.save(this) so the change persists.
     */
    private Programs programs;
    /**
     * Bound to the main looper in initLifecycleCallbacks. It carries only the delayed
     * disconnectRunnable.
     */
    private Handler mainHandler;
    /**
     * Replaced with a new Handler on each connect attempt and null until the first one.
     * onConnectionChange cancels the timeout through whichever handler is current.
     */
    private Handler connectTimeoutHandler;
    /**
     * Clears both references and then closes the shared manager instance. The next
     * onActivityCreated or onActivityResumed sees btManager == null and calls initBluetooth again.
     */
    private Runnable disconnectRunnable = new Runnable() {
        @Override
        public void run() {
            btManager = null;
            communication = null;
            BluetoothLEManager.getInstance(SolvaRa.this).close();
        }
    };

    /**
     * Each of these view fields points at the most recently created view of its kind.
     * updateExternalControl, carouselDidScroll, the firmware callbacks and the connect flow use
     * them later.
     */
    private Joystick joystick = null;
    private StartEngineButton startEngineButton = null;
    private SpeedSlider speedSlider = null;
    private ProgressBar firmwareProgressBar = null;
    private PageIndicatorView pageIndicator = null;

    /**
     * Posted by connectProgramDevices and removed in onConnectionChange once allDevicesConnected
     * is true. If it fires, it tells the user, disconnects every program device and stops the
     * start button's progress.
     */
    private Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            showErrorAndDisconnect("Couldn't connect to all devices!");
            startEngineButton.resetProgress();
        }
    };
    /**
     * Bluetooth addresses of devices reported connected in the current attempt.
     * allDevicesConnected compares them with Device.getDeviceId. The list is cleared on each
     * attempt and holds no duplicates because onConnectionChange checks contains first.
     */
    private List<String> connectedAddresses = new ArrayList<>();
    /**
     * Tracks whether the firmware popup is open, so setFirmwarePopupVisible opens or closes it
     * only on a real change.
     */
    private boolean firmwarePopupShown = false;
    /**
     * Keeps onDeviceResponseReceived from starting the drive screen more than once per connection.
     * It is set when the screen is launched and cleared when onConnectionChange next sees every
     * device connected.
     */
    private boolean engineStarting = false;
    /**
     * Devices reported as needing new firmware. While the list is not empty, responses do not
     * launch the drive screen, and entries leave when their update progress reaches 1.0.
     */
    private List<BluetoothDevice> firmwareUpdateDevices = new ArrayList<>();

    /**
     * MultiDex.install runs here rather than in onCreate because classes from secondary dex files
     * must be loadable before onCreate runs.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Global app initialization
     */
    @Override
    public void onCreate() {
        // The framework's own setup runs first, then crash reporting starts before anything else
        // that could fail.
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // This registers the lifecycle callbacks and creates mainHandler. It must run before any
        // activity callback, because those callbacks use mainHandler.
        initLifecycleCallbacks();
        // Creates the Bluetooth manager and Communication at startup, so scans and connects work
        // on the first screen.
        initBluetooth();

        // The prefix is needed for determining classes when creating them from JSON
        appSettings.setDataClassesPrefix("com.solvara.android.models");
        // Names the screen shown first at launch.
        appSettings.setMainScreenName("SelectCar");

        // Prevent Magic Viewer "login" screen appearing before our own main screen
        MagicLogin.loginScreenName = "";
        MagicLogin.loginScreenNameWithEmail = "";
        MagicLogin.registerScreenName = "";

        // Screens here need no access token, matching the blanked login screen names above.
        appSettings.setAccessTokenRequired(false);

        // Programs are loaded last, and every screen action handler reads
        // programs.getSelectedProgram().
        programs = DataManager.getInstance().loadPrograms(this);
    }


    /**
     * Lifecycle callbacks are registered on the application itself, so every activity of the app
     * reports here.
     */
    private void initLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(this);

        mainHandler = new Handler(getMainLooper());
    }

    /**
     * Callback from magicviewcontroller package, handling ExternalAction click events
     */
    @Override
    public void update(Observable observable, Object data) {
        // Only JSONObject payloads are handled. optString gives "" when FUNCTION_NAME is missing,
        // which matches no case, and optJSONObject gives null when FUNCTION_DATA is missing.
        // Whether or not a case matched, the screen's OnDone actions for that name then run.
        if(data instanceof JSONObject) {
            JSONObject result = (JSONObject)data;
            String functionName = result.optString("FUNCTION_NAME");
            JSONObject functionData = result.optJSONObject("FUNCTION_DATA");

            switch(functionName) {
                case "SelectControlAction":
                    onSelectControl(functionData);
                    break;
                case "ClearAllConnectorsExtAction":
                    clearAllConnectors();
                    break;
                case "RemoveSelectedConnectorExtAction":
                    removeSelectedConnector();
                    break;
                case "InvertSelectedConnectorExtAction":
                    invertSelectedConnector();
                    break;
                case "RefreshDeviceListExtAction":
                    refreshDeviceList();
                    break;
                case "DeviceListCellExtAction":
                    selectDeviceFromList(functionData);
                    break;
                case "DoneEditingSolvaRaName":
                    renameDevice(functionData);
                    break;
                case "EnableLudicrousMode":
                    toggleLudicrousMode(functionData);
                    break;
                case "StopSolvaraExtAction":
                    disconnectProgramDevices();
                    break;
                case "OpenCustomizable":
                    openDriveScreenEditor(functionData);
                    break;
                case "UpdateChannelsScreenExtAction":
                    updateChannelsScreen();
                    break;
            }

            // Runs after the handler, so the OnDone actions see the data the handler has just
            // saved and written.
            executeScreenActions(functionName, Event.Type.OnDone);
        }
    }

    /**
     * Looks up the screen action registered under the function name in the current activity and
     * executes only its events of the given type.
     */
    private void executeScreenActions(String functionName, Event.Type type) {
        MagicActivity activity = appSettings.getCurrentActivity();

        activity.executeActionEvents(activity.getMagicEventActions().getActions().getAction(functionName), type);
    }

    /**
     * Handles a two-step pick on the Channels screen: first a button slot (SelectedButtonIndex),
     * then a connector (SelectedConnector) for the current carousel device. A program's inputs sit
     * centred among six slots.
     */
    private void updateChannelsScreen() {
        MagicActivity activity = appSettings.getCurrentActivity();
        JSONObject screenData = activity.getScreenData();

        Program selectedProgram = programs.getSelectedProgram();
        int selectedProgramChannelsNumber = selectedProgram.getNumberOfInputs();
        // Integer division centres the inputs among six slots. Four inputs give offset (6-4)/2 =
        // 1, so slots 2 to 5. Three inputs also give 1, so slots 2 to 4. Six inputs give offset 0.
        int offset = (6 - selectedProgramChannelsNumber) / 2;

        Device device = getCurrentDevice();

        // SelectedButtonIndex is a 1-based slot index, and -1 means nothing is selected. buttonId
        // maps it back to the program's button id. For example, slot 3 with offset 1 gives
        // buttonId 2.
        int selectedButton = MagicUtils.safeStringToInt(screenData.optString("SelectedButtonIndex"));
        if(screenData.has("SelectedButtonIndex") && selectedButton != -1) {
            int buttonId = selectedButton - offset;
            int selectedConnector = MagicUtils.safeStringToInt(screenData.optString("SelectedConnector"));
            // A value above zero means a connector has been chosen. Zero or -1 means only a slot
            // is picked so far, which is handled by the else branch below.
            if(selectedConnector > 0) {
                Control selectedControl = selectedProgram.getControl(buttonId);
                // first assign new channel id to existing program's control
                if (selectedControl != null) {
                    Axis axis = selectedControl.getAxisForButtonID(buttonId);
                    axis.setEditMode(false);
                    // The channel is stored for the device shown at the carousel position, so one
                    // axis can hold channels on several devices.
                    axis.setChannelID(device.getId(), selectedConnector);
                } else if (selectedProgram.getControl(buttonId) != null) {
                    // change the channel of a pre-existing control; a slot that no control holds
                    // takes no channel
                    Control existingControl = selectedProgram.getControl(selectedProgram.getControl(buttonId).getID());
                    selectedControl = selectedProgram.getControl(buttonId);

                    Axis axis = selectedControl.getAxisForButtonID(buttonId);
                    axis.setEditMode(false);
                    axis.setChannelID(device.getId(), selectedConnector);
                    if(existingControl != null) {
                        existingControl.add(axis);
                        selectedProgram.remove(selectedControl);
                    } else {
                        if(selectedControl.getAxes().size() > 1) {
                            Control control = Control.create(selectedControl.getID(), axis);
                            selectedControl.remove(axis);
                            selectedProgram.add(control);
                        } else {
                            selectedProgram.add(selectedControl);
                            selectedProgram.remove(selectedControl);
                        }
                    }
                }

                // Saved before the screen is rebuilt, so the Devices data built below reflects the
                // new assignment.
                programs.save(this);

                // Restores the normal enabled set using the same rule as updateButtonStates: slot
                // i is on when offset < i <= inputs + offset. With four inputs, slots 2 to 5 are
                // on and slots 1 and 6 are off.
                for(int i = 1; i <= 6; i++) {
                    String key = "Button" + i + "Enabled";
                    if (i > offset && i <= selectedProgramChannelsNumber + offset) {
                        activity.getMagicData().setUserChangedData(key, 1);
                    } else {
                        activity.getMagicData().setUserChangedData(key, 0);
                    }
                }
                // finally go back to Channels screen
                activity.getMagicData().setUserChangedData("SelectedButtonIndex", -1);
                activity.getMagicData().setUserChangedData("SelectedConnector", -1);
            } else {
                // Only a slot is picked: every other slot is switched off while the user chooses
                // its connector.
                for(int i = 1; i <= 6; i++) {
                    // buttonId + offset is the selected slot itself, which stays enabled.
                    if(i != buttonId + offset) {
                        activity.getMagicData().setUserChangedData("Button" + i + "Enabled", 0);
                    }
                }
            }

            // Rebuilds the Devices array so the connector labels on each device page show the
            // current assignments.
            updateDevicesData(activity);
            activity.updateScreenElementsFromScreenData();
        } else {
            // No slot is selected, so any connector value is reset to -1 before redrawing.
            activity.getMagicData().setUserChangedData("SelectedConnector", -1);
            activity.updateScreenElementsFromScreenData();
        }
    }

    /**
     * optInt gives 0 when CarouselIndex is absent, so the first device is used until
     * carouselDidScroll stores an index on the SelectChannel screen.
     */
    private int getCarouselIndex() {
        MagicActivity activity = appSettings.getCurrentActivity();
        JSONObject screenData = activity.getScreenData();
        return screenData.optInt("CarouselIndex");
    }

    /**
     * Drops every channel that belongs to the carousel device from all controls of the selected
     * program, saves, then refreshes the device pages.
     */
    private void clearAllConnectors() {
        int carouselIndex = getCarouselIndex();

        Program selectedProgram = programs.getSelectedProgram();
        Device device = selectedProgram.getDevices().get(carouselIndex);
        selectedProgram.removeChannels(device.getId());
        programs.save(this);

        MagicActivity activity = appSettings.getCurrentActivity();
        updateDevicesData(activity);
        activity.updateScreenElementsFromScreenData();
    }

    /**
     * Acts only when the screen data holds InvertChannel. The key is removed after use, so a later
     * call without a fresh value leaves the channel as it is.
     */
    private void invertSelectedConnector() {
        MagicActivity activity = appSettings.getCurrentActivity();
        JSONObject screenData = activity.getScreenData();

        if(screenData.has("InvertChannel")) {
            int channel = MagicUtils.safeStringToInt(screenData.optString("InvertChannel"));

            Program selectedProgram = programs.getSelectedProgram();
            Device device = getCurrentDevice();
            selectedProgram.invertChannel(device.getId(), channel);

            programs.save(this);

            updateDevicesData(activity);
            activity.getMagicData().remove("InvertChannel");
            activity.updateScreenElementsFromScreenData();
        }
    }

    /**
     * Same pattern as inverting: only with RemoveChannel present, and the key is removed
     * afterwards so the removal is applied once.
     */
    private void removeSelectedConnector() {
        MagicActivity activity = appSettings.getCurrentActivity();
        JSONObject screenData = activity.getScreenData();

        if(screenData.has("RemoveChannel")) {
            int channel = MagicUtils.safeStringToInt(screenData.optString("RemoveChannel"));

            Program selectedProgram = programs.getSelectedProgram();
            Device device = getCurrentDevice();
            selectedProgram.removeChannel(device.getId(), channel);

            programs.save(this);

            updateDevicesData(activity);
            activity.getMagicData().remove("RemoveChannel");
            activity.updateScreenElementsFromScreenData();
        }
    }

    /**
     * Returns the device at the stored carousel position. List.get throws
     * IndexOutOfBoundsException if the index is past the program's device count.
     */
    private Device getCurrentDevice() {
        int carouselIndex = getCarouselIndex();

        Program selectedProgram = programs.getSelectedProgram();
        return selectedProgram.getDevices().get(carouselIndex);
    }

    /**
     * A tap on a device list cell toggles the choice. When the cell is already selected, the
     * carousel device is unassigned; otherwise the scanned device's id, version and name are
     * copied into it.
     */
    private void selectDeviceFromList(JSONObject result) {
        String deviceName = result.optString("DeviceName");
        String deviceID = result.optString("DeviceID");
        String deviceVersion = result.optString("DeviceVersion");
        boolean isSelected = result.optBoolean("isSelected");

        int carouselIndex = getCarouselIndex();
        Program selectedProgram = programs.getSelectedProgram();

        Device device = selectedProgram.getDevices().get(carouselIndex);

        if(isSelected) {
            // Empty strings mark the device as unassigned. connectProgramDevices and setSpeed skip
            // devices whose id or version is empty.
            device.setDeviceId("");
            device.setDeviceVersion("");
            device.setName("");
            // Cleared so that FoundDevices.setSelected receives null instead of the id that has
            // just been unassigned.
            deviceID = null;
        } else {
            device.setDeviceId(deviceID);
            device.setDeviceVersion(deviceVersion);
            device.setName(deviceName);
        }

        programs.save(this);

        FoundDevices.setSelected(deviceID);
        MagicActivity activity = appSettings.getCurrentActivity();
        activity.updateScreenElementsFromScreenData();
    }

    /**
     * Assigns the chosen connector to the axis that owns buttonID in the named control, on the
     * current carousel device. The screen is not redrawn here; the OnDone actions run afterwards
     * in update.
     */
    private void onSelectControl(JSONObject result) {
        if(result == null) {
            return;
        }

        // optInt gives 0 for a missing SelectedConnector or buttonID.
        int selectedConnector = result.optInt("SelectedConnector");
        JSONObject controlJson = result.optJSONObject("control");
        String controlID = controlJson.optString("controlID");
        int buttonID = result.optInt("buttonID");

        Device device = getCurrentDevice();
        Program selectedProgram = programs.getSelectedProgram();

        Control control = selectedProgram.getControl(controlID);
        Axis axis = control.getAxisForButtonID(buttonID);
        axis.setEditMode(false);
        axis.setChannelID(device.getId(), selectedConnector);

        programs.save(this);
    }

    /**
     * Renames the carousel device in the program, saves, and rebuilds the device pages so the new
     * name shows.
     */
    private void renameDevice(JSONObject result) {
        if(result == null) {
            return;
        }

        Device device = getCurrentDevice();
        device.setName(result.optString("deviceName"));

        programs.save(this);

        MagicActivity activity = appSettings.getCurrentActivity();
        updateDevicesData(activity);
        activity.updateScreenElementsFromScreenData();
    }

    /**
     * Toggles ludicrous speed for the selected program and refreshes the screen data.
     */
    private void toggleLudicrousMode(JSONObject result) {
        // updateLudicrousData then copies the program's ludicrous key/value map into the screen
        // data before the redraw.
        programs.getSelectedProgram().toggleLudicrousSpeed();
        programs.save(this);

        MagicActivity activity = appSettings.getCurrentActivity();
        updateLudicrousData(activity);
        activity.updateScreenElementsFromScreenData();
    }

    /**
     * Sends the program's current screen controls and the catalogue of control types to the editor
     * as JSON strings. The edited list returns in activityResult under the request code
     * CUSTOM_CONTROL_RESULT.
     */
    private void openDriveScreenEditor(JSONObject result) {
        MagicActivity activity = appSettings.getCurrentActivity();
        if(activity == null) {
            return;
        }

        String programName = result.optString("SelectedDrive");
        String currentControlsJson = ControlsHelper.getScreenControlsJson(this, programName).toString();
        String availableControlsJson = ControlTypes.getJson().toString();

        Intent i = new Intent(this, DriveScreenEditorActivity.class);
        i.putExtra(DriveScreenEditorActivity.CURRENT_CONTROLS_KEY, currentControlsJson);
        i.putExtra(DriveScreenEditorActivity.AVAILABLE_CONTROLS_KEY, availableControlsJson);
        activity.startActivityForResult(i, DriveScreenEditorActivity.CUSTOM_CONTROL_RESULT);
    }

    /**
     * Refreshes the screen data of the screen that just appeared.
     * @param context
     */
    @Override
    protected void handleScreenDidAppear(Context context) {
        // The context is cast to MagicActivity, and only four screen names get extra work.
        // Arriving on DeviceList empties the found-devices list, so results from a previous scan
        // do not show.
        MagicActivity activity = (MagicActivity) context;
        switch(activity.getScreenName()) {
            case "StartEngine":
                loadSelectedProgram(activity);
                break;
            case "SelectChannel":
                loadSelectedProgram(activity);
                updateButtonStates(activity);
                break;
            case "TrainDrive":
                updateTrainNames(activity);
                break;
            case "DeviceList":
                FoundDevices.removeAll();
                break;
        }
    }

    /**
     * SelectedDrive from the screen data becomes the selected program first, because the two
     * updates that follow read the selected program.
     */
    private void loadSelectedProgram(MagicActivity activity) {
        JSONObject screenData = activity.getScreenData();
        String selectedDrive = screenData.optString("SelectedDrive");
        programs.setSelectedProgram(selectedDrive);
        updateLudicrousData(activity);
        updateDevicesData(activity);
        activity.updateScreenElementsFromScreenData();
    }

    /**
     * Writes ControlButton<slot>Type for every axis whose type is above -1, with slot = buttonID +
     * offset. Example: two inputs give offset (6-2)/2 = 2, so an axis with buttonID 1 writes
     * ControlButton3Type.
     */
    private void updateButtonStates(MagicActivity activity) {
        Program selectedProgram = programs.getSelectedProgram();
        int buttonsNum = selectedProgram.getNumberOfInputs();
        int offset = (6 - buttonsNum) / 2;

        Set<Control> controls = selectedProgram.allControls();
        for(Control control : controls) {
            for(Axis axis : control.getAxes()) {
                int buttonType = control.getControlTypeForAxis(axis);
                if(buttonType > -1) {
                    String name = "ControlButton" + (axis.getButtonID() + offset) + "Type";
                    activity.getMagicData().setUserChangedData(name, buttonType);
                }
            }
        }

        for(int i = 1; i <= 6; i++) {
            String key = "Button" + i + "Enabled";
            if (i > offset && i <= buttonsNum + offset) {
                activity.getMagicData().setUserChangedData(key, 1);
            } else {
                activity.getMagicData().setUserChangedData(key, 0);
            }
        }
    }

    /**
     * TrainSlider controls are numbered trainName_1, trainName_2 and so on in the iteration order
     * of allControls. Each key is removed first, so a slider with no channels shows no name. If
     * its channels reach several devices, the last matching device's name is the one that remains.
     */
    private void updateTrainNames(MagicActivity activity) {
        Program selectedProgram = programs.getSelectedProgram();
        Set<Control> controls = selectedProgram.allControls();
        List<Device> devices = selectedProgram.getDevices();

        int i = 1;
        for(Control control : controls) {
            if(!control.getID().startsWith("TrainSlider")) {
                continue;
            }
            String key = "trainName_" + i;
            activity.getMagicData().getMagicResultFields().remove(key);
            for(Axis axis : control.getAxes()) {
                for(Channel channel : axis.getChannels()) {
                    int deviceID = channel.getDeviceID();
                    for(Device device : devices) {
                        if (device.getId() == deviceID) {
                            activity.setMagicResultField(key, device.getName());
                        }
                    }
                }
            }
            i++;
        }
    }

    /**
     * Nothing happens when the app comes to the foreground.
     */
    @Override
    protected void applicationBecameActive() {

    }

    /**
     * The framework passes requestCode, resultCode and the result Intent at indexes 0, 1 and 2. A
     * successful editor result is handled here and reported as handled; any other result is
     * offered to btManager.
     */
    @Override
    protected Boolean activityResult(Context context, Object[] objects) {
        int requestCode = (int)objects[0];
        int resultCode = (int)objects[1];
        Intent data = (Intent)objects[2];
        if(resultCode == Activity.RESULT_OK && requestCode == DriveScreenEditorActivity.CUSTOM_CONTROL_RESULT) {
            String programID = null;
            // optString returns "" rather than null, so programID stays null only when the context
            // is not a MagicActivity.
            MagicActivity activity = context instanceof MagicActivity ? (MagicActivity) context : null;
            if(activity != null) {
                JSONObject params = activity.getScreenParams();
                programID = params.optString("SelectedDrive");
            }
            if(programID != null){
                String controls = data.getStringExtra(DriveScreenEditorActivity.CURRENT_CONTROLS_KEY);
                try {
                    JSONArray array = new JSONArray(controls);
                    // The edited array is cached under the program's name before syncing, and
                    // syncScreenControls then writes the cache to storage through
                    // saveScreenControls.
                    ControlsHelper.updatedScreenControls.put(programID, array);
                    syncScreenControls(array);
                } catch (JSONException e) {
                    MagicUtils.showException(e);
                }
            }
            return true;
        }
        if(btManager != null && btManager.handleActivityResult(requestCode, resultCode, data)) {
            return true;
        }
        return false;
    }

    /**
     * Makes the selected program's control set match the editor's list by original name, else id
     * (as DriveActivity names a control). Controls in the list but not in the program are added
     * with empty channels. Program controls that are no longer listed are removed. Both the
     * program and the screen controls are then saved.
     */
    private void syncScreenControls(JSONArray currentControls) {
        // Both loops work on the set returned by allControls: new controls are added to it, and
        // controls no longer listed are removed from it.
        Program selectedProgram = programs.getSelectedProgram();
        Set<Control> existingControls = selectedProgram.allControls();
        for(int i = 0; i < currentControls.length(); i++) {
            JSONObject controlJSON = currentControls.optJSONObject(i);
            // optString with a fallback takes originalName when present, otherwise id. For
            // example, {"id":"Slider_2"} yields "Slider_2".
            String controlID = controlJSON.optString("originalName", controlJSON.optString("id"));
            String controlType = controlJSON.optString("controlId");

            // Scans the working set, which already holds controls added earlier in this loop, so a
            // duplicated id in the list is added only once.
            boolean addControl = true;
            for(Control control : existingControls) {
                if(control.getID().equals(controlID)) {
                    addControl = false;
                }
            }

            if(addControl) {
                List<Axis> axes = new ArrayList<>();
                // Button and hslider get one axis with button id 1, a joystick gets horizontal id
                // 1 plus vertical id 2, and tslider or vslider get one vertical axis with id 2. An
                // unrecognised type still adds a control, with no axes.
                switch(controlType) {
                    case "button":
                        axes.add(new Axis(Axis.Type.UNKNOWN, new Channels(), 1));
                        break;
                    case "hslider":
                        axes.add(new Axis(Axis.Type.HORIZONTAL, new Channels(), 1));
                        break;
                    case "joystick":
                    case "joystick_small":
                        axes.add(new Axis(Axis.Type.HORIZONTAL, new Channels(), 1));
                        axes.add(new Axis(Axis.Type.VERTICAL, new Channels(), 2));
                        break;
                    case "tslider":
                    case "vslider":
                        axes.add(new Axis(Axis.Type.VERTICAL, new Channels(), 2));
                        break;
                }
                existingControls.add(new Control(controlID, axes, null));
            }
        }

        // remove all controls that were not found among all controls from the drive screen
        List<Control> controlsToRemove = new ArrayList<>();
        // A control survives only if some list entry resolves to its id by the same
        // originalName-then-id rule used above.
        for(Control existingControl : existingControls) {
            boolean removeControl = true;
            for(int i = 0; i < currentControls.length(); i++) {
                JSONObject controlJSON = currentControls.optJSONObject(i);
                String controlID = controlJSON.optString("originalName", controlJSON.optString("id"));
                if(existingControl.getID().equals(controlID)) {
                    removeControl = false;
                }

            }
            if(removeControl) {
                controlsToRemove.add(existingControl);
            }
        }
        // Removal happens in a separate loop because removing from a standard set while iterating
        // over it throws ConcurrentModificationException.
        for(Control controlToRemove : controlsToRemove) {
            existingControls.remove(controlToRemove);
        }

        // The program is saved first, then the cached screen-control lists.
        programs.save(this);
        ControlsHelper.saveScreenControls(this);
    }

    /**
     * Builds a native view for each recognised external element name; any other name falls through
     * to the framework. Each motion listener forwards its element name as the control id to
     * sendData, so that name must match a control id in the selected program.
     */
    @Override
    protected View showExternalControl(Context context, Object[] params) {
        Object obj = params[0];
        if(obj instanceof MagicExternal) {
            MagicExternal externalElement = (MagicExternal)obj;
            switch(externalElement.elementName) {
                case "Joystick":
                    // The joystick is kept in a field so updateExternalControl can turn off
                    // clipping on its parent.
                    joystick = Joystick.create(context, new BaseControl.MotionListener() {
                        @Override
                        public void onMotion(BaseControl view, double xPercent, double yPercent) {
                            sendData(externalElement.elementName, xPercent, yPercent);
                        }
                    });
                    return joystick;
                case "Slider":
                case "Slider_1":
                case "Slider_2":
                case "Slider_3":
                    return Slider.create(context, new BaseControl.MotionListener() {
                        @Override
                        public void onMotion(BaseControl view, double xPercent, double yPercent) {
                            sendData(externalElement.elementName, xPercent, yPercent);
                        }
                    });
                case "Slider_4":
                    return Slider.create(context, BaseControl.Orientation.HORIZONTAL, new BaseControl.MotionListener() {
                        @Override
                        public void onMotion(BaseControl view, double xPercent, double yPercent) {
                            sendData(externalElement.elementName, xPercent, yPercent);
                        }
                    });
                case "StartEngineButton":
                    return createStartEngineButton(context);
                case "DriveSpeedSlider":
                    // In ludicrous mode the x value is shifted up by one before setSpeed. For
                    // example, 0.5 becomes 1.5, while without ludicrous mode 0.5 is sent as 0.5.
                    speedSlider = SpeedSlider.create(context, new BaseControl.MotionListener() {
                        @Override
                        public void onMotion(BaseControl view, double xPercent, double yPercent) {
                            SpeedSlider slider = (SpeedSlider)view;
                            if(SpeedSlider.Type.LDCRS.equals(slider.getType())) {
                                xPercent = 1 + xPercent;
                            }
                            setSpeed(xPercent);
                        }
                    });
                    // The slider type is fixed from the program's flag when the view is created;
                    // toggling ludicrous mode later does not change an existing slider.
                    if(programs.getSelectedProgram().isLudicrousSpeedEnabled()) {
                        speedSlider.setType(SpeedSlider.Type.LDCRS);
                    } else {
                        speedSlider.setType(SpeedSlider.Type.NO_LDCRS);
                    }
                    return speedSlider;
                case "extPageControl":
                    // One dot per device of the selected program. carouselDidScroll moves the
                    // highlighted dot.
                    List<Device> devices = programs.getSelectedProgram().getDevices();
                    pageIndicator = new PageIndicatorView(context);

                    pageIndicator.setSelectedColor(Color.parseColor("#ffffff"));
                    pageIndicator.setUnselectedColor(Color.parseColor("#8d8d8d"));
                    pageIndicator.setRadius(4);
                    pageIndicator.setCount(devices.size());
                    pageIndicator.setStrokeWidth(1);
                    pageIndicator.setAnimationDuration(200);
                    pageIndicator.setPadding(12);
                    pageIndicator.setAnimationType(AnimationType.FILL);
                    pageIndicator.setAnimationDuration(200);
                    // With zero or one device there is nothing to page through, so the indicator
                    // is hidden; with two or more it is shown.
                    pageIndicator.setVisibility(devices.size() <= 1 ? View.GONE : View.VISIBLE);
                    return pageIndicator;
                case "TrainSlider_1":
                case "TrainSlider_2":
                case "TrainSlider_3":
                case "TrainSlider_4":
                    return TrainSpeedSlider.create(context, new BaseControl.MotionListener() {
                        @Override
                        public void onMotion(BaseControl view, double xPercent, double yPercent) {
                            sendData(externalElement.elementName, xPercent, yPercent);
                        }
                    });
                case "ButtonLight_1":
                case "ButtonLight_2":
                case "ButtonLight_3":
                case "ButtonLight_4":
                case "ButtonLight":
                    return ButtonControl.create(context, new BaseControl.MotionListener() {
                        @Override
                        public void onMotion(BaseControl view, double xPercent, double yPercent) {
                            sendData(externalElement.elementName, xPercent, yPercent);
                        }
                    });
                case "extLoadingIndicator":
                    // A horizontal bar, so onFirmwareUpdateProgress can fill it from 0 to 100.
                    firmwareProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
                    return firmwareProgressBar;
            }
        }
        return super.showExternalControl(context, params);
    }

    /**
     * A click first starts the button's own click animation and then tries to start the engine.
     * The button is kept in a field because the connect flow later animates and resets its
     * progress.
     */
    private StartEngineButton createStartEngineButton(Context context) {
        startEngineButton = StartEngineButton.create(context);
        startEngineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEngineButton.onClickStartEngineButton();
                tryStartEngine();
            }
        });
        return startEngineButton;
    }

    /**
     * Opens DriveActivity with the selected drive's screen controls, passed under the editor's
     * CURRENT_CONTROLS_KEY extra name. Does nothing when there is no current activity.
     */
    public void startEngine() {
        MagicActivity activity = appSettings.getCurrentActivity();
        if(activity == null) {
            return;
        }

        String programName = activity.getMagicData().getMagicResultFields().getValueString("SelectedDrive");
        String currentControlsJson = ControlsHelper.getScreenControlsJson(this, programName).toString();
        Intent i = new Intent(this, DriveActivity.class);
        i.putExtra(DriveScreenEditorActivity.CURRENT_CONTROLS_KEY, currentControlsJson);
        activity.startActivity(i);
    }

    /**
     * Acts only on the StartEngine screen, and only for the six listed program names. It runs the
     * screen action that has the same name as the program.
     */
    public void startEngineOld() {
        MagicActivity activity = appSettings.getCurrentActivity();
        if(activity != null && "StartEngine".equals(activity.getScreenName())) {
            String programName = activity.getMagicData().getMagicResultFields().getValueString("SelectedDrive");
            if(programName != null) {
                // the drive screen is opened by the screen action of the same name
                switch(programName) {
                    case "Drive":
                    case "TwoSlidersDrive":
                    case "WheelLoaderDrive":
                    case "CompactTrackedLoaderDrive":
                    case "FourSlidersDrive":
                    case "TrainDrive":
                        runScreenActions(activity, programName);
                        break;
                }
            }
        }
    }

    /**
     * Disables child clipping on the parents of the joystick and the speed slider,
     * so they can draw outside their own bounds.
     * @param context
     * @param objects
     */
    @Override
    protected void updateExternalControl(Context context, Object[] objects) {
        if(joystick != null) {
            disableClipChildren((ViewGroup)joystick.getParent());
        }
        if(speedSlider != null) {
            // The speed slider's button offsets are updated before its parent's clipping is turned
            // off.
            speedSlider.updateButtonOffsets();
            disableClipChildren((ViewGroup)speedSlider.getParent());
        }
    }
    /**
     * A view that is not attached has a null parent, which is skipped.
     */
    private void disableClipChildren(ViewGroup parent) {
        if(parent != null){
            parent.setClipChildren(false);
        }
    }

    @Override
    protected void handleScreenWillDisappear(Context context) {

    }

    /**
     * objects[1] holds the new carousel position. It is stored as CarouselIndex only on
     * SelectChannel, where the channel handlers read it, but the page indicator follows the
     * carousel on any screen.
     */
    @Override
    protected void carouselDidScroll(Context context, Object[] objects) {
        MagicActivity activity = (MagicActivity) context;
        int carouselIndex = (Integer)objects[1];
        if("SelectChannel".equals(activity.getScreenName())) {
            activity.getMagicData().setUserChangedData("CarouselIndex", carouselIndex);
        }
        if(pageIndicator != null) {
            pageIndicator.setSelection(carouselIndex);
        }
    }

    @Override
    protected void handlePushOpenedInside(Object... params) {

    }

    @Override
    protected void handlePushOpenedOutside(Object... params) {

    }

    /**
     * Gets the shared manager, registers this class for its events and wraps it in a new
     * Communication. Runs from onCreate and again after disconnectRunnable has cleared both
     * fields.
     */
    private void initBluetooth() {
        btManager = BluetoothLEManager.getInstance(this);
        btManager.addListener(this);

        communication = new Communication(btManager);
    }

    public BluetoothLEManager getBtManager() {
        return btManager;
    }

    /**
     * Empties the list and redraws at once. If Bluetooth is off, it asks to enable it, and
     * onEnabled starts the scan if DeviceList is still showing; otherwise it scans straight away,
     * subject to permission.
     */
    private void refreshDeviceList() {
        FoundDevices.removeAll();
        MagicActivity activity = appSettings.getCurrentActivity();
        activity.updateScreenElementsFromScreenData();

        if(!btManager.isEnabled()) {
            btManager.enableBluetooth(appSettings.getCurrentActivity());
        } else {
            startScanWithPermission();
        }
    }

    /**
     * Android requires location permission before a Bluetooth LE scan returns results. The scan
     * starts only after the user grants it; choosing to open settings starts nothing.
     */
    private void startScanWithPermission() {
        MagicActivity activity = appSettings.getCurrentActivity();
        activity.checkPermission(PermissionHelper.PermissionType.COARSE_LOCATION, new PermissionHelper.PermissionAffirmativeCallback() {
            @Override
            public void onPermissionConfirmed() {
                btManager.startScan();
            }

            @Override
            public void onOpeningSettings() {
            }
        });
    }

    /**
     * With Bluetooth off, it only asks to enable it; onEnabled carries on with connecting when the
     * StartEngine screen is current. Otherwise it connects only if the program has at least one
     * selected device.
     */
    private void tryStartEngine() {
        MagicActivity activity = appSettings.getCurrentActivity();

        if(!btManager.isEnabled()) {
            btManager.enableBluetooth(activity);
            return;
        }

        Program selectedProgram = programs.getSelectedProgram();
        if(selectedProgram.hasSelectedDevices()) {
            connectProgramDevices();
        } else {
            MagicUtils.showMessage(this, "You must connect devices in Setup!");
        }
    }

    /**
     * The order matters: cancel any earlier timeout, make a fresh handler, clear the collected
     * addresses, start every connect, and only then post the 10 s timeout.
     */
    private void connectProgramDevices() {
        // Animation length is 10000 + 2000 = 12000 ms, so it outlasts the timeout.
        startEngineButton.animateButtonProgress(connectTimeoutMs + 2 * 1000);
        // A new handler is created on every attempt, and only the most recent handler is cancelled
        // from onConnectionChange, so an earlier attempt's timeout is cancelled here.
        if(connectTimeoutHandler != null) {
            connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
        }
        connectTimeoutHandler = new Handler(getMainLooper());
        connectedAddresses.clear();
        List<Device> deviceList = programs.getSelectedProgram().getDevices();
        for(Device programDevice : deviceList) {
            String deviceID = programDevice.getDeviceId();
            String deviceVersion = programDevice.getDeviceVersion();
            // Devices without both an id and a version were never assigned in setup and are
            // skipped.
            if(!TextUtils.isEmpty(deviceID) && !TextUtils.isEmpty(deviceVersion)) {
                getBtManager().connectDevice(this, deviceID, deviceVersion);
            }
        }
        connectTimeoutHandler.postDelayed(connectTimeoutRunnable, connectTimeoutMs);
    }

    /**
     * Counts a device only when the program has two or more devices and that device has controls.
     * With a single device, or none, the loop checks nothing and the result is true. With devices
     * A and B where only A has controls, only A's address must be in connectedAddresses.
     */
    private boolean allDevicesConnected() {
        Program selectedProgram = programs.getSelectedProgram();
        boolean allDevicesConnected = true;
        List<Device> devices = selectedProgram.getDevices();
        for(Device device : devices) {
            /* With several devices, only wait for those that have controls assigned */
            if(devices.size() > 1 && !selectedProgram.getControls(device.getId()).isEmpty()) {
                allDevicesConnected &= connectedAddresses.contains(device.getDeviceId());
            }
        }

        return allDevicesConnected;
    }

    /**
     * Sending stops at once, and the disconnects follow 100 ms later on a Handler bound to the
     * calling thread's looper.
     */
    public void disconnectProgramDevices() {
        communication.stopSending();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                List<Device> deviceList = programs.getSelectedProgram().getDevices();
                for(Device device : deviceList) {
                    getBtManager().disconnectDevice(device.getDeviceId());
                }
            }
        }, 100);
    }

    /**
     * The user sees the message before the devices are disconnected.
     */
    private void showErrorAndDisconnect(String msg) {
        MagicUtils.showMessage(this, msg);
        disconnectProgramDevices();
    }

    /**
     * For each program device, each axis of the named control sends on that device's channels
     * only. Channel ids 1 to 4 become indexes 0 to 3, and any others are ignored. Vertical axes
     * use y, all others x, and an inverted channel negates the value. Example: channel 2,
     * vertical, y = 0.4, inverted gives index 1 and value -0.4.
     */
    public void sendData(String controlID, double xPercent, double yPercent) {
        List<Device> deviceList = programs.getSelectedProgram().getDevices();
        for(Device programDevice : deviceList) {
            Program selectedProgram = programs.getSelectedProgram();
            Control control = selectedProgram.getControl(controlID);
            // A control id that the selected program does not have sends nothing.
            if(control == null) {
                continue;
            }
            String deviceID = programDevice.getDeviceId();
            String deviceVersion = programDevice.getDeviceVersion();

            for(Axis axis : control.getAxes()) {
                for(Channel channel : axis.getChannels()) {
                    if(channel.getDeviceID() != programDevice.getId()) {
                        continue;
                    }
                    int channelId = channel.getID() - 1;
                    double value = axis.getType() == Axis.Type.VERTICAL ? yPercent : xPercent;
                    if(channelId >= 0 && channelId <= 3) {
                        value = channel.isInverted() ? -value : value;
                        communication.setChannelData(deviceID, deviceVersion, channelId, value);
                    }
                }
            }
        }
    }

    /**
     * Sends the same speed to every device that has both an id and a version.
     */
    public void setSpeed(double value) {
        List<Device> deviceList = programs.getSelectedProgram().getDevices();
        for(Device programDevice : deviceList) {
            String deviceID = programDevice.getDeviceId();
            String deviceVersion = programDevice.getDeviceVersion();
            if(!TextUtils.isEmpty(deviceID) && !TextUtils.isEmpty(deviceVersion)) {
                communication.setSpeed(deviceID, deviceVersion, value);
            }
        }
    }

    /**
     * The flag makes opening and closing take effect once: a second true while the popup is open
     * runs no action, and neither does false while it is closed.
     */
    private void setFirmwarePopupVisible(boolean visible) {
        if(!firmwarePopupShown && visible) {
            firmwarePopupShown = true;
            runScreenActions(null, "OpenPopupUpdateFirmware");
        }
        if(firmwarePopupShown && !visible) {
            firmwarePopupShown = false;
            runScreenActions(null, "ClosePopup");
        }
    }

    /*****************************
     * Activity Lifecycle callbacks
     *****************************/
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // A new activity cancels any pending release, and rebuilds Bluetooth if a release has
        // already happened.
        mainHandler.removeCallbacks(disconnectRunnable);
        if(btManager == null) {
            initBluetooth();
        }
    }

    /**
     * Removing before posting keeps at most one pending release. Moving between activities pauses
     * one activity and then creates or resumes the next, which cancels the release, so it runs
     * only after ten minutes with no activity coming back.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        mainHandler.removeCallbacks(disconnectRunnable);
        mainHandler.postDelayed(disconnectRunnable, disconnectDelayMs);
    }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    /**
     * Same as on create: cancel the pending release and rebuild Bluetooth if it was released.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        mainHandler.removeCallbacks(disconnectRunnable);
        if(btManager == null) {
            initBluetooth();
        }
    }

    /*****************************
     * Bluetooth Manager callbacks
     *****************************/
    @Override
    public void onEnabled(boolean enabled) {
        // Picks up whatever asked for Bluetooth: a scan on DeviceList, or connecting on
        // StartEngine. On any other screen, enabling Bluetooth has no further effect.
        if(enabled) {
            new Handler(getMainLooper()).post(new Runnable() { // Run on main thread
                @Override
                public void run() {
                    MagicActivity currentActivity = appSettings.getCurrentActivity();
                    String screenName = null;
                    if(currentActivity != null) {
                        screenName = currentActivity.getScreenName();
                    }
                    if("DeviceList".equals(screenName)) {
                        startScanWithPermission();
                    } else if("StartEngine".equals(screenName)) {
                        if (programs.getSelectedProgram().hasSelectedDevices()) {
                            connectProgramDevices();
                        } else {
                            MagicUtils.showMessage(SolvaRa.this, "You must connect devices in Setup!");
                        }
                    }
                }
            });
        } else {
            // Refusing Bluetooth only shows a message; no scan or connect follows.
            MagicUtils.showMessage(this, "Bluetooth required!");
        }
    }

    /**
     * Each discovered device is shown in a toast and added to the list. It is marked selected when
     * its address equals the id stored on the carousel device, and an unassigned device with id ""
     * matches no address.
     */
    @Override
    public void onFoundDevice(BluetoothDevice device, DeviceVersion version) {
        MagicUtils.showMessage(this, "Discovered: " + device.getName() + "(" + device.getAddress() + ")");
        int carouselIndex = getCarouselIndex();

        Program selectedProgram = programs.getSelectedProgram();
        Device programDevice = selectedProgram.getDevices().get(carouselIndex);
        boolean isSelected = programDevice.getDeviceId().equals(device.getAddress());

        FoundDevices.addDevice(device.getAddress(), device.getName(), version, isSelected);
        MagicActivity activity = appSettings.getCurrentActivity();
        activity.updateScreenElementsFromScreenData();
    }

    @Override
    public void onScanningStopped() {
        MagicUtils.showMessage(this, "Scanning stopped!");
    }

    /**
     * On connect, the address is recorded once, and when every required device is in, the start
     * guard is cleared and the timeout cancelled. On disconnect, the address is dropped and the
     * user is told.
     */
    @Override
    public void onConnectionChange(BluetoothDevice device, boolean connected) {
        if(connected) {
            if(!connectedAddresses.contains(device.getAddress())) {
                connectedAddresses.add(device.getAddress());
            }
            if(allDevicesConnected()) {
                engineStarting = false;
                connectTimeoutHandler.removeCallbacks(connectTimeoutRunnable);
            }
        } else {
            connectedAddresses.remove(device.getAddress());
            MagicUtils.showMessage(this, "Connection gone!");
        }
    }

    @Override
    public void onErrorScanning() {
        MagicUtils.showMessage(this, "Error scanning for devices!");
    }

    /**
     * The engineStarting flag limits this to one launch until onConnectionChange next sees every
     * device connected.
     */
    @Override
    public void onDeviceResponseReceived(BluetoothDevice device, SolvaRaResponse response) {
        /* Start engine when all connected - extra check for responses, but
           don't launch the engine screen while firmware needs update.
        */
        if(!engineStarting && allDevicesConnected() && firmwareUpdateDevices.isEmpty()) {
            engineStarting = true;
            startEngine();
            startEngineButton.resetProgress();
        }
    }

    /**
     * The popup opens first, and the device is recorded only once however often the update is
     * reported.
     */
    @Override
    public void onFirmwareUpdateNeeded(BluetoothDevice device) {
        setFirmwarePopupVisible(true);
        if(!firmwareUpdateDevices.contains(device)) {
            firmwareUpdateDevices.add(device);
        }
    }

    /**
     * Progress is a fraction scaled to percent, so 0.37 shows as 37. At 1.0 or more the popup
     * closes and the device leaves the pending list, which lets the next response launch the drive
     * screen if the list is then empty.
     */
    @Override
    public void onFirmwareUpdateProgress(BluetoothDevice device, double progress) {
        if(firmwareProgressBar != null) {
            firmwareProgressBar.setProgress((int)(100 * progress));
        }
        if(progress >= 1.0) {
            setFirmwarePopupVisible(false);
            firmwareUpdateDevices.remove(device);
        }
    }

    /**
     * A null activity means the current one; if there is none either, nothing runs.
     */
    private void runScreenActions(MagicActivity ma, String screenActionName) {
        if(ma == null) {
            ma = appSettings.getCurrentActivity();
        }
        if(ma != null) {
            ma.getMagicEventActions().executeActions(ma, Collections.singletonList(screenActionName), null);
        }
    }

    /**
     * Each device's JSON is extended with the visible button keys of every control that has
     * channels on it. If two controls give the same key, the later control's value replaces the
     * earlier one. The result goes into the screen data as Devices.
     */
    private void updateDevicesData(MagicActivity ma) {
        JSONArray devicesArray = new JSONArray();

        Program selectedProgram = programs.getSelectedProgram();
        List<Device> devices = selectedProgram.getDevices();

        // Below is a loop through all the devices from the program, inserting the visible button
        // data of every control assigned to the device
        for(Device d : devices) {
            JSONObject deviceJson = d.toJson();
            int deviceID = d.getId();
            for(Control c : selectedProgram.getControls(deviceID)) {
                JSONObject controlJson = c.getVisibleButtonJson(deviceID);
                Iterator<String> keys = controlJson.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    try {
                        deviceJson.put(key, controlJson.opt(key));
                    } catch (JSONException e) {
                        MagicUtils.showException(e);
                    }
                }
            }
            devicesArray.put(deviceJson);
        }

        ma.getMagicData().setUserChangedData("Devices", devicesArray);
    }

    /**
     * Copies every key/value pair of the program's ludicrous map into the screen data as
     * user-changed values.
     */
    private void updateLudicrousData(MagicActivity ma) {
        Program selectedProgram = programs.getSelectedProgram();
        Map<String, String> ludicrousData = selectedProgram.getLudicrousMode();
        for(String key : ludicrousData.keySet()) {
            ma.getMagicData().setUserChangedData(key, ludicrousData.get(key));
        }
    }

    /**
     * Gives other classes the program selected by the last loaded screen or handler.
     */
    public Program getSelectedProgram() {
        return programs.getSelectedProgram();
    }

}
