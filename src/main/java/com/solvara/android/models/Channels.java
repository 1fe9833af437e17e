/*
 * Keeps an axis's channels in a LinkedHashMap keyed by (device ID, channel ID). This allows one
 * channel per pair and keeps insertion order for listing and JSON. Axis forwards every mutation
 * here.
 */
package com.solvara.android.models;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channels {
    private final Map<ChannelKey, Channel> channels;

    public Channels() {
        this.channels = new LinkedHashMap<>();
    }

    private Channels(Map<ChannelKey, Channel> channels) {
        this.channels = channels;
    }

    static Channels fromJson(JSONArray json) {
        Map<ChannelKey, Channel> channels = new LinkedHashMap<>();

        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject jsonChannel = json.optJSONObject(i);
                Channel channel = Channel.fromJson(jsonChannel);
                // If two entries share device and channel, the later one replaces the value but
                // the key keeps its first position.
                channels.put(new ChannelKey(channel.getDeviceID(), channel.getID()), channel);
            }
        }
        return new Channels(channels);
    }

    void addChannel(int deviceID, int channelID) {
        ChannelKey key = new ChannelKey(deviceID, channelID);
        // Adding an existing pair does nothing, so its inverted flag survives.
        if (!channels.containsKey(key)) {
            channels.put(key, new Channel(channelID, false, deviceID));
        }
    }

    void removeChannelsForDevice(int deviceId) {
        // Matching keys are gathered first because removing from the map while iterating its key
        // set would throw ConcurrentModificationException.
        List<ChannelKey> keys = new ArrayList<>();
        for (ChannelKey key : channels.keySet()) {
            if (key.getDeviceId() == deviceId) {
                keys.add(key);
            }
        }
        for (ChannelKey key: keys) {
            channels.remove(key);
        }
    }

    void removeChannel(int deviceID, int channelID) {
        ChannelKey key = new ChannelKey(deviceID, channelID);
        channels.remove(key);
    }

    void clearChannels() {
        this.channels.clear();
    }

    List<Channel> getChannels() {
        // Returns a fresh list in insertion order. Changes to the list don't touch the map, but
        // the Channel objects are shared.
        List<Channel> list = new ArrayList<>();
        for (ChannelKey key : channels.keySet()) {
            list.add(channels.get(key));
        }
        return list;
    }

    void toggleChannel(int deviceID, int channelID) {
        ChannelKey key = new ChannelKey(deviceID, channelID);
        // An unknown pair is ignored rather than added.
        if (channels.containsKey(key)) {
            channels.get(key).toggleInverted();
        }
    }

    JSONArray toJson() {
        JSONArray result = new JSONArray();
        for (ChannelKey key : channels.keySet()) {
            result.put(channels.get(key).toJson());
        }
        return result;
    }
}
