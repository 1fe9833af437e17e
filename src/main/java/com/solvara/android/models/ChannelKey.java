/*
 * Map key pairing device ID first and channel ID second, with Pair supplying equality and hashing
 * over both.
 */
package com.solvara.android.models;

import android.util.Pair;

class ChannelKey extends Pair<Integer, Integer> {
    ChannelKey(Integer deviceId, Integer channelId) {
        super(deviceId, channelId);
    }

    public int getDeviceId() {
        return first;
    }

    public int getChannelId() {
        return second;
    }
}
