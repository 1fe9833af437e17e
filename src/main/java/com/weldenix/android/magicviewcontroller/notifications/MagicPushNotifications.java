/*
 * A single shared instance holds the notification definitions read from the UI settings, the list
 * of push channel subscriptions and the key name used for alert types, and it turns opened push
 * payloads into callbacks. getInstance(Context) creates the instance on its first call and stores
 * the application context the first time a non-null context is passed. The static accessors and
 * getInstance() pass null, so the context used by setNotifications, process and the channel
 * setters stays null until getInstance(Context) has been called with a real context. process
 * routes a payload by Type, and the channel setters replace the list and report it through a
 * callback.
 */
package com.weldenix.android.magicviewcontroller.notifications;

import android.content.Context;
import android.util.SparseArray;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.elements.MagicCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the notifications for MagicViewController
 */
public class MagicPushNotifications {

    /**
     * Created lazily inside the synchronized getInstance(Context), so concurrent first calls still
     * produce one instance.
     */
    private static MagicPushNotifications instance = null;

    /**
     * Set at most once and never replaced; later calls with another context keep the first one.
     */
    private Context context;
    private String alertTypeKey;
    private final List<String> channelSubscriptions;
    /**
     * Keyed by each entry's notificationID rather than by its JSON key, so two entries with the
     * same ID keep only the later one.
     */
    private final SparseArray<Notification> notifications;

    private MagicPushNotifications() {
        alertTypeKey = "alertTypeID";
        channelSubscriptions = new ArrayList<>();
        notifications = new SparseArray<>();
    }

    public static synchronized MagicPushNotifications getInstance() {
        return getInstance(null);
    }

    public static synchronized MagicPushNotifications getInstance(Context context) {
        // Create instance if needed
        if (instance == null) {
            instance = new MagicPushNotifications();
        }

        // Set the context if we are able to
        if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext();
        }

        return instance;
    }

    /**
     * Throwing here keeps the shared instance from being copied through clone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    /**
     * Both static accessors work on the shared instance and create it if it does not exist yet.
     */
    public static String getAlertTypeKey() {
        return getInstance().alertTypeKey;
    }

    public static void setAlertTypeKey(String alertTypeKey) {
        getInstance().alertTypeKey = alertTypeKey;
    }

    public void setNotifications() {
        loadNotifications(MagicApplicationSettings.getInstance(context).getUI().getNotifications());
    }

    private void loadNotifications(JSONObject json) {
        // The size check makes the load happen only once, but an empty notifications object leaves
        // the map empty, so the next call reads the JSON again.
        if (notifications.size() == 0) {
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                JSONObject jsonObj = json.optJSONObject(key);
                // Entries without an ID are stored under -1, so if two of them exist, the second
                // replaces the first.
                int id = jsonObj.optInt(Notification.NOTIFICATION_ID, -1);
                Notification n = new Notification(key, jsonObj);
                notifications.put(id, n);
            }
        }
    }

    public SparseArray<Notification> getNotifications() {
        return notifications;
    }

    public enum Type {
        INSIDE,
        OUTSIDE;
    }

    /**
     * Returns whether the payload was handled: OUTSIDE always reports true, while INSIDE reports
     * true only when a current activity exists.
     */
    public boolean process(Type type, JSONObject data) {
        boolean didProcess = false;
        switch (type) {
            case INSIDE:
                didProcess = handleInside(data);
                break;
            case OUTSIDE:
                didProcess = handleOutside(data);
                break;
        }
        return didProcess;
    }

    /**
     * The activity is used only as a presence check; the callback itself receives the stored
     * context.
     */
    private boolean handleInside(JSONObject data) {
        MagicActivity activity = getActivity();
        if (activity != null) {
            MagicActivity.triggerCallback(context, MagicCallback.CallbackType.PUSH_OPENED_INSIDE, data);
        } else {
            return false;
        }
        return true;
    }

    private boolean handleOutside(JSONObject data) {
        MagicActivity.triggerCallback(context, MagicCallback.CallbackType.PUSH_OPENED_OUTSIDE, data);
        return true;
    }

    private MagicActivity getActivity() {
        return MagicApplicationSettings.getInstance(context).getCurrentActivity();
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it alter the subscriptions
     * without triggering the update callback.
     */
    public List<String> getChannelSubscriptions() {
        return channelSubscriptions;
    }

    /**
     * Appends without checking for duplicates and, unlike setChannelSubscriptions, triggers no
     * callback.
     */
    public void addChannelSubscription(String channel) {
        channelSubscriptions.add(channel);
    }

    public void setChannelSubscription(String channel) {
        setChannelSubscriptions(Collections.singletonList(channel));
    }

    /**
     * Clears and refills the same list object, so the callback receives the live list rather than
     * a snapshot.
     */
    public void setChannelSubscriptions(List<String> channels) {
        channelSubscriptions.clear();
        channelSubscriptions.addAll(channels);
        MagicActivity.triggerCallback(context, MagicCallback.CallbackType.PUSH_CHANNELS_UPDATED, channelSubscriptions);
    }
}
