package com.solvara.android.versions;

/**
 * The device generations. Only VERSION_2 devices have ludicrous speed. The value is what the
 * device list shows and what a program stores as a device's version.
 */
public enum DeviceVersion {
    /**
     * These values are stored with programs, so changing one stops stored programs from matching.
     */
    VERSION_1("1"),
    VERSION_2("2");

    private final String value;

    DeviceVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for "" (no device chosen) or an unknown value
     */
    public static DeviceVersion getDeviceVersion(String value) {
        for (DeviceVersion version : values()) {
            // The match is exact and case-sensitive. Null also throws, because equals(null) is
            // false.
            if (version.value.equals(value)) {
                return version;
            }
        }
        throw new IllegalArgumentException("Unknown device version: " + value);
    }
}
