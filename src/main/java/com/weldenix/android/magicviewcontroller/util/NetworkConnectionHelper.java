package com.weldenix.android.magicviewcontroller.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.elements.MagicCallback;

/**
 * Network state for the framework. Needs the ACCESS_NETWORK_STATE permission.
 */
public class NetworkConnectionHelper {

    /**
     * True when the active network is connected. Safe to call from any thread.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Registered by MagicApplication for CONNECTIVITY_CHANGE; passes the new state on to the
     * framework callback as NETWORK_CONNECTION_CHANGE with one Boolean argument.
     */
    public static class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state is queried again rather than read from the intent, so the value passed is
            // the one at receive time.
            MagicActivity.triggerCallback(context, MagicCallback.CallbackType.NETWORK_CONNECTION_CHANGE,
                    isNetworkAvailable(context));
        }
    }
}
