package com.solvara.android.bluetooth;

import com.solvara.android.versions.DeviceVersion;

import java.util.UUID;

/**
 * How the app and a device talk over Bluetooth LE.
 *
 * A device advertises SERVICE and manufacturer data under MANUFACTURER_ID whose first byte is its
 * DeviceVersion value (1 or 2). SERVICE has a COMMAND characteristic the app writes and a STATUS
 * characteristic the device notifies on once the app has enabled notifications (CLIENT_CONFIG).
 *
 * Commands, written to COMMAND:
 * - drive: header (DRIVE_V1 or DRIVE_V2 by the device's version), the four channel values as
 *   signed bytes (-127..127 for -1..1), the speed as a signed byte (-1 slow, 0 normal, 1 fast,
 *   2 ludicrous, which only a VERSION_2 device takes).
 * - GET_FIRMWARE_VERSION: the device answers with a FIRMWARE_VERSION notification.
 * - FIRMWARE_BLOCK, 3-byte image offset (big-endian), up to FIRMWARE_BLOCK_SIZE image bytes.
 * - FIRMWARE_DONE, 3-byte image length: the device installs the image it was sent.
 *
 * Notifications, on STATUS:
 * - STATUS, then the four output levels (signed bytes) and the speed the device runs.
 * - FIRMWARE_VERSION, major, minor.
 */
public final class SolvaRaProtocol {
    public static final UUID SERVICE = UUID.fromString("5e1f0001-7a3c-4d2b-9c1e-2b8d6f4a0c10");
    public static final UUID COMMAND = UUID.fromString("5e1f0002-7a3c-4d2b-9c1e-2b8d6f4a0c10");
    public static final UUID STATUS = UUID.fromString("5e1f0003-7a3c-4d2b-9c1e-2b8d6f4a0c10");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The company id reserved for tests and internal use. */
    public static final int MANUFACTURER_ID = 0xFFFF;

    public static final byte DRIVE_V1 = 0x10;
    public static final byte DRIVE_V2 = 0x20;
    public static final byte GET_FIRMWARE_VERSION = 0x30;
    public static final byte FIRMWARE_BLOCK = 0x31;
    public static final byte FIRMWARE_DONE = 0x32;
    /**
     * A block command is then at most 20 bytes, which is what one write carries at the default ATT
     * MTU of 23.
     */
    public static final int FIRMWARE_BLOCK_SIZE = 16;

    public static final byte STATUS_REPORT = 0x01;
    public static final byte FIRMWARE_VERSION = 0x02;

    private SolvaRaProtocol() {
    }

    /**
     * The device version from the manufacturer data of an advertisement, or null when the data is
     * missing or names no known version.
     */
    static DeviceVersion advertisedVersion(byte[] manufacturerData) {
        if (manufacturerData == null || manufacturerData.length == 0) {
            return null;
        }
        try {
            // The byte is read as signed and turned into decimal text, so 2 becomes "2". A value
            // that getDeviceVersion rejects with IllegalArgumentException counts as no version.
            return DeviceVersion.getDeviceVersion(String.valueOf(manufacturerData[0]));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static byte[] driveCommand(DeviceVersion version, double[] channels, int speed) {
        byte[] command = new byte[6];
        command[0] = version == DeviceVersion.VERSION_2 ? DRIVE_V2 : DRIVE_V1;
        for (int i = 0; i < 4; i++) {
            // The value is clamped, then scaled: 0.5 gives 64 (63.5 rounded), -1 gives -127 and
            // 1.3 gives 127.
            command[i + 1] = (byte) Math.round(Math.max(-1, Math.min(1, channels[i])) * 127);
        }
        // Ludicrous speed (2) is for VERSION_2 devices only.
        command[5] = (byte) (version == DeviceVersion.VERSION_2 ? speed : Math.min(speed, 1));
        return command;
    }

    static byte[] firmwareBlock(byte[] image, int offset) {
        // The last block may be shorter: at offset 32 of a 40-byte image it holds 8 bytes.
        int length = Math.min(FIRMWARE_BLOCK_SIZE, image.length - offset);
        byte[] command = new byte[4 + length];
        command[0] = FIRMWARE_BLOCK;
        putOffset(command, offset);
        System.arraycopy(image, offset, command, 4, length);
        return command;
    }

    static byte[] firmwareDone(int length) {
        byte[] command = new byte[4];
        command[0] = FIRMWARE_DONE;
        // The length takes the same 3 bytes as an offset: 40 is sent as 00 00 28.
        putOffset(command, length);
        return command;
    }

    /** A firmware version such as "1.4" (text of the version file) as major * 256 + minor. */
    public static int parseFirmwareVersion(String text) {
        // "1.4" gives 0x0104 = 260. Text without a minor part throws
        // ArrayIndexOutOfBoundsException, which onLatestFirmware catches.
        String[] parts = text.trim().split("\\.");
        return Integer.parseInt(parts[0]) << 8 | Integer.parseInt(parts[1]);
    }

    private static void putOffset(byte[] command, int value) {
        // Big-endian, lowest 24 bits only: 0x012345 is sent as 01 23 45.
        command[1] = (byte) (value >> 16);
        command[2] = (byte) (value >> 8);
        command[3] = (byte) value;
    }
}
