/*
 * Holds process-wide settings for the library in one lazily created instance. These cover server
 * response field paths, success and error codes, HTTP app key values, login field names and screen
 * size values. getInstance keeps the application context from the first call that passes a
 * non-null one. Font loading, UI creation, translations and local data all use that context, so
 * such a call must come before them. Fonts, translations and the UI object are built on first use
 * and cached. Local data is a list of JSON strings in the private "APP_LOCAL_DATA" preferences,
 * stored under "element<N>" keys, with a comma-separated "IDs" entry listing the N values in use.
 */
package com.weldenix.android.magicviewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.weldenix.android.magicviewcontroller.elements.MagicCallback;
import com.weldenix.android.magicviewcontroller.elements.MagicEventActions;
import com.weldenix.android.magicviewcontroller.ui.MagicResolution;
import com.weldenix.android.magicviewcontroller.ui.MagicUI;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicApplicationSettings {
	
	/**
	 * The single shared object, created by the first getInstance call and never replaced.
	 */
	private static MagicApplicationSettings instance = null;
	/**
	 * Always an application context, so holding it does not keep any activity alive.
	 */
	private Context context = null;
	/**
	 * Cached result of getTranslationsJson; it stays until unloadTranslationsJson clears it, so a
	 * later translationsKey change has no effect until then.
	 */
	private JSONObject translationsJson = null;
	/**
	 * When non-null, getTranslationsJson narrows the loaded file to the nested object stored under
	 * this key.
	 */
	private String translationsKey = null;
	private MagicCallback callbackListener = null;
	private String mainScreenName = "";
	private String slideMenuName = "";
	private boolean accessTokenRequired = true;
	private boolean httpAppKeyRequired = false;
	private String noNetworkMessage = "No network available!";
	private String communicationErrorMessage = "Napaka pri komunikaciji s strežnikom!";
	private String userDataObjectName = "userData";
	private String accessTokenName = "accessToken";
	private String accessTokenSourceName = "accessToken";
	private boolean userIdIncluded = true;
	private String hmacSecret = null;
	private String directionsApiKey = null;
	private String usernameField = "userName";
	private String passwordField = "password";
	private String parseChannelSourceName = null;
	private String successField = "success.success";
	private String errorMessageField = "success.errorMessage";
	private String errorNumberField = "success.errorCode";
	/**
	 * A weak reference does not stop the activity from being garbage collected, so
	 * getCurrentActivity can return null even after a non-null set.
	 */
	private WeakReference<MagicActivity> currentActivityRef = null;
	/**
	 * A name can map to null, which records that loading failed so getFont does not scan the
	 * assets again for it.
	 */
	private Map<String, Typeface> fontCache = new HashMap<String, Typeface>();
	private String dataClassesPrefix = null;
	private int[] successCodes = new int[] { -1 };
	private int[] errorAccessTokenCode = new int[] { MagicLogin.ERROR_ACCESS_TOKEN };
	private int[] errorUserCredentialsCode = new int[] { MagicLogin.ERROR_USER_CREDENTIALS };
	private int[] apiErrorCodes = null;
	/**
	 * An empty value is reported as null by getRootDataField.
	 */
	private String rootDataField = null;
	private String httpAppKeyName = null;
	private String httpAppKey = null;
	private String httpAppVersion = null;
	private String requiredField = null;
	/**
	 * Set from outside and used as the numerator of both getHeightFactor overloads; while it is 0
	 * those factors fall back to 1.
	 */
	private int appHeight = 0;
	private int availableWidth = 0;
	private int availableHeight = 0;
	/**
	 * Created by getUI on first use and dropped by resetUI.
	 */
	private MagicUI ui = null;
	
	/**
	 * Private so that getInstance is the only way to obtain the settings.
	 */
	private MagicApplicationSettings(){

	}

	public String getDataClassesPrefix(){
		return dataClassesPrefix;
	}

	public void setDataClassesPrefix(String value){
		dataClassesPrefix = value;
	}

	/**
	 * A null name is ignored, but a null font is stored, so a failed load is cached.
	 */
	public void addFont(String fontName, Typeface font) {
		if (fontName != null)
			fontCache.put(fontName, font);
	}

	/**
	 * The containsKey check tells a cached null apart from a name never tried. This way each name
	 * runs loadFont at most once until it is overwritten. The context must already be set through
	 * getInstance.
	 */
	public Typeface getFont(String fontName) {
		Typeface typeface = fontCache.get(fontName);

		if (typeface == null && !fontCache.containsKey(fontName)) {
			typeface = loadFont(context, fontName);
			addFont(fontName, typeface);
		}

		return typeface;
	}

	/**
	 * Lists only the root of the assets folder and returns the first file, in listing order, whose
	 * name starts with the lower-cased font name. For example "Roboto" becomes "roboto" and
	 * matches "roboto-bold.ttf". The file name itself is not lower-cased, so "Roboto-Bold.ttf"
	 * would not match. An IOException is swallowed and gives null.
	 */
	private Typeface loadFont(Context context, String fontname) {
		if (MagicUtils.isStringNullOrEmpty(fontname)) return null;
		
		AssetManager am = context.getAssets();

		try {
			String[] files = am.list("");

			for (String file : Arrays.asList(files)) {
				if (file.startsWith(fontname.toLowerCase(Locale.getDefault())))
					return Typeface.createFromAsset(am, file);
			}
		} catch (IOException e) {}

		return null;
	}

	/**
	 * Returns null when nothing was set, the reference was cleared, or the activity was collected.
	 */
	public MagicActivity getCurrentActivity(){
		if (currentActivityRef != null && currentActivityRef.get() != null)
			return currentActivityRef.get();
		else
			return null;
	}
	
	/**
	 * APPLICATION_ACTIVE fires only when a non-null activity is set while no reference is held.
	 * That happens on the first set, or after a null set cleared the reference. If the old
	 * activity was merely collected, the reference object still exists and no callback fires.
	 */
	public void setCurrentActivity(MagicActivity value){
		boolean inactive = false;
		if (value != null){
			if (currentActivityRef == null) inactive = true;
			currentActivityRef = new WeakReference<MagicActivity>(value);
		}
		else
			currentActivityRef = null;
		if (callbackListener != null && inactive) callbackListener.callback(context, MagicCallback.CallbackType.APPLICATION_ACTIVE, (Object[]) null);
	}
	
	public MagicCallback getCallbackListener(){
		return callbackListener;
	}
	
	public void setCallbackListener(MagicCallback value){
		callbackListener = value;
	}
	
	public int[] getSuccessCodes(){
		return successCodes;
	}
	
	public void setSuccessCodes(int[] value){
		successCodes = value;
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance. The context is
	 * captured once; contexts passed to later calls are ignored.
	 */
	public static synchronized MagicApplicationSettings getInstance(Context context){
		if (instance == null) instance = new MagicApplicationSettings();
		if (instance.context == null && context != null) instance.context = context.getApplicationContext();
		return instance;
	}
	
	/**
	 * Throws so that no second copy of the settings can exist.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public String getMainScreenName() {
		return mainScreenName;
	}

	public void setMainScreenName(String value) {
		mainScreenName = value;
	}

	public String getSlideMenuName() {
		return slideMenuName;
	}

	public void setSlideMenuName(String value) {
		slideMenuName = value;
	}

	public boolean isAccessTokenRequired() {
		return accessTokenRequired;
	}

	public void setAccessTokenRequired(boolean value) {
		accessTokenRequired = value;
	}

	public String getNoNetworkMessage() {
		return noNetworkMessage;
	}

	public void setNoNetworkMessage(String value) {
		noNetworkMessage = value;
	}

	public String getCommunicationErrorMessage() {
		return communicationErrorMessage;
	}

	public void setCommunicationErrorMessage(String value) {
		communicationErrorMessage = value;
	}

	/**
	 * An empty name is returned as null, so callers only need to check for null.
	 */
	public String getUserDataObjectName() {
		if (userDataObjectName != null && userDataObjectName.equalsIgnoreCase("")) return null;
		return userDataObjectName;
	}

	public void setUserDataObjectName(String value) {
		userDataObjectName = value;
	}

	public String getAccessTokenName() {
		return accessTokenName;
	}

	public void setAccessTokenName(String value) {
		accessTokenName = value;
	}

	public String getAccessTokenSourceName() {
		return accessTokenSourceName;
	}

	public void setAccessTokenSourceName(String value) {
		accessTokenSourceName = value;
	}

	public boolean isUserIdIncluded() {
		return userIdIncluded;
	}

	public void setUserIdIncluded(boolean value) {
		userIdIncluded = value;
	}

	public String getHmacSecret() {
		return hmacSecret;
	}

	public void setHmacSecret(String value) {
		hmacSecret = value;
	}

	public String getDirectionsApiKey() {
		return directionsApiKey;
	}

	public void setDirectionsApiKey(String value) {
		directionsApiKey = value;
	}

	public String getUsernameField() {
		return usernameField;
	}

	public void setUsernameField(String value) {
		usernameField = value;
	}

	public String getPasswordField() {
		return passwordField;
	}

	public void setPasswordField(String value) {
		passwordField = value;
	}

	public String getParseChannelSourceName() {
		return parseChannelSourceName;
	}

	public void setParseChannelSourceName(String value) {
		parseChannelSourceName = value;
	}
	
	public String getSuccessField() {
		return successField;
	}

	public void setSuccessField(String value) {
		successField = value;
	}

	public String getErrorMessageField() {
		return errorMessageField;
	}

	public void setErrorMessageField(String value) {
		errorMessageField = value;
	}

	public String getErrorNumberField() {
		return errorNumberField;
	}

	public void setErrorNumberField(String value) {
		errorNumberField = value;
	}

	public int[] getErrorAccessTokenCode() {
		return errorAccessTokenCode;
	}

	public void setErrorAccessTokenCode(int[] value) {
		errorAccessTokenCode = value;
	}

	public int[] getErrorUserCredentialsCode() {
		return errorUserCredentialsCode;
	}

	public void setErrorUserCredentialsCode(int[] value) {
		errorUserCredentialsCode = value;
	}

	public int[] getApiErrorCodes() {
		return apiErrorCodes;
	}

	public void setApiErrorCodes(int[] value) {
		apiErrorCodes = value;
	}

	public String getRootDataField() {
		if (rootDataField != null && rootDataField.equalsIgnoreCase("")) return null;
		return rootDataField;
	}

	public void setRootDataField(String value) {
		rootDataField = value;
	}

	public boolean isHttpAppKeyRequired() {
		return httpAppKeyRequired;
	}

	public void setHttpAppKeyRequired(boolean value) {
		httpAppKeyRequired = value;
	}

	public String getHttpAppKeyName() {
		return httpAppKeyName;
	}

	public String getHttpAppKey() {
		return httpAppKey;
	}

	public String getHttpAppVersion() {
		return httpAppVersion;
	}

	/**
	 * The key name, key value and version are always replaced together.
	 */
	public void setHttpParams(String keyName, String keyValue, String version) {
		httpAppKeyName = keyName;
		httpAppKey = keyValue;
		httpAppVersion = version;
	}

	public String getRequiredField() {
		return requiredField;
	}

	public void setRequiredField(String value) {
		requiredField = value;
	}

	public int getAppHeight() {
		return appHeight;
	}

	public void setAppHeight(int value) {
		appHeight = value;
	}

	public int getAvailableWidth() {
		return availableWidth;
	}

	public void setAvailableWidth(int value) {
		availableWidth = value;
	}

	public int getAvailableHeight() {
		return availableHeight;
	}

	public void setAvailableHeight(int value) {
		availableHeight = value;
	}
	
	/**
	 * Creates the UI through getUI if it does not exist yet.
	 */
	public double getScreenScale() {
		return getUI().getScreenScale();
	}

	/**
	 * Lazy creation here is not synchronized, unlike getInstance.
	 */
	public MagicUI getUI() {
		if (ui == null)
			ui = new MagicUI(context);
		return ui;
	}

	/**
	 * Also clears the registered event actions, so both are rebuilt from scratch on next use.
	 */
	public void resetUI() {
		ui = null;
		MagicEventActions.getInstance(context).resetActions();
	}
	
	public void setTranslationsKey(String value) {
		translationsKey = value;
	}
	
	/**
	 * Reads "translations.json" as text and parses it; if that throws, it falls back to
	 * JSONUtils.getJsonFromFile. With a key set, optString returns the nested value as text, which
	 * is parsed again. A missing key yields "", and the JSONException is only reported, so the
	 * whole file stays in the cache.
	 */
	public JSONObject getTranslationsJson() {
		if (translationsJson == null) {
			JSONUtils util = new JSONUtils(context);
			String filePath = "translations.json";
			String jsonString = util.readFileToString(filePath);
			try {
				translationsJson = new JSONObject(jsonString);
			} catch (Exception e) {
				translationsJson = util.getJsonFromFile(filePath);
			}
			
			if (translationsKey != null) {
				jsonString = translationsJson.optString(translationsKey);
				try {
					translationsJson = new JSONObject(jsonString);
				} catch (JSONException e) {
					MagicUtils.showException(e);
				}
			}
		}
		
		return translationsJson;
	}
	
	public void unloadTranslationsJson() {
		translationsJson = null;
	}
	
	/**
	 * Compares the app height with the scaled base resolution height. For example, appHeight 1200,
	 * resolution height 800 and scale 1.5 give 1200 / 1200 = 1.0. A zero result, such as appHeight
	 * 0, is turned into 1, and so is a non-positive scale.
	 */
	public double getHeightFactor() {
		double result = 1;
		if (getScreenScale() > 0) {
			result = appHeight / (getUI().getResolution().getHeight() * getScreenScale());
			if (result == 0) result = 1;
		}
		return result;
	}
	
	/**
	 * Same calculation using the resolution for the given screen; a screen without a resolution
	 * yields 1.
	 */
	public double getHeightFactor(String screenName) {
		double result = 1;
		if (getScreenScale() > 0) {
			MagicResolution mr = getUI().getResolution(screenName);
			if (mr != null)
				result = appHeight / (mr.getHeight() * getScreenScale());
			else result = 1;
			if (result == 0) result = 1;
		}
		return result;
	}
	
	/**
	 * Stores the string under the smallest non-negative id not yet used. For IDs "1,2", the sorted
	 * list [1,2] never matches 0, so id 0 is used and IDs becomes "1,2,0". For "0,2,1", the sorted
	 * list [0,1,2] raises the index to 3. Empty strings are skipped, and a null argument throws.
	 * Equal strings are not deduplicated and get separate ids.
	 */
	public void storeLocalData(String jsonString) {
		if (!jsonString.contentEquals("")) {
			SharedPreferences pref = context.getApplicationContext().getSharedPreferences("APP_LOCAL_DATA", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			int index = 0;
			String elementIds = pref.getString("IDs", "");
			if (!elementIds.contentEquals("")) {
				StringTokenizer st = new StringTokenizer(elementIds, ",");
				List<Integer> intList = new ArrayList<Integer>();
				while (st.hasMoreTokens())
					intList.add(Integer.parseInt(st.nextToken()));
				// The scan below finds the first gap only because the ids are in ascending order.
				Collections.sort(intList);
				for (int i = 0; i < intList.size(); i++)
					if (intList.get(i) == index) index++;
				String newValue = Integer.toString(index);
				elementIds += "," + newValue;
			}
			else 
				elementIds = Integer.toString(index);

			String elementName = "element" + Integer.toString(index);
			editor.putString("IDs", elementIds);
			editor.putString(elementName, jsonString);
			// commit writes synchronously, so the new entry is visible to getLocalData as soon as
			// this returns.
			editor.commit();
			MagicUtils.log("LOCAL_DATA_IDS", elementIds);
		}
	}
	
	/**
	 * Deletes every entry whose stored text equals jsonString, not just the first one. It then
	 * rebuilds IDs from the remaining numbers in their existing order. If IDs is empty, nothing is
	 * written.
	 */
	public void removeLocalData(String jsonString) {
		if (!jsonString.contentEquals("")) {
			SharedPreferences pref = context.getApplicationContext().getSharedPreferences("APP_LOCAL_DATA", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			String elementIds = pref.getString("IDs", "");
			if (!elementIds.contentEquals("")) {
				StringTokenizer st = new StringTokenizer(elementIds, ",");
				elementIds = "";
				while (st.hasMoreTokens()) {
					String elementNumber = st.nextToken();
					String elementName = "element" + elementNumber;
					if (pref.getString(elementName, "").contentEquals(jsonString)) 
						editor.remove(elementName);
					else {
						if (!elementIds.contentEquals(""))
							elementIds += "," + elementNumber;
						else 
							elementIds = elementNumber;
					}
				}
				editor.putString("IDs", elementIds);
				editor.commit();
				MagicUtils.log("LOCAL_DATA_IDS", elementIds);
			}
		}
	}

	/**
	 * Returns the stored strings in the order of the IDs entry and skips ids whose element is
	 * missing or empty.
	 */
	public List<String> getLocalData() {
		List<String> jsonList = new ArrayList<String>();
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("APP_LOCAL_DATA", Context.MODE_PRIVATE);

		String elementIds = pref.getString("IDs", "");
		if (!elementIds.contentEquals("")) {
			StringTokenizer st = new StringTokenizer(elementIds, ",");
			while (st.hasMoreTokens()) {
				String elementName = "element" + st.nextToken();
				String jsonData = pref.getString(elementName, "");
				if (!jsonData.contentEquals("")) {
					jsonList.add(jsonData);
				}
			}
		}

		return jsonList;
	}

	/**
	 * Reports a match as the string "1" and no match as "0", not as a boolean. The scan stops at
	 * the first matching element.
	 */
	public String isInLocalData(String jsonString) {
		String value = "0";
		SharedPreferences pref = context.getApplicationContext().getSharedPreferences("APP_LOCAL_DATA", Context.MODE_PRIVATE);

		String elementIds = pref.getString("IDs", "");
		if (!elementIds.contentEquals("")) {
			StringTokenizer st = new StringTokenizer(elementIds, ",");
			while (st.hasMoreTokens()) {
				String elementName = "element" + st.nextToken();
				String jsonData = pref.getString(elementName, "");
				if (jsonData.contentEquals(jsonString)) {
					value = "1";
					break;
				}
			}
		}

		return value;
	}
	
	/**
	 * Removes only the single key passed to MagicUtils.removeKey; the APP_LOCAL_DATA entries are
	 * not touched.
	 */
	public void deleteSharedPreferences(Activity activity) {
		MagicUtils.removeKey(activity, "ARB_MONETA_MONTHLY_ACCESS");
	}
}
