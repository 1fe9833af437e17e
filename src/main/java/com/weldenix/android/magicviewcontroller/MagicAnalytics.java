/*
 * Records analytics events to Flurry and Google Analytics through one lazily created singleton
 * that holds the shared configuration. Callers run setupGoogleAnalytics and/or setupFlurry first.
 * Until then, logEvent only writes the local log line. Every logEvent overload builds a
 * colon-joined event name and passes it to logEvent(String, boolean). That method sends the event
 * to each service that has been configured and then logs it locally.
 */
package com.weldenix.android.magicviewcontroller;

import android.content.Context;
import android.text.TextUtils;

import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MagicAnalytics {

    /**
     * Set only when setupGoogleAnalytics receives a non-empty tracking id. While it is null,
     * logEvent skips Google Analytics entirely.
     */
    private Tracker tracker;
    /**
     * Set by setupGoogleAnalytics even when the tracking id is empty. logEvent reads it only after
     * a tracker exists, to push hits out immediately.
     */
    private Context appContext = null;
    /**
     * Any non-null key turns on Flurry logging in logEvent. setupFlurry stores whatever it
     * receives, so an empty key passes that check even though init was skipped.
     */
    private String flurryApiKey = null;
    /**
     * These defaults hold until a setup method runs. Both setup methods overwrite name and
     * version, so the last call wins.
     */
    private String appName = "MagicViewController";
    private String appVersion = "1.0";


    //  Singleton
    private static MagicAnalytics instance;
    private MagicAnalytics() {}
    /**
     * Creates the instance on first use. The method is synchronized so that two threads racing on
     * the first call cannot each build an instance.
     */
    public static synchronized MagicAnalytics getInstance() {
        if (instance == null) {
            instance = new MagicAnalytics();
        }
        return instance;
    }
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    public static void setupGoogleAnalytics(Context context, String googleTrackingId, String appName, String appVersion) {
        MagicAnalytics magicAnalytics = MagicAnalytics.getInstance();
        magicAnalytics.appContext = context.getApplicationContext();
        magicAnalytics.appName = appName;
        magicAnalytics.appVersion = appVersion;

        if (!TextUtils.isEmpty(googleTrackingId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(magicAnalytics.appContext);
            // Queued hits are sent every 10 seconds. logEvent also forces a dispatch after each
            // event.
            analytics.setLocalDispatchPeriod(10);
            magicAnalytics.tracker = analytics.newTracker(googleTrackingId);
        }
    }

    public static void setupFlurry(Context context, String flurryApiKey, String appName, String appVersion) {
        MagicAnalytics magicAnalytics = MagicAnalytics.getInstance();
        magicAnalytics.flurryApiKey = flurryApiKey;
        magicAnalytics.appName = appName;
        magicAnalytics.appVersion = appVersion;

        if (!TextUtils.isEmpty(flurryApiKey)) {
            // Flurry's own logcat output is turned off and event logging is turned on. The version
            // name is set before init is called.
            FlurryAgent.setLogEnabled(false);
            FlurryAgent.setLogEvents(true);
            FlurryAgent.setVersionName(appVersion);
            FlurryAgent.init(context.getApplicationContext(), flurryApiKey);
        }
    }

    public static String getFlurryApiKey() {
        MagicAnalytics magicAnalytics = MagicAnalytics.getInstance();
        return magicAnalytics.flurryApiKey;
    }

    public static String getAppName() {
        MagicAnalytics magicAnalytics = MagicAnalytics.getInstance();
        return magicAnalytics.appName;
    }

    public static String getAppVersion() {
        MagicAnalytics magicAnalytics = MagicAnalytics.getInstance();
        return magicAnalytics.appVersion;
    }

    public static void logEvent(String eventName, boolean showInReports) {

        String apiKey = getFlurryApiKey();

        // The check is on the stored key alone, not on whether FlurryAgent.init actually ran.
        if (apiKey != null) {
            FlurryAgent.logEvent(eventName, showInReports);
        }

        //  Log analytics event to GA and ignore the showInReports
        MagicAnalytics magicAnalytics = MagicAnalytics.getInstance();
        Tracker tracker = magicAnalytics.tracker;
        if(tracker != null) {
            // For screen-open events, the screen name is applied to the tracker before the hit is
            // sent. It stays on the tracker for later hits.
            String screenName = extractScreenName(eventName);
            if(!TextUtils.isEmpty(screenName)) {
                tracker.setScreenName(screenName);
            }
            // Category and action both carry the full event name, for example "ScreenOpened:Home".
            tracker.send(new HitBuilders.EventBuilder().setCategory(eventName)
                .setAction(eventName)
                .build());

            //  dispatches hits immediately
            if(magicAnalytics.appContext != null) {
                GoogleAnalytics.getInstance(magicAnalytics.appContext).dispatchLocalHits();
            }
        }

        // Apart from the Flurry call, showInReports only chooses the local log tag.
        if (showInReports) {
            MagicUtils.log("MagicAnalytics - Timed event - ", eventName);
        } else {
            MagicUtils.log("MagicAnalytics", eventName);
        }
    }

    /**
     * Removes every "ScreenOpened:" marker, so "ScreenOpened:Home" gives "Home". Returns null when
     * the marker is absent. eventName must not be null, because contains is called on it.
     */
    private static String extractScreenName(String eventName) {
        String screenName = null;

        final String screenOpenedName = "ScreenOpened:";
        if (eventName.contains(screenOpenedName)) {
            screenName = eventName.replace(screenOpenedName, "");
        }

        return screenName;
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, false);
    }

    public static void logEvent(String eventName, String eventNameSuffix, boolean showInReports) {
        // "Tap" with suffix "Buy" becomes "Tap:Buy". A null suffix is joined as the literal text
        // "null".
        eventName = eventName + ":" + eventNameSuffix;
        logEvent(eventName, showInReports);
    }

    public static void logEvent(String eventName, String eventNameSuffix) {
        logEvent(eventName, eventNameSuffix, false);
    }

    public static void logEvent(String eventName, String eventNameSuffix1, String eventNameSuffix2, boolean showInReports) {
        // "Tap", "Buy" and "Now" become "Tap:Buy:Now" before delegating.
        eventName = eventName + ":" + eventNameSuffix1 + ":" + eventNameSuffix2;
        logEvent(eventName, showInReports);
    }

    public static void logEvent(String eventName, String eventNameSuffix1, String eventNameSuffix2) {
        logEvent(eventName, eventNameSuffix1, eventNameSuffix2, false);
    }
}
