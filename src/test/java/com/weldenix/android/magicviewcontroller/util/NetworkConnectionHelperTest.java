/*
 * Checks that losing the network changes the ARB_INTERNET_ACCESS result field of the open screen
 * from '1' to '0'. The shadow ConnectivityManager is given a disconnected Wi-Fi network, and a
 * CONNECTIVITY_ACTION broadcast is sent from the application context. The change must therefore
 * reach the activity through the application.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class NetworkConnectionHelperTest {

    @Test
    public void lostConnectionReachesTheOpenScreenThroughTheApplication() {
        MagicActivity activity = FrameworkTestApp.showScreen("Drawer");
        assertEquals("1", activity.getMagicResultFields().getValue("ARB_INTERNET_ACCESS"));

        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is Wi-Fi, marked available but in the DISCONNECTED state.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling delivers the broadcast to its receivers on the main looper.
        ShadowLooper.idleMainLooper();

        assertEquals("0", activity.getMagicResultFields().getValue("ARB_INTERNET_ACCESS"));
    }
}
