/*
 * Turns Intel HEX text into one contiguous firmware image. parse checks each non-blank line with
 * decode and stops at the first end-of-file record. It keeps each data record's bytes with an
 * absolute address: the record's 16-bit offset plus the base set by the latest extended address
 * record. image then spans the lowest to the highest written address and copies the chunks in file
 * order, so where chunks overlap the later one wins.
 */
package com.solvara.android.bluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a firmware file in Intel HEX into the image it describes: the bytes from the lowest to the
 * highest address its data records write, with 0xFF in any gap.
 */
final class IntelHex {
    private static final int DATA = 0;
    private static final int END_OF_FILE = 1;
    private static final int EXTENDED_SEGMENT_ADDRESS = 2;
    private static final int EXTENDED_LINEAR_ADDRESS = 4;

    private IntelHex() {
    }

    static byte[] parse(String text) throws IOException {
        List<Integer> addresses = new ArrayList<>();
        List<byte[]> chunks = new ArrayList<>();
        int base = 0;
        // Splitting on \n and trimming drops a trailing \r, so files with CRLF line endings read
        // the same.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            byte[] record = decode(line);
            int length = record[0] & 0xFF;
            // Record bytes 1 and 2 are the big-endian offset from the current base.
            int address = base + ((record[1] & 0xFF) << 8 | (record[2] & 0xFF));
            switch (record[3]) {
                case DATA:
                    addresses.add(address);
                    chunks.add(Arrays.copyOfRange(record, 4, 4 + length));
                    break;
                case END_OF_FILE:
                    return image(addresses, chunks);
                case EXTENDED_SEGMENT_ADDRESS:
                    // A segment base is the value times 16, so 0x1000 gives 0x10000.
                    base = ((record[4] & 0xFF) << 8 | (record[5] & 0xFF)) << 4;
                    break;
                case EXTENDED_LINEAR_ADDRESS:
                    // A linear base gives the upper 16 address bits, so 0x0800 gives 0x08000000.
                    base = ((record[4] & 0xFF) << 8 | (record[5] & 0xFF)) << 16;
                    break;
                default:
                    // Start address records say where to run the image, not what it holds.
                    break;
            }
        }
        // Text without an end-of-file record is refused even if it held data records.
        throw new IOException("No end-of-file record");
    }

    /** One ":LLAAAATT<data>CC" line as bytes, its length and checksum checked. */
    private static byte[] decode(String line) throws IOException {
        // A valid line is a colon plus whole hex pairs, so its length is odd. Eleven characters is
        // a record with no data.
        if (line.charAt(0) != ':' || line.length() % 2 == 0 || line.length() < 11) {
            throw new IOException("Not an Intel HEX record: " + line);
        }
        byte[] record = new byte[(line.length() - 1) / 2];
        int sum = 0;
        for (int i = 0; i < record.length; i++) {
            record[i] = (byte) Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
            sum += record[i];
        }
        // The length byte plus 5 (length, two address bytes, type, checksum) must equal the
        // decoded count. All bytes, checksum included, must sum to 0 modulo 256.
        if ((record[0] & 0xFF) + 5 != record.length || (sum & 0xFF) != 0) {
            throw new IOException("Bad Intel HEX record: " + line);
        }
        return record;
    }

    private static byte[] image(List<Integer> addresses, List<byte[]> chunks) throws IOException {
        if (chunks.isEmpty()) {
            throw new IOException("No data records");
        }
        int start = Integer.MAX_VALUE;
        int end = 0;
        for (int i = 0; i < chunks.size(); i++) {
            start = Math.min(start, addresses.get(i));
            end = Math.max(end, addresses.get(i) + chunks.get(i).length);
        }
        // For example, 16 bytes at 0x100 and 16 bytes at 0x120 give a 48-byte image whose bytes 16
        // to 31 stay 0xFF.
        byte[] image = new byte[end - start];
        Arrays.fill(image, (byte) 0xFF);
        for (int i = 0; i < chunks.size(); i++) {
            System.arraycopy(chunks.get(i), 0, image, addresses.get(i) - start, chunks.get(i).length);
        }
        return image;
    }
}
