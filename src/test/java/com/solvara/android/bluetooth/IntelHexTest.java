/*
 * Checks that IntelHex.parse turns the data records of an Intel HEX text into one byte image, with
 * 0xFF filling the gaps between records. It also checks that a record with a changed checksum
 * makes parse throw IOException.
 */
package com.solvara.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;

import java.io.IOException;

import org.junit.Test;

public class IntelHexTest {
    private static final String HEX = ":020000040001F9\n:020010000102EB\n:0100140003E8\n:00000001FF\n";

    @Test
    public void dataRecordsMakeTheImageFromTheirLowestAddressWithGapsErased() throws IOException {
        assertArrayEquals(new byte[] {1, 2, (byte) 0xFF, (byte) 0xFF, 3}, IntelHex.parse(HEX));
    }

    @Test(expected = IOException.class)
    public void aBadChecksumIsRefused() throws IOException {
        IntelHex.parse(HEX.replace("E8", "E9"));
    }
}
