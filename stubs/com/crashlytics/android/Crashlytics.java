package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** Stand-in for the Crashlytics kit (not served): handed to Fabric.with and nothing more. */
public class Crashlytics extends Kit<Void> {
}
