/*
 * Pairs a notification's name, which is its key in the notifications JSON, with Events built from
 * that entry's "events" object; MagicPushNotifications reads NOTIFICATION_ID from the same entry
 * to index it.
 */
package com.weldenix.android.magicviewcontroller.notifications;

import com.weldenix.android.magicviewcontroller.actions.Events;

import org.json.JSONObject;

public class Notification {
    public static final String NOTIFICATION_ID = "notificationID";
    private final String name;
    private final Events events;

    public Notification(String name, JSONObject data) {
        this.name = name;
        this.events = new Events(data.optJSONObject("events"));
    }

    public String getName() {
        return name;
    }

    public Events getEvents() {
        return events;
    }

    @Override
    public String toString() {
        return "[Name:" + name + ",Events:" + events + "]";
    }
}
