/*
 * Plays each motor controller inside Robolectric. install registers a scan result and a GATT
 * connection interceptor. attach builds the command and status characteristics, then after
 * LATENCY_MS, unless silent, reports the connection and starts the repeating status report. Each
 * value written to the command characteristic passes through received, which does one of three
 * things: it sets the outputs and speed, schedules a version answer no earlier than the end of an
 * install, or assembles a firmware image whose first two bytes become the new version. notifyApp
 * delivers values only while connected and not silent, and only once the client config descriptor
 * enables notifications.
 */
package com.solvara.android.simulated;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.solvara.android.bluetooth.SolvaRaProtocol;
import com.solvara.android.versions.DeviceVersion;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the Bluetooth LE motor-controller devices (hardware), played under Robolectric's
 * Bluetooth shadows, which it reaches by reflection because stubs/ compiles without Robolectric.
 * It advertises to the app's scans (name, address, version), accepts the GATT connection, turns
 * the app's drive commands into its four output levels and speed, sends a status notification
 * every STATUS_INTERVAL_MS and takes a firmware update (SolvaRaProtocol). It can be made silent
 * or drop its link. For tests and the start command only.
 */
public class SimulatedDevice {
    private static final long LATENCY_MS = 20;
    private static final long STATUS_INTERVAL_MS = 200;
    /** How long installing an image takes; a version request waits for it. */
    private static final long INSTALL_MS = 500;

