/*
 * Checks that DeviceVersion.getDeviceVersion maps every constant's getValue string back to that
 * same constant, and that an empty string throws IllegalArgumentException.
 */
package com.solvara.android.versions;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DeviceVersionTest {

    @Test
    public void valueShownInTheDeviceListParsesBack() {
        for (DeviceVersion version : DeviceVersion.values()) {
            // assertSame requires the lookup to return the constant itself, not an equal value.
            assertSame(version, DeviceVersion.getDeviceVersion(version.getValue()));
        }
    }

    /**
     * Program.isLudicrousSpeedEnabled catches only this exception, for every unassigned device.
     */
    @Test(expected = IllegalArgumentException.class)
    public void noDeviceChosenThrowsIllegalArgument() {
        DeviceVersion.getDeviceVersion("");
    }
}
