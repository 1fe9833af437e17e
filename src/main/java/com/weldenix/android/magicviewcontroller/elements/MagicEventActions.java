/*
 * Runs named UI actions from the app's settings in response to events on a screen. A single shared
 * instance loads the action definitions lazily and keeps the application context. executeActions
 * looks up each name, adds system values to the data, fires the action's OnBegin event, performs
 * the type-specific step on the given MagicActivity, then fires OnDone and a callback. Event
 * handling calls back into executeActions, so an action can chain others recursively, and a
 * condition on the event can pick one action in place of the default list. Most handlers read
 * string parameters from the Action and resolve data-bound values from the JSON data passed in.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

import com.weldenix.android.magicviewcontroller.MagicAction;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.MagicNotificationCenter;
import com.weldenix.android.magicviewcontroller.actions.Action;
import com.weldenix.android.magicviewcontroller.actions.Actions;
import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.actions.Events;
import com.weldenix.android.magicviewcontroller.actions.Parameter;
import com.weldenix.android.magicviewcontroller.conditions.ConditionCheckValue;
import com.weldenix.android.magicviewcontroller.conditions.PropertyConditionChecker;
import com.weldenix.android.magicviewcontroller.data.MagicApiCall;
import com.weldenix.android.magicviewcontroller.util.JSONFetcher;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicEventActions {

    /**
     * Shared instance, created on the first getInstance call and dropped by resetActions.
     */
    private static MagicEventActions instance = null;

    /**
     * Holds only the application context, so the singleton does not keep an activity alive.
     */
    private Context context = null;
    /**
     * Action definitions, built from settings by getActions on first use.
     */
    private Actions actions = null;
    private PropertyConditionChecker conditionChecker = null;

    /**
     * Creates the instance on the first call. The context is stored once, from the first call that
     * passes a non-null one; later contexts are ignored until resetActions drops the instance.
     */
    public static synchronized MagicEventActions getInstance(Context context) {
        if (instance == null) {
            instance = new MagicEventActions();
        }
        if (instance.context == null && context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private MagicEventActions() {
    }

    /**
     * Builds the action table from the UI section of the application settings, which needs the
     * context already set by getInstance.
     */
    private void loadActions() {
        this.actions = new Actions(MagicApplicationSettings.getInstance(this.context).getUI().getActions());
    }

    /**
     * Clears both the cached actions and the shared instance, so the next getInstance builds a new
     * object and the next lookup rereads settings. A reference already held still works and
     * reloads its own actions on its next call.
     */
    public void resetActions() {
        this.actions = null;
        instance = null;
    }

    public Actions getActions() {
        if (this.actions == null) {
            loadActions();
        }
        return this.actions;
    }

    /**
     * Assumes the named action exists, because the result of getAction is dereferenced directly.
     */
    public Events getActionEvents(String actionName) {
        return getActions().getAction(actionName).getEvents();
    }

    /**
     * Returns the names listed for one event of an action, or an empty list when the action is
     * unknown.
     */
    public List<String> getActionEvent(String actionName, Event.Type eventType) {
        Action action = getActions().getAction(actionName);
        if (action != null) {
            return action.getEvents().getEvent(eventType).getActionNames();
        }
        return new ArrayList<>();
    }

    /**
     * Same as the four-argument form with no sender, so SetProperty has no view to fall back on.
     */
    public boolean executeActions(MagicActivity magicActivity, List<String> actionNames, JSONObject jData) {
        return executeActions(magicActivity, actionNames, jData, null);
    }

    /**
     * Runs every named action in order and returns true if at least one was of a handled type.
     * Unknown names are logged and skipped. For each action found, the steps are: add system
     * values to jData, close an open menu, run OnBegin actions, run the type handler, run OnDone
     * actions, then notify the activity callback. Because event actions come back through this
     * method, one jData object is shared and changed along the whole chain.
     */
    public boolean executeActions(MagicActivity magicActivity, List<String> actionNames, JSONObject jData, Object sender) {
        boolean actionExecuted = false;
        if (actionNames != null) {

            for (int i = 0; i < actionNames.size(); i++) {
                Action action = getActions().getAction(actionNames.get(i));
                if (action == null) {
                    Log.e("executeActions", "NE NAJDEM AKCIJE Z IMENOM " + actionNames.get(i));
                } else {
                    // Kept so the default branch can undo the flag for an unhandled type.
                    boolean executedBefore = actionExecuted;
                    actionExecuted = true;

                    // Changes the caller's jData in place, so later actions and their conditions
                    // see the added keys.
                    addSystemData(magicActivity, jData);
                    if (magicActivity.isMenuOpen()) {
                        magicActivity.closeMenu();
                    }
                    // Runs before the handler, so OnBegin actions can change data that the handler
                    // then reads.
                    executeEvents(magicActivity, action, jData, Event.Type.OnBegin);
                    switch (action.getType()) {
                        case ApiCall:
                            runApiCall(magicActivity, action, jData);
                            break;
                        case Back:
                            goBack(magicActivity, action, jData);
                            break;
                        case FaceBookLogin:
                            loginFacebook(magicActivity, action, jData);
                            break;
                        case FaceBookShare:
                            shareFacebookLink(magicActivity, action, jData);
                            break;
                        case ClosePopUp:
                            closePopup(magicActivity, action, jData);
                            break;
                        case ClosePullable:
                            closePullable(magicActivity, action, jData);
                            break;
                        case ExternalFunction:
                            callExternalFunction(magicActivity, action, jData);
                            break;
                        case OpenMenu:
                            openMenu(magicActivity, action, jData);
                            break;
                        case OpenNotification:
                            showNotification(magicActivity, action, jData);
                            break;
                        case OpenPopUp:
                            openPopup(magicActivity, action, jData);
                            break;
                        case OpenPullable:
                            openPullable(magicActivity, action, jData);
                            break;
                        case OpenScreen:
                            openScreen(magicActivity, action, jData);
                            break;
                        case OpenWebPage:
                            openWebPage(magicActivity, action, jData);
                            break;
                        case ReturnValue:
                            returnValue(magicActivity, action, jData);
                            break;
                        case ScrollTo:
                            scrollTo(magicActivity, action, jData);
                            break;
                        case SendEmail:
                            sendEmail(magicActivity, action, jData);
                            break;
                        case SetValue:
                            setValue(magicActivity, action, jData);
                            break;
                        case SetProperty:
                            setProperty(magicActivity, action, jData, sender);
                            break;
                        case ShowHint:
                            showHint(magicActivity, action);
                            break;
                        case ToggleValue:
                            toggleValue(magicActivity, action, jData);
                            break;
                        default:
                            // An unhandled type does not count as executed, but its events and the
                            // callback below still run. Example: for names [A, X], where X's type
                            // has no case, the result equals what A alone gave.
                            actionExecuted = executedBefore;
                            break;
                    }
                    // Runs after the handler; triggerDoneEvents chooses the data it gets.
                    triggerDoneEvents(magicActivity, action, jData);
                    MagicActivity.triggerCallback(magicActivity, MagicCallback.CallbackType.ACTION_TRIGGERED, action, jData, sender);
                }
            }
        }
        return actionExecuted;
    }

    /**
     * Puts the current orientation and internet-access values into jData under their own keys,
     * where conditions and bindings can read them.
     */
    private void addSystemData(MagicActivity magicActivity, JSONObject jData) {
        copyDataSourceValue(magicActivity, jData, "ARB_ORIENTATION");
        copyDataSourceValue(magicActivity, jData, "ARB_INTERNET_ACCESS");
    }

    /**
     * Does nothing on a null activity, null data or empty key, or when the activity has no data
     * source for the key. Otherwise it copies that key's value as a string; optString gives ""
     * when the source lacks the key.
     */
    private void copyDataSourceValue(MagicActivity magicActivity, JSONObject jData, String key) {
        if (magicActivity == null || jData == null || TextUtils.isEmpty(key)) {
            return;
        }
        JSONObject jArb = magicActivity.getDataSourceForKey(key);
        if (jArb != null) {
            try {
                jData.put(key, jArb.optString(key));
            } catch (JSONException e) {
                MagicUtils.showException(e);
            }
        }
    }

    /**
     * Builds the request URL from "link", or from "restURL" when link is empty, fills it from the
     * DataParam fields in jData, and hands it to the activity to fetch. reload means repeat unless
     * it is exactly "0", and append is on only for "1". Example: with reload missing, repeat is
     * true.
     */
    private void runApiCall(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity == null) {
            return;
        }
        String sUrl = "";
        if (!TextUtils.isEmpty(action.getParamValue("link"))) {
            sUrl = action.getParamValue("link");
        } else {
            sUrl = action.getParamValue("restURL");
        }

        // Stays UNKNOWN when restMethod is empty.
        JSONFetcher.FetchMethod fetchMethod = JSONFetcher.FetchMethod.UNKNOWN;

        if (!TextUtils.isEmpty(action.getParamValue("restMethod"))) {
            fetchMethod = parseFetchMethod(action.getParamValue("restMethod"));
        }

        boolean repeat = "0".equals(action.getParamValue("reload"))? false : true;
        boolean append = "1".equals(action.getParamValue("append"));

        Map<String, String> mapDataParams = action.getParams(Parameter.Type.DataParam);
        MagicApiCall api = new MagicApiCall(magicActivity, fetchMethod, sUrl, null);
        api.updateUrlWithParams(mapDataParams, jData);
        magicActivity.executeApiCall(new MagicAction(MagicAction.NONE, null), new JSONObject(), "", "", null, null, jData, api.getUrl(), action.getName(), mapDataParams, repeat, fetchMethod, append);
    }

    /**
     * Needs the exact enum constant name, matched case-sensitively; any other text is logged and
     * gives UNKNOWN.
     */
    private JSONFetcher.FetchMethod parseFetchMethod(String sFetchMethod) {
        if (!TextUtils.isEmpty(sFetchMethod)) {
            try {
                return JSONFetcher.FetchMethod.valueOf(sFetchMethod);
            } catch (Exception e) {
                Log.e("ERROR - Fetch method", "Missing fetch method: " + sFetchMethod);
            }
        }
        return JSONFetcher.FetchMethod.UNKNOWN;
    }

    /**
     * NumberOfScreens must be an integer string. The current screen counts as one: for 3 it saves
     * 2 more screens to close and finishes this one.
     */
    private void goBack(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity == null) {
            return;
        }
        int numScreens = Integer.parseInt(action.getParamValue("NumberOfScreens"));
        magicActivity.saveBackScreens(numScreens - 1);
        magicActivity.finish();
    }

    private void callExternalFunction(MagicActivity magicActivity, Action action, JSONObject jData) {
        // Only records the action name and data with the notification center; whatever listens
        // there does the work.
        MagicNotificationCenter.getInstance().setExternalFunctionCall(action.getName(), jData);
    }

    private void closePopup(MagicActivity magicActivity, Action action, JSONObject jData) {
        magicActivity.closePopups();
    }

    /**
     * Ignored when the pullable parameter is empty.
     */
    private void closePullable(MagicActivity magicActivity, Action action, JSONObject jData) {
        String pullableName = action.getParamValue("pullable");
        if (!MagicUtils.isStringNullOrEmpty(pullableName)) {
            magicActivity.closePullable(pullableName);
        }
    }

    private void loginFacebook(MagicActivity magicActivity, Action action, JSONObject jData) {
        magicActivity.facebookLogin(action);
    }

    /**
     * link and description name fields in jData; the values of those fields, not the parameter
     * text, go to the share call.
     */
    private void shareFacebookLink(MagicActivity magicActivity, Action action, JSONObject jData) {
        Map<String, String> mapDataParams = action.getParams(Parameter.Type.DataParam);
        String sLink = JSONUtils.getValueForField(jData, mapDataParams.get("link"));
        String sDescription = JSONUtils.getValueForField(jData, mapDataParams.get("description"));
        magicActivity.facebookShareLink(action, sLink, sDescription);
    }

    private void openMenu(MagicActivity magicActivity, Action action, JSONObject jData) {
        String menuName = action.getParamValue("openMenu");
        if (!MagicUtils.isStringNullOrEmpty(menuName)) {
            magicActivity.openMenu(menuName);
        }
    }

    /**
     * Shows jData itself as an info panel; the action's parameters are not read.
     */
    private void showNotification(MagicActivity magicActivity, Action action, JSONObject jData) {
        magicActivity.showInfo(jData, "Notification");
    }

    /**
     * Ignored when screenName is empty; otherwise opens the named screen as a popup.
     */
    private void openPopup(MagicActivity magicActivity, Action action, JSONObject jData) {
        String screenName = action.getParamValue("screenName");
        if (!MagicUtils.isStringNullOrEmpty(screenName)) {
            action.getParams(Parameter.Type.DataParam);
            magicActivity.showPopup(screenName);
        }
    }

    private void openPullable(MagicActivity magicActivity, Action action, JSONObject jData) {
        String pullableName = action.getParamValue("pullableName");
        if (!MagicUtils.isStringNullOrEmpty(pullableName)) {
            magicActivity.openPullable(pullableName);
        }
    }

    /**
     * Passes the activity the screen name, two name/value parameter pairs, the field to return a
     * result into, the home and modal flags ("1" means on) and the DataParam map. Nothing opens
     * when screenName is empty.
     */
    private void openScreen(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity == null) {
            return;
        }
        String screenName = action.getParamValue("screenName");
        String screenParam1Name = action.getParamValue("screenParam1Name");
        String screenParam1Value = action.getParamValue("screenParam1Value");
        String screenParam2Name = action.getParamValue("screenParam2Name");
        String screenParam2Value = action.getParamValue("screenParam2Value");
        String sReturnResultField = action.getParamValue("resultField");
        boolean modal = "1".equals(action.getParamValue("screenModal")) ? true : false;
        boolean bIsHome = "1".equals(action.getParamValue("isHome"));

        Map<String, String> mapParams = action.getParams(Parameter.Type.DataParam);

        if (!screenName.contentEquals("")) {
            magicActivity.openScreen(screenName, screenParam1Name, null, jData, null, screenParam1Value, screenParam2Name, screenParam2Value, sReturnResultField, bIsHome, action.getName(), mapParams, modal);
        }

    }

    private void openWebPage(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity == null) {
            return;
        }
        String sLink = action.getParamValue("link");
        if (sLink.startsWith("$")) {
            sLink = sLink.substring(1);
        }
        if (!sLink.startsWith("http://") && !sLink.startsWith("https://")) {
            sLink = JSONUtils.getValueForField(jData, sLink);
        }
        if (sLink.startsWith("http://") || sLink.startsWith("https://")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri u = Uri.parse(sLink);
            i.setData(u);
            magicActivity.startActivity(i);
        }
    }

    /**
     * Resolves returnValueSource against jData and passes the value back through the activity;
     * "animated" is on only for "1".
     */
    private void returnValue(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity != null) {
            String value = JSONUtils.getValueForField(jData, action.getParamValue("returnValueSource"));
            magicActivity.returnValue(value, "1".equals(action.getParamValue("animated")));
        }
    }

    /**
     * Works only when the named element is a MagicList. The scroll is posted to the list view so
     * it runs after pending layout: "bottom" selects the last adapter row (a count of 10 gives
     * index 9), "top" selects row 0, and any other type does nothing.
     */
    private void scrollTo(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity != null) {
            String name = action.getParamValue("name");
            final String type = action.getParamValue("type");
            Object objectToScroll = magicActivity.getElementByName(name);
            if (objectToScroll instanceof MagicList) {
                MagicList magicList = (MagicList) objectToScroll;
                final ListView listView = (ListView) magicList.mView;
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        if ("bottom".equals(type)) {
                            listView.setSelection(listView.getAdapter().getCount() - 1);
                        } else if ("top".equals(type)) {
                            listView.setSelection(0);
                        }

                    }
                });
            }
        }
    }

    /**
     * The static parameters give defaults. A DataParam with the same key replaces each one with
     * the value of the named jData field. No chooser is shown when the final address is empty, and
     * subject and body are added only when non-empty.
     */
    private void sendEmail(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity != null) {
            String emailAddress = action.getParamValue("emailAddress");
            String emailSubject = action.getParamValue("emailSubject");
            String emailBody = action.getParamValue("emailBody");
            String chooserText = action.getParamValue("chooserText");

            Map<String, String> mapDataParams = action.getParams(Parameter.Type.DataParam);
            if (mapDataParams.containsKey("emailAddress")) {
                emailAddress = JSONUtils.getValueForField(jData, mapDataParams.get("emailAddress"));
            }
            if (mapDataParams.containsKey("emailSubject")) {
                emailSubject = JSONUtils.getValueForField(jData, mapDataParams.get("emailSubject"));
            }
            if (mapDataParams.containsKey("emailBody")) {
                emailBody = JSONUtils.getValueForField(jData, mapDataParams.get("emailBody"));
            }

            if (!TextUtils.isEmpty(emailAddress)) {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", emailAddress, null));
                if (!TextUtils.isEmpty(emailSubject)) {
                    i.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                }
                if (!TextUtils.isEmpty(emailBody)) {
                    i.putExtra(Intent.EXTRA_TEXT, emailBody);
                }
                magicActivity.startActivity(Intent.createChooser(i, chooserText));
            }
        }
    }

    /**
     * Looks up the target element by name on the activity first. If it is not found and the sender
     * is a view whose parent is a MagicView, it searches that parent's elements instead. Property
     * and value are literal parameters and are not resolved against jData.
     */
    private void setProperty(MagicActivity magicActivity, Action action, JSONObject jData, Object sender) {
        if (magicActivity != null) {
            String element = action.getParamValue("element");
            String property = action.getParamValue("property");
            String value = action.getParamValue("value");
            Object objectToSetProperty = magicActivity.getElementByName(element);
            if (objectToSetProperty == null && sender instanceof View) {
                ViewParent parentView = ((View) sender).getParent();
                if (parentView instanceof MagicView) {
                    MagicView magicParentView = (MagicView) parentView;
                    objectToSetProperty = MagicView.getElementByName(magicParentView.getMagicElements(), element);
                }
            }
            // Elements and views use different setters; any other object is left unchanged.
            if ((objectToSetProperty instanceof MagicElement)) {
                ((MagicElement) objectToSetProperty).setPropertyValue(property, value);
            } else if (objectToSetProperty instanceof MagicView) {
                ((MagicView) objectToSetProperty).setProperty(property, value);
            }
        }
    }

    /**
     * Writes one value into the screen's user-changed data and then refreshes the screen.
     */
    private void setValue(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity != null) {
            String objectIdentifier = action.getParamValue("object");
            Map<String, String> mapDataParams = action.getParams(Parameter.Type.DataParam);

            // With a key DataParam the target path gets a suffix taken from jData: object "cart"
            // and a key field holding "7" give "cart.7". An empty lookup leaves the path
            // unchanged.
            if (mapDataParams.containsKey("key")) {
                String sKey = JSONUtils.getValueForField(jData, mapDataParams.get("key"));
                if (!TextUtils.isEmpty(sKey)) {
                    objectIdentifier += ("." + sKey);
                }
            }

            String value = mapDataParams.get("value");

            // The value DataParam names a field in jData. If the lookup is empty, a "$"-prefixed
            // parameter is used as a literal without the "$" ("$on" gives "on"); otherwise sValue
            // stays as the lookup returned it.
            String sValue = JSONUtils.getValueForField(jData, value);
            JSONObject jNewValue = null;
            if (TextUtils.isEmpty(sValue)) {
                if (value != null && value.startsWith("$")) {
                    sValue = value.substring(1);
                }
            } else {
                // Text shaped like a JSON object is stored as an object; if it fails to parse, it
                // is stored as a string.
                if (sValue.startsWith("{") && sValue.endsWith("}")) {
                    try {
                        jNewValue = new JSONObject(sValue);
                    } catch (JSONException e) {
                        // value ni json
                    }
                }
            }

            if (jNewValue != null) {
                magicActivity.getMagicData().setUserChangedData(objectIdentifier, jNewValue);
            } else {
                magicActivity.getMagicData().setUserChangedData(objectIdentifier, sValue);
            }

            // Needed so that bound elements show the new data.
            magicActivity.updateScreenElementsFromScreenData();
        }
    }

    /**
     * Shows the named hint view with the flag off; an empty name does nothing.
     */
    private void showHint(MagicActivity magicActivity, Action action) {
        if (magicActivity != null) {
            String sHintView = action.getParamValue("showHintView");
            if (!sHintView.contentEquals("")) {
                magicActivity.showHint(sHintView, false);
            }
        }
    }

    /**
     * Cycles a stored value through the list value1, value2, … taken from the DataParams.
     */
    private void toggleValue(MagicActivity magicActivity, Action action, JSONObject jData) {
        if (magicActivity != null) {
            String objectIdentifier = action.getParamValue("object");
            // Prefers the user-changed value and falls back to the result fields when that is
            // empty.
            String currentDataValue = magicActivity.getMagicData().getUserChangedDataJson().optString(objectIdentifier);
            if (MagicUtils.isStringNullOrEmpty(currentDataValue))
                currentDataValue = magicActivity.getMagicData().getMagicResultFields().getValueString(objectIdentifier);
            String newDataValue = "";
            Map<String, String> mapDataParams = action.getParams(Parameter.Type.DataParam);
            List<String> values = new ArrayList<String>();
            int value = 0;
            // Reads the keys value1 to valueN, where N is the number of DataParams, strips a
            // leading "$" and skips missing keys.
            while (value < mapDataParams.size()) {
                String param = mapDataParams.get("value" + ++value);
                if (param != null) {
                    if (param.startsWith("$")) {
                        param = param.substring(1);
                    }
                    values.add(param);
                }
            }
            // Picks the entry after the current one and wraps to the first: with [a, b, c], "b"
            // gives "c", and "c" gives "a" through the index error. If the current value is not in
            // the list, the new value stays "".
            for (int i = 0; i < values.size(); i++) {
                if (values.get(i).equals(currentDataValue)) {
                    try {
                        newDataValue = values.get(i + 1);
                    } catch (Exception e) {
                        newDataValue = values.get(0);
                    }
                    break;
                }
            }

            magicActivity.getMagicData().setUserChangedData(objectIdentifier, newDataValue);
            magicActivity.updateScreenElementsFromScreenData();
        }
    }

    /**
     * SetValue and ToggleValue pass the refreshed screen data to OnDone so its conditions see the
     * change. ApiCall runs no OnDone here, and other types pass the original jData. When the
     * chosen data is null, no OnDone actions run.
     */
    private void triggerDoneEvents(MagicActivity magicActivity, Action action, JSONObject jData) {
        JSONObject jOnDoneData = jData;

        if (Arrays.asList(new Action.Type[]{Action.Type.SetValue, Action.Type.ToggleValue}).contains(action.getType())) {
            jOnDoneData = magicActivity.getScreenData();
        } else if (Action.Type.ApiCall.equals(action.getType())) {
            jOnDoneData = null;
        }
        if (jOnDoneData != null) {
            executeEvents(magicActivity, action, jOnDoneData, Event.Type.OnDone);
        }
    }

    /**
     * Selects the actions for one event type and runs them through executeActions with the same
     * data, which makes action chains recursive.
     */
    private void executeEvents(MagicActivity magicActivity, Action action, JSONObject jData, Event.Type eventType) {

        Event oEvent = action.getEvents().getEvent(eventType);
        List<String> actionNames = selectEventActions(oEvent, jData);

        executeActions(magicActivity, actionNames, jData);
    }

    /**
     * Returns only the action of the first condition that is both checked and valid against jData;
     * if none matches, it returns the event's default action list.
     */
    private List<String> selectEventActions(Event oEvent, JSONObject jData) {
        for (Event.EventCondition condition : oEvent.getConditions()) {
            ConditionCheckValue result = getConditionChecker().isValid(condition.getName(), jData);
            if (result.isChecked() && result.isValid()) {
                // prva resnicna
                return Collections.singletonList(condition.getActionName());
            }
        }

        // ni pogojne akcije, ki bi jo uveljavili
        return oEvent.getActionNames();
    }

    /**
     * Created on first use with the stored application context.
     */
    private PropertyConditionChecker getConditionChecker() {
        if (this.conditionChecker == null) {
            this.conditionChecker = new PropertyConditionChecker(context);
        }
        return this.conditionChecker;
    }
}