    private final String name;
    private final String address;
    private final DeviceVersion version;
    private int firmwareVersion;
    private final double[] outputs = new double[4];
    private int speed = 0;
    private boolean silent = false;
    private byte[] image = new byte[0];
    private long installedAt = 0;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic status;

    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            if (isConnected()) {
                byte[] report = new byte[6];
                report[0] = SolvaRaProtocol.STATUS_REPORT;
                for (int i = 0; i < 4; i++) {
                    report[i + 1] = (byte) Math.round(outputs[i] * 127);
                }
                report[5] = (byte) speed;
                notifyApp(report);
                handler.postDelayed(this, STATUS_INTERVAL_MS);
            }
        }
    };

    /**
     * @param firmwareVersion e.g. "1.3"
     */
    public SimulatedDevice(String name, String address, DeviceVersion version, String firmwareVersion) {
        this.name = name;
        this.address = address;
        this.version = version;
        this.firmwareVersion = SolvaRaProtocol.parseFirmwareVersion(firmwareVersion);
    }

    /**
     * The start command's set: two devices with the served firmware (VERSION_1 and VERSION_2) and
     * one VERSION_2 device with old firmware, the firmware server, and Bluetooth switched on.
     */
    public static List<SimulatedDevice> installDefaults(Context context) throws IOException {
        FirmwareServer.start();
        call(shadow(adapter(context)), "setEnabled", true);
        List<SimulatedDevice> devices = new ArrayList<>();
        devices.add(new SimulatedDevice("SolvaRa", "00:16:A4:5E:00:01", DeviceVersion.VERSION_1, "1.4").install(context));
        devices.add(new SimulatedDevice("SolvaRa", "00:16:A4:5E:00:02", DeviceVersion.VERSION_2, "1.4").install(context));
        devices.add(new SimulatedDevice("SolvaRa", "00:16:A4:5E:00:03", DeviceVersion.VERSION_2, "1.3").install(context));
        return devices;
    }

    /** Makes the device advertise to the app's scans and answer its connections. */
    public SimulatedDevice install(Context context) {
        BluetoothAdapter adapter = adapter(context);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Object shadowDevice = shadow(device);
        call(shadowDevice, "setName", name);
        try {
            Class<?> interceptor = Class.forName("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
            call(shadowDevice, "setGattConnectionInterceptor", Proxy.newProxyInstance(interceptor.getClassLoader(),
                    new Class<?>[] {interceptor}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getDeclaringClass() == Object.class) {
                                return method.invoke(this, args);
                            }
                            attach((BluetoothGatt) args[0]);
                            return null;
                        }
                    }));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Robolectric is needed", e);
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -50,
                SystemClock.elapsedRealtimeNanos());
        call(shadow(adapter.getBluetoothLeScanner()), "addScanResult", result);
        return this;
    }

    /** -1 to 1 */
    public double getOutput(int channel) {
        return outputs[channel];
    }

    public int getSpeed() {
        return speed;
    }

    /** major * 256 + minor */
    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isConnected() {
        return gatt != null && (Boolean) call(shadow(gatt), "isConnected");
    }

    /** A silent device accepts no connection and sends nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void dropLink() {
        if (isConnected()) {
            call(shadow(gatt), "notifyDisconnection", address);
        }
    }

    /** Flags, the service, the version as manufacturer data, the name. */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        out.write(17);
        out.write(0x07);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SolvaRaProtocol.SERVICE.getLeastSignificantBits());
        uuid.putLong(SolvaRaProtocol.SERVICE.getMostSignificantBits());
        out.write(uuid.array(), 0, 16);
        out.write(4);
        out.write(0xFF);
        out.write(SolvaRaProtocol.MANUFACTURER_ID & 0xFF);
        out.write(SolvaRaProtocol.MANUFACTURER_ID >> 8);
        out.write(Integer.parseInt(version.getValue()));
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        out.write(nameBytes.length + 1);
        out.write(0x09);
        out.write(nameBytes, 0, nameBytes.length);
        return out.toByteArray();
    }

    /** A new GATT client: offer the service, and accept the link a moment later unless silent. */
    private void attach(final BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(SolvaRaProtocol.SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(SolvaRaProtocol.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
            // The app sets the value right before it writes the characteristic.
            @Override
            public boolean setValue(byte[] value) {
                received(value);
                return super.setValue(value);
            }
        };
        status = new BluetoothGattCharacteristic(SolvaRaProtocol.STATUS,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        status.addDescriptor(new BluetoothGattDescriptor(SolvaRaProtocol.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(status);
        call(shadow(gatt), "addDiscoverableService", service);
        call(shadow(gatt), "allowCharacteristicNotification", status);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (gatt == newGatt && !silent) {
                    call(shadow(gatt), "notifyConnection", address);
                    handler.removeCallbacks(statusRunnable);
                    handler.postDelayed(statusRunnable, STATUS_INTERVAL_MS);
                }
            }
        }, LATENCY_MS);
    }

    private void received(byte[] command) {
        byte driveHeader = version == DeviceVersion.VERSION_2 ? SolvaRaProtocol.DRIVE_V2 : SolvaRaProtocol.DRIVE_V1;
        if (command[0] == driveHeader) {
            for (int i = 0; i < 4; i++) {
                outputs[i] = command[i + 1] / 127.0;
            }
            speed = command[5];
        } else if (command[0] == SolvaRaProtocol.GET_FIRMWARE_VERSION) {
            final byte[] answer = {SolvaRaProtocol.FIRMWARE_VERSION, (byte) (firmwareVersion >> 8), (byte) firmwareVersion};
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifyApp(answer);
                }
            }, Math.max(LATENCY_MS, installedAt - SystemClock.uptimeMillis()));
        } else if (command[0] == SolvaRaProtocol.FIRMWARE_BLOCK) {
            int offset = offset(command);
            byte[] data = blockData(command);
            image = Arrays.copyOf(image, Math.max(image.length, offset + data.length));
            System.arraycopy(data, 0, image, offset, data.length);
        } else if (command[0] == SolvaRaProtocol.FIRMWARE_DONE) {
            // The image starts with the version it installs.
            if (offset(command) == image.length && image.length >= 2) {
                firmwareVersion = (image[0] & 0xFF) << 8 | (image[1] & 0xFF);
                installedAt = SystemClock.uptimeMillis() + INSTALL_MS;
            }
            image = new byte[0];
        }
    }

    private void notifyApp(byte[] value) {
        BluetoothGattDescriptor config = status.getDescriptor(SolvaRaProtocol.CLIENT_CONFIG);
        if (!silent && isConnected() && Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            status.setValue(value);
            ((BluetoothGattCallback) call(shadow(gatt), "getGattCallback")).onCharacteristicChanged(gatt, status, value);
        }
    }

    /** Reads the 3-byte offset or length that follows a firmware command's header. */
    private static int offset(byte[] command) {
        return (command[1] & 0xFF) << 16 | (command[2] & 0xFF) << 8 | (command[3] & 0xFF);
    }

    /** The image bytes of a FIRMWARE_BLOCK command. */
    private static byte[] blockData(byte[] command) {
        return Arrays.copyOfRange(command, 4, command.length);
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private static Object shadow(Object real) {
        try {
            return Class.forName("org.robolectric.shadow.api.Shadow").getMethod("extract", Object.class).invoke(null, real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Robolectric is needed", e);
        }
    }

    private static Object call(Object target, String method, Object... args) {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No " + method + " on " + target.getClass());
    }
}
