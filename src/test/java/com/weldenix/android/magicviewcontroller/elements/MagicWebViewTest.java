/*
 * Checks that a MagicWebView's client claims a mailto link even when no app can handle the mail
 * intent, so the page stays open. The web view is built in a bare activity with an empty JSON
 * definition and no handler.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.app.Activity;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MagicWebViewTest {

    @Test
    public void mailLinkWithoutMailAppKeepsThePageOpen() {
        // As on a device with no mail app: an intent that nothing handles is refused
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagicWebView webView = new MagicWebView(activity, new JSONObject(), null);
        // This reads the client that MagicWebView installed, through the Robolectric shadow.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // True means the web view itself does not try to load the mailto URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:info@example.com"));
    }
}
