package com.solvara.android.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.solvara.android.BuildConfig;
import com.solvara.android.versions.DeviceVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the devices, connects to them and talks to them over Bluetooth LE (see SolvaRaProtocol),
 * and brings a connected device's firmware up to date. One instance until close(). Every callback
 * reaches the listeners on the main thread.
 */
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

    /** A system property that, when set, replaces BuildConfig.FIRMWARE_URL as the firmware's base URL. */
    public static final String FIRMWARE_URL_PROPERTY = "firmware.url";
    private static final String TAG = "BluetoothLEManager";
    // Request code 1 is the drive screen editor's.
    private static final int REQUEST_ENABLE_BLUETOOTH = 2;
    /**
     * Ten seconds, after which scanTimeoutRunnable ends the scan and reports onScanningStopped.
     */
    private static final long SCAN_PERIOD_MS = 10 * 1000;

    /**
     * Guarded by the class lock, which getInstance (static synchronized) and close share.
     */
    private static BluetoothLEManager instance;

    private final Context context;
    private final BluetoothAdapter adapter;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnBluetoothStateChanges> listeners = new ArrayList<>();
    /**
     * At most one connection per device address. Events from a Connection that is no longer the
     * entry for its address are dropped.
     */
    private final Map<String, Connection> connections = new HashMap<>();
    /** The addresses reported by the running scan, each reported once. */
    private final Set<String> foundAddresses = new HashSet<>();
    /** The scanner of the running scan, null when none runs. */
    private BluetoothLeScanner scanner;

    /**
     * Both results are posted so that scanner, foundAddresses and the listeners are handled on the
     * main thread, like the rest of the state.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDeviceAdvertised(result);
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // stopScan removes the pending timeout, so a failed scan reports only
                    // onErrorScanning and never onScanningStopped as well.
                    stopScan();
                    for (OnBluetoothStateChanges listener : listeners()) {
                        listener.onErrorScanning();
                    }
                }
            });
        }
    };

    /**
     * Posted once per scan and removed by stopScan, so it only ever ends the scan it was posted
     * for.
     */
    private final Runnable scanTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            for (OnBluetoothStateChanges listener : listeners()) {
                listener.onScanningStopped();
            }
        }
    };

    /**
     * The instance of the application. An application never changes in a process; under a test
     * host each test's application gets its own instance.
     */
    public static synchronized BluetoothLEManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new BluetoothLEManager(context.getApplicationContext());
        }
        return instance;
    }

    private BluetoothLEManager(Context context) {
        this.context = context;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Drops the listeners, the scan and every connection. The next getInstance starts afresh.
     */
    public void close() {
        synchronized (BluetoothLEManager.class) {
            // A replaced instance that is closed later leaves the newer instance in place.
            if (instance == this) {
                instance = null;
            }
        }
        listeners.clear();
        stopScan();
        for (Connection connection : connections.values()) {
            connection.close();
        }
        // Clearing the map makes every event still queued by the closed connections find no entry,
        // so it is dropped.
        connections.clear();
    }

    public void addListener(OnBluetoothStateChanges listener) {
        // A listener added twice is still called once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Asks the user to switch Bluetooth on. The answer comes back through handleActivityResult.
     */
    public void enableBluetooth(Activity activity) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                    REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /**
     * Takes the answer to enableBluetooth and reports it as onEnabled. Any other request code is
     * left to the caller (false).
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_ENABLE_BLUETOOTH) {
            return false;
        }
        for (OnBluetoothStateChanges listener : listeners()) {
            listener.onEnabled(resultCode == Activity.RESULT_OK);
        }
        return true;
    }

    /**
     * Scans SCAN_PERIOD_MS for devices that advertise the service, reporting each once with its
     * version, then reports onScanningStopped. A scan that can't start or fails reports
     * onErrorScanning.
     */
    public void startScan() {
        // Restarting cancels the running scan and its timeout first, so only one timeout is ever
        // pending.
        stopScan();
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            for (OnBluetoothStateChanges listener : listeners()) {
                listener.onErrorScanning();
            }
            return;
        }
        scanner = leScanner;
        // Cleared for each scan, so a device is reported again by every new scan.
        foundAddresses.clear();
        List<ScanFilter> filters = Collections.singletonList(
                new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SolvaRaProtocol.SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        // Posted before startScan, so an onScanFailed that arrives at once still finds a timeout
        // for stopScan to remove.
        mainHandler.postDelayed(scanTimeoutRunnable, SCAN_PERIOD_MS);
        scanner.startScan(filters, settings, scanCallback);
    }

    private void stopScan() {
        if (scanner != null) {
            mainHandler.removeCallbacks(scanTimeoutRunnable);
            // Skipped while Bluetooth is off, because the platform scanner rejects the call then.
            // The scanner is cleared either way.
            if (adapter.isEnabled()) {
                scanner.stopScan(scanCallback);
            }
            scanner = null;
        }
    }

    private void onDeviceAdvertised(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        // A result posted before stopScan can run after it; a null scanner drops it.
        if (scanner == null || record == null) {
            return;
        }
        DeviceVersion version = SolvaRaProtocol.advertisedVersion(
                record.getManufacturerSpecificData(SolvaRaProtocol.MANUFACTURER_ID));
        // Without readable manufacturer data the device is not reported. add returns false for an
        // address already seen, which keeps it to one report per scan.
        if (version != null && foundAddresses.add(result.getDevice().getAddress())) {
            for (OnBluetoothStateChanges listener : listeners()) {
                listener.onFoundDevice(result.getDevice(), version);
            }
        }
    }

    /**
     * Connects to the device, subscribes to its notifications and reports onConnectionChange, then
     * checks its firmware. Its notifications are reported once the check is over. A connection
     * already open to the address is replaced. The version is not needed here: Communication
     * writes each drive command in the format of the device's version.
     */
    public void connectDevice(Context context, String address, String deviceVersion) {
        // The old connection is taken out of the map before it is closed, so its queued events,
        // including its disconnect, are dropped and not reported.
        Connection old = connections.remove(address);
        if (old != null) {
            old.close();
        }
        // An address that isn't a valid Bluetooth address throws here, after any old connection
        // has already been closed.
        Connection connection = new Connection(adapter.getRemoteDevice(address));
        connections.put(address, connection);
        // The connection is in the map before connectGatt, so its posted callbacks count as
        // current. They run on the main thread after gatt has been assigned.
        connection.gatt = connection.device.connectGatt(context, false, connection);
    }

    /**
     * Drops the connection to the address and reports it as gone if it was connected. "" and
     * addresses without a connection are ignored.
     */
    public void disconnectDevice(String address) {
        // The connection is removed before it is closed, so the disconnect that closing causes is
        // not handled a second time.
        Connection connection = connections.remove(address);
        if (connection != null) {
            connection.close();
            // The disconnect is only reported for a device whose connect was reported, which
            // happens at SUBSCRIBED.
            if (connection.connected) {
                for (OnBluetoothStateChanges listener : listeners()) {
                    listener.onConnectionChange(connection.device, false);
                }
            }
        }
    }

    /** Whether drive commands can go to the address: connected, and its firmware check is over. */
    boolean isReady(String address) {
        Connection connection = connections.get(address);
        return connection != null && connection.ready;
    }

    /** Writes a drive command, unless the device is still busy with the last one. */
    void send(String address, byte[] command) {
        Connection connection = connections.get(address);
        // A command that arrives while the last one is unconfirmed is dropped, not queued. Drive
        // commands therefore never pile up, and the next tick sends the current values.
        if (connection != null && connection.ready && !connection.writing) {
            connection.write(command);
        }
    }

    private List<OnBluetoothStateChanges> listeners() {
        // The loop runs over a copy, so a listener may add listeners or close the manager from
        // inside a callback.
        return new ArrayList<>(listeners);
    }

    /**
     * One device's link. GATT callbacks arrive on a binder thread; each is handed to the main
     * thread as an event and dropped there if the connection has been replaced or closed since.
     */
    private class Connection extends BluetoothGattCallback {
        private static final int STATE_CHANGED = 0;
        private static final int SERVICES_DISCOVERED = 1;
        private static final int SUBSCRIBED = 2;
        private static final int WRITTEN = 3;
        private static final int NOTIFIED = 4;
        private static final int LATEST_FIRMWARE_LOADED = 5;
        private static final int IMAGE_LOADED = 6;

        private final BluetoothDevice device;
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic command;
        private final LinkedList<byte[]> writes = new LinkedList<>();
        /**
         * True from a write the stack accepted until its onCharacteristicWrite.
         */
        private boolean writing;
        /** Subscribed to the device's notifications and reported as connected. */
        private boolean connected;
        /** The firmware check is over: notifications are reported and drive commands sent. */
        private boolean ready;
        /**
         * Both versions are compared as ints. latestFirmware is major * 256 + minor, as
         * parseFirmwareVersion returns it.
         */
        private int deviceFirmware;
        private int latestFirmware;
        /** The image being written to the device, null when no update runs. */
        private byte[] image;
        /**
         * The image blocks plus the end command and the version request. A 40-byte image gives 3
         * blocks + 2 = 5.
         */
        private int updateWrites;
        private int updateWritesDone;

        Connection(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A failed status counts as a disconnect, whatever newState says.
            int state = status == BluetoothGatt.GATT_SUCCESS ? newState : BluetoothProfile.STATE_DISCONNECTED;
            onMain(STATE_CHANGED, state, null);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            onMain(SERVICES_DISCOVERED, status, null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            onMain(SUBSCRIBED, status, null);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onMain(WRITTEN, status, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onMain(NOTIFIED, 0, value);
        }

        // Before Android 13 only this one is called.
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onMain(NOTIFIED, 0, characteristic.getValue());
        }

        private void onMain(final int event, final int value, final byte[] data) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // This also drops firmware downloads that finish after the connection was
                    // closed or replaced.
                    if (connections.get(device.getAddress()) == Connection.this) {
                        handle(event, value, data);
                    }
                }
            });
        }

        private void handle(int event, int value, byte[] data) {
            switch (event) {
                case STATE_CHANGED:
                    if (value == BluetoothProfile.STATE_CONNECTED) {
                        gatt.discoverServices();
                    } else if (value == BluetoothProfile.STATE_DISCONNECTED) {
                        // Intermediate states, such as connecting or disconnecting, are ignored.
                        disconnectDevice(device.getAddress());
                    }
                    break;
                case SERVICES_DISCOVERED:
                    // subscribe disconnects when the service is missing, whatever the discovery
                    // status.
                    subscribe();
                    break;
                case SUBSCRIBED:
                    // A device counts as connected only once notifications are on, so the answer
                    // to the version request below can reach the app.
                    connected = true;
                    for (OnBluetoothStateChanges listener : listeners()) {
                        listener.onConnectionChange(device, true);
                    }
                    // Without LOAD_FROM_URL there is no firmware check, and drive commands may go
                    // out at once.
                    if (BuildConfig.LOAD_FROM_URL) {
                        write(new byte[] {SolvaRaProtocol.GET_FIRMWARE_VERSION});
                    } else {
                        ready = true;
                    }
                    break;
                case WRITTEN:
                    // Cleared whatever the status, so a failed write doesn't hold up the queue.
                    writing = false;
                    // With 5 update writes, the progress steps are 0.198, 0.396, 0.594, 0.792 and
                    // 0.99.
                    if (image != null && updateWritesDone < updateWrites) {
                        updateWritesDone++;
                        // 1.0 is left for the device confirming the new version.
                        reportProgress(0.99 * updateWritesDone / updateWrites);
                    }
                    writeNext();
                    break;
                case NOTIFIED:
                    onResponse(SolvaRaResponse.parse(data));
                    break;
                case LATEST_FIRMWARE_LOADED:
                    onLatestFirmware(data);
                    break;
                case IMAGE_LOADED:
                    onImage(data);
                    break;
            }
        }

        private void subscribe() {
            BluetoothGattService service = gatt.getService(SolvaRaProtocol.SERVICE);
            if (service == null) {
                disconnectDevice(device.getAddress());
                return;
            }
            command = service.getCharacteristic(SolvaRaProtocol.COMMAND);
            BluetoothGattCharacteristic status = service.getCharacteristic(SolvaRaProtocol.STATUS);
            // This only turns on delivery inside the app. The descriptor write below tells the
            // device to notify, and its onDescriptorWrite is the SUBSCRIBED event.
            gatt.setCharacteristicNotification(status, true);
            BluetoothGattDescriptor config = status.getDescriptor(SolvaRaProtocol.CLIENT_CONFIG);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        /**
         * The first version answer starts the check. An answer that comes while an image is set
         * confirms the update. Once ready, version answers are not passed on.
         */
        private void onResponse(SolvaRaResponse response) {
            if (ready) {
                if (!response.isFirmwareVersion()) {
                    for (OnBluetoothStateChanges listener : listeners()) {
                        listener.onDeviceResponseReceived(device, response);
                    }
                }
            } else if (response.isFirmwareVersion() && image == null) {
                deviceFirmware = response.getFirmwareVersion();
                download(BuildConfig.VERSION_FILE_ENDING, LATEST_FIRMWARE_LOADED);
            } else if (response.isFirmwareVersion()) {
                // The answer to the version request that follows the image.
                image = null;
                ready = true;
                // A device that reports a version below the latest is still made ready, but 1.0
                // progress is never reported.
                if (response.getFirmwareVersion() >= latestFirmware) {
                    reportProgress(1.0);
                }
            }
        }

        /** An unreadable version file, or a device that is up to date, starts as before. */
        private void onLatestFirmware(byte[] data) {
            // -1 stands for a file that can't be read. The check below then treats any device
            // version from zero up as current.
            int latest = -1;
            if (data != null) {
                try {
                    latest = SolvaRaProtocol.parseFirmwareVersion(new String(data, StandardCharsets.US_ASCII));
                } catch (RuntimeException e) {
                    Log.w(TAG, "Unreadable firmware version file", e);
                }
            }
            // An update is started only for a strictly newer version.
            if (latest <= deviceFirmware) {
                ready = true;
                return;
            }
            // Kept so the answer that follows the image can be checked against it.
            latestFirmware = latest;
            for (OnBluetoothStateChanges listener : listeners()) {
                listener.onFirmwareUpdateNeeded(device);
            }
            download(BuildConfig.FILE_ENDING, IMAGE_LOADED);
        }

        /**
         * Queues the image block by block, then the end of the image and a version request, whose
         * answer confirms the update. An image that can't be loaded leaves the device as it is.
         */
        private void onImage(byte[] data) {
            byte[] parsed = null;
            if (data != null) {
                try {
                    parsed = IntelHex.parse(new String(data, StandardCharsets.US_ASCII));
                } catch (IOException | RuntimeException e) {
                    Log.w(TAG, "Unreadable firmware image", e);
                }
            }
            if (parsed == null) {
                ready = true;
                return;
            }
            image = parsed;
            // 0 is reported before the first block is queued.
            reportProgress(0);
            updateWrites = 0;
            updateWritesDone = 0;
            // A 40-byte image gives blocks at offsets 0, 16 and 32. The last block holds 8 bytes.
            for (int offset = 0; offset < image.length; offset += SolvaRaProtocol.FIRMWARE_BLOCK_SIZE) {
                write(SolvaRaProtocol.firmwareBlock(image, offset));
                updateWrites++;
            }
            // The queue sends writes in order, so both of these go out only after every block has
            // been confirmed.
            write(SolvaRaProtocol.firmwareDone(image.length));
            write(new byte[] {SolvaRaProtocol.GET_FIRMWARE_VERSION});
            updateWrites += 2;
        }

        private void reportProgress(double progress) {
            for (OnBluetoothStateChanges listener : listeners()) {
                listener.onFirmwareUpdateProgress(device, progress);
            }
        }

        /**
         * Loads the firmware file with this ending off the main thread, then hands it back as the
         * event, with null data when it can't be read.
         */
        private void download(String fileEnding, final int event) {
            // The property is read on each download, so it can point a running app at another
            // server. The base URL has to end with its own separator.
            final String url = System.getProperty(FIRMWARE_URL_PROPERTY, BuildConfig.FIRMWARE_URL)
                    + BuildConfig.FILENAME + "." + fileEnding;
            // Network access is not allowed on the main thread. The result comes back through
            // onMain like a GATT event.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] data = null;
                    try {
                        data = read(url);
                    } catch (IOException e) {
                        Log.w(TAG, "Couldn't load " + url, e);
                    }
                    onMain(event, 0, data);
                }
            }).start();
        }

        /** GATT allows one write at a time: the next one starts when the last is confirmed. */
        private void write(byte[] data) {
            writes.add(data);
            writeNext();
        }

        private void writeNext() {
            // A write the stack refuses (false) is dropped, and the next one is tried at once.
            // writing becomes true only for an accepted write.
            while (!writing && !writes.isEmpty()) {
                command.setValue(writes.poll());
                writing = gatt.writeCharacteristic(command);
            }
        }

        void close() {
            // Queued writes are dropped. Events from this link are ignored, since every caller has
            // removed it from connections.
            writes.clear();
            gatt.disconnect();
            gatt.close();
        }
    }

    private static byte[] read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting and each read may each take up to 10 s before an IOException, which download
        // reports as null data.
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        try {
            // Anything but 200 is an IOException, so an error page is never taken for a firmware
            // file.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
