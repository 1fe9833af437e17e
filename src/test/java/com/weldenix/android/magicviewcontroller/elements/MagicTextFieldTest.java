/*
 * Checks that a secure text field on the Secure screen only ever puts the HMAC of its text into
 * the result fields. This must hold both while typing and after focus leaves. The secret is set in
 * the shared settings before the screen opens, and the expected value comes from
 * MagicUtils.calcHmac over the same text.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.widget.EditText;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicTextFieldTest {

    @Test
    public void secureFieldPushesOnlyTheHmacAlsoWhenFocusLeaves() {
        MagicApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).setHmacSecret("key");
        MagicActivity activity = FrameworkTestApp.showScreen("Secure");
        EditText field = (EditText) ((MagicTextField) activity.getElementByName("pin")).getView();
        // The expected value uses the 'key' secret set above, the same one the field uses.
        String hmac = MagicUtils.calcHmac(activity, "1234");

        field.requestFocus();
        // Typing while focused must set the result field to the HMAC, not to '1234'.
        field.setText("1234");
        assertEquals(hmac, activity.getMagicResultFields().getValue("pin"));

        // Losing focus, plus the posted work run by idling, must not replace the HMAC with the
        // plain text.
        field.clearFocus();
        ShadowLooper.idleMainLooper();
        assertEquals(hmac, activity.getMagicResultFields().getValue("pin"));
    }
}
