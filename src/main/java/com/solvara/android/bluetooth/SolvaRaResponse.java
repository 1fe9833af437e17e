package com.solvara.android.bluetooth;

/**
 * One notification from a device (see SolvaRaProtocol): a status report, or the device's firmware
 * version as major * 256 + minor.
 */
public class SolvaRaResponse {
    private final byte type;
    private final int firmwareVersion;

    private SolvaRaResponse(byte type, int firmwareVersion) {
        this.type = type;
        this.firmwareVersion = firmwareVersion;
    }

    static SolvaRaResponse parse(byte[] data) {
        if (data.length >= 3 && data[0] == SolvaRaProtocol.FIRMWARE_VERSION) {
            // Masking keeps bytes of 128 and up from going negative; bytes 0x01, 0x02 give 258,
            // which is version 1.2.
            return new SolvaRaResponse(data[0], (data[1] & 0xFF) << 8 | (data[2] & 0xFF));
        }
        // Empty data gives type 0. Any other data, including a version notification shorter than
        // three bytes, reports version 0.
        return new SolvaRaResponse(data.length > 0 ? data[0] : 0, 0);
    }

    boolean isFirmwareVersion() {
        return type == SolvaRaProtocol.FIRMWARE_VERSION;
    }

    int getFirmwareVersion() {
        return firmwareVersion;
    }
}
