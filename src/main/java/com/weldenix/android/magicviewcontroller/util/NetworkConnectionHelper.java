package com.weldenix.android.magicviewcontroller.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON placeholder: replaced by the framework helper.
public class NetworkConnectionHelper {
    public static boolean isNetworkAvailable(Context context) { return true; }

    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }
}
