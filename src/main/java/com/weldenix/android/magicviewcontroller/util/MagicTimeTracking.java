/*
 * Records per-key timing marks in a process-wide singleton. Each key gets a 30-row by 100-slot
 * grid of longs and a matching grid of tag strings. addTimeStamp writes the next slot of the key's
 * current row, and a call with reset closes that row and moves on to the next one. timestampCounts
 * tracks the current row for each key and spotCounts tracks the current slot. Calls past either
 * limit are logged and dropped.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class MagicTimeTracking {

    // region Constants
    private final static String TAG = "TIME_TRACKING";
    /**
     * Rows per key; once timestampCounts for a key reaches this, addTimeStamp only logs and
     * returns.
     */
    public static final int MAX_TIMESTAMPS = 30;
    /**
     * Slots per row; once a row has used all of them, further calls for that key return before
     * writing, including calls with reset, so the row never advances.
     */
    public static final int MAX_MEASUREMENT_SPOTS = 100;
    public static final int INITIAL_MEASUREMENT_TAGS = 10;
    // endregion Constants

    private static MagicTimeTracking instance;

    /**
     * All four maps are keyed by the same key string and filled lazily by the getters below. They
     * are not synchronized, so only getInstance is guarded. spotCounts holds the number of slots
     * used in the key's current row.
     */
    private final Map<String, long[][]> measurements = new HashMap<>(INITIAL_MEASUREMENT_TAGS);
    private final Map<String, Integer> timestampCounts = new HashMap<>(INITIAL_MEASUREMENT_TAGS);
    private final Map<String, String[][]> measurementTags = new HashMap<>(INITIAL_MEASUREMENT_TAGS);
    private final Map<String, Integer> spotCounts = new HashMap<>(INITIAL_MEASUREMENT_TAGS);

    public static void initInstance() {
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized MagicTimeTracking getInstance() {
        if (instance == null) {
            instance = new MagicTimeTracking();
        }
        return instance;
    }

    private MagicTimeTracking() {
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Throwing here keeps the singleton from being copied through clone.
        throw new CloneNotSupportedException();
    }

    public void addTimeStamp(String key, String tag) {
        addTimeStamp(key, false, tag);
    }

    public void addTimeStamp(String key, boolean reset) {
        addTimeStamp(key, reset, "");
    }

    public void addTimeStamp(String key) {
        addTimeStamp(key, false, "");
    }

    /**
     * Slot 0 of a row holds an absolute time and later slots hold the time elapsed since it. The
     * write subtracts measurement[count][0], which is still 0 for a row's first stamp. Example:
     * stamps at 1000 and 1250 ms store 1000 in slot 0 and 250 in slot 1.
     */
    public void addTimeStamp(String key, boolean reset, String tag) {
        if (MagicUtils.isStringNullOrEmpty(key)) {
            return;
        }

        int count = getTimestampCount(key);
        if (count >= MAX_TIMESTAMPS) {
            Log.i(TAG, "Maximum timestamps logged.");
            return;
        }
        long[][] measurement = getTimestamps(key);

        final int index = spotCounts.containsKey(key) ? spotCounts.get(key) : 0;

        if (index >= MAX_MEASUREMENT_SPOTS) {
            Log.i(TAG, "Maximum spots for tag " + key + " logged.");
            return;
        }

        measurement[count][index] = System.currentTimeMillis() - measurement[count][0];
        getMeasurementTags(key)[count][index] = tag;
        // A reset sends the next stamp to slot 0 of the following row.
        spotCounts.put(key, reset ? 0 : index + 1);

        if (reset) {
            // Zeroes this row's base after the reset stamp has been written, then advances the row
            // counter.
            measurement[count][0] = 0;
            incrementTimestampCount(key);
        }
    }

    /**
     * Allocates the full 30x100 grid the first time a key is used.
     */
    private long[][] getTimestamps(String key) {
        long[][] measurement = measurements.get(key);
        if (measurement == null) {
            measurement = new long[MAX_TIMESTAMPS][MAX_MEASUREMENT_SPOTS];
            measurements.put(key, measurement);
        }
        return measurement;
    }

    private String[][] getMeasurementTags(String key) {
        String[][] tags = measurementTags.get(key);
        if (tags == null) {
            tags = new String[MAX_TIMESTAMPS][MAX_MEASUREMENT_SPOTS];
            measurementTags.put(key, tags);
        }
        return tags;
    }

    /**
     * Also stores 0 for an unseen key, so the entry exists before incrementTimestampCount reads
     * it.
     */
    private int getTimestampCount(String key) {
        Integer count = timestampCounts.get(key);
        if (count == null) {
            count = 0;
            timestampCounts.put(key, count);
        }
        return count;
    }

    private void incrementTimestampCount(String key) {
        int count = getTimestampCount(key);
        ++count;
        timestampCounts.put(key, count);
    }
}
