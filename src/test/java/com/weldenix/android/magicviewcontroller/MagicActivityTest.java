/*
 * Opens MagicActivity under FrameworkTestApp's UI definition. It checks that passed data can pick
 * the screen, that action chains run their conditional events while skipping unknown conditions,
 * and that an SMS goes to the number held in a field. The ui() helper returns the live definition
 * object, so actions and conditions added to it are seen by the activity opened afterwards.
 */
package com.weldenix.android.magicviewcontroller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.weldenix.android.magicviewcontroller.ui.MagicUI;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSubscriptionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicActivityTest {

    @Test
    public void dataNamingAnotherScreenShowsThatScreen() {
        // putExternalObject stores the map and returns a key, which is passed as MAGIC_PARAMS. The
        // screenName in that map must win over the "Field" extra below.
        String params = MagicNotificationCenter.getInstance()
                .putExternalObject(Collections.singletonMap("screenName", "Drawer"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagicActivity.class)
                .putExtra("SCREEN_NAME", "Field").putExtra("MAGIC_PARAMS", params);
        MagicActivity activity = Robolectric.buildActivity(MagicActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Drawer's element is present and Field's is absent, which shows that the screen named in
        // the data was the one built.
        assertNotNull(activity.getElementByName("drawer"));
        assertNull(activity.getElementByName("field"));
    }

    @Test
    public void actionsWithoutParametersOrPlainEventsRunAndUnknownConditionsAreSkipped() throws Exception {
        JSONObject ui = ui();
        // Close has no parameters. Mark's OnDone lists an unknown condition before IsDone: the
        // unknown one must be skipped without stopping the chain, and IsDone then runs Reveal.
        ui.put("actions", new JSONObject("{'Close': {'actionType': 'ClosePopUp'},"
                + "'Mark': {'actionType': 'SetValue', 'parameters': {'object': {'Type': 'Const', 'Value': 'note'},"
                + "  'value': {'Type': 'DataParam', 'Value': '$done'}},"
                + "  'conditionalEvents': {'OnDone': [{'Unknown': 'Reveal'}, {'IsDone': 'Reveal'}]}},"
                + "'Reveal': {'actionType': 'SetValue', 'parameters': {'object': {'Type': 'Const', 'Value': 'shown'},"
                + "  'value': {'Type': 'DataParam', 'Value': '$yes'}}}}"));
        // IsDone holds when the data field 'note' has the value 'done'.
        ui.put("conditions", new JSONObject("{'IsDone': {'dataField': 'note', 'valueOrFrom': 'done'}}"));
        MagicActivity activity = FrameworkTestApp.showScreen("Field");
        activity.getMagicEventActions().resetActions();
        // Setting 'note' to 'done' makes IsDone true when Mark's events are checked.
        activity.getMagicData().setUserChangedData("note", "done");

        activity.getMagicEventActions().executeActions(activity, Arrays.asList("Close", "Mark"), activity.getScreenData());
        // 'shown' equal to 'yes' can only come from Reveal, so the chain ran Close and Mark and
        // then passed the unknown condition.
        assertEquals("yes", activity.getMagicData().getUserChangedDataJson().get("shown"));
    }

    @Test
    public void smsGoesToTheNumberTheNumberFieldHolds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front, so the send path is not stopped by a permission
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE);
        ShadowSubscriptionManager subscriptions = shadowOf(app.getSystemService(SubscriptionManager.class));
        // A single active subscription with id 1 is registered; the assertion below reads the
        // SmsManager for that subscription.
        subscriptions.setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        MagicActivity activity = FrameworkTestApp.showScreen("Field");
        activity.setMagicResultField("phone", "+38640111222");
        activity.setMagicResultField("message", "On my way");

        // numberField and subjectField name the result fields set above, so the destination is
        // read from 'phone' and the text from 'message'.
        activity.executeAction(new MagicAction(MagicAction.TEXT, new JSONObject("{'TEXT_SETTINGS': {'action':"
                + " {'sendSMS': {'numberField': 'phone', 'subjectField': 'message'}}}}")), false, 0);
        assertEquals("+38640111222", shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
                .getLastSentTextMessageParams().getDestinationAddress());
    }

    private static JSONObject ui() throws Exception {
        Field uiJson = MagicUI.class.getDeclaredField("uiJson");
        uiJson.setAccessible(true);
        // Field.get returns the object held in the private field, so changes to the returned
        // JSONObject change the definition the framework reads.
        return (JSONObject) uiJson.get(MagicApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).getUI());
    }
}
