package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flurry analytics agent (the served Flurry versions lack these calls). It keeps
 * what it is given and sends nothing anywhere.
 */
public final class FlurryAgent {
    private static boolean logEnabled;
    private static boolean logEvents;
    private static String versionName;
    private static String apiKey;
    private static final List<String> events = new ArrayList<>();

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setLogEvents(boolean enabled) {
        logEvents = enabled;
    }

    public static void setVersionName(String version) {
        versionName = version;
    }

    /**
     * Keeps only the key; FlurryAgent starts a session.
     */
    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void logEvent(String eventId, boolean timed) {
        if (logEvents) {
            events.add(eventId);
        }
    }
}
