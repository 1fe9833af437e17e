/*
 * Turns the JSON tag stored on a tapped button, list cell or text field into the action it should
 * run. The constructor picks the keys to read from the type: BUTTON_* keys for buttons, CELL_*
 * keys such as those JSONAdapter writes into cell tags, or TEXT_SETTINGS for text fields. It then
 * reads the chosen action object into public flags and lists that callers check. Data that is not
 * a JSONObject leaves every field at its default.
 */
package com.weldenix.android.magicviewcontroller;

import com.weldenix.android.magicviewcontroller.elements.MagicButton;
import com.weldenix.android.magicviewcontroller.elements.MagicListCell;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONObject;

public class MagicAction {
	public final static int NONE = 0;
	public final static int BUTTON = 1;
	public final static int BUTTON_NO_STATE = -1;
	public final static int CELL = 2;
	public final static int CELL_NO_ROW = -1;
	public final static int CELL_NO_STATE = -1;
	public final static int TEXT = 3;
	
	private int type = NONE;
	
	public JSONObject mActionJson = null;
	public JSONObject mButtonStateFilter = null; // BUTTON
	public JSONObject mButtonData = null; // BUTTON
	public int mCellRow = CELL_NO_ROW; // CELL
	public JSONObject mCellData = null; // CELL
	
	public boolean isHome = false;
	public boolean isCancel = false;
	public boolean isSave = false;
	public boolean shouldReload = false;
	public boolean shouldClose = false;
	public boolean isFacebookLogin = false;
	public boolean isFacebookLogout = false;
	public boolean isUpdateSingle = false;
	/**
	 * This flag and shouldClose default to true both before parsing and when the action omits
	 * them. All other flags are true only when their key equals 1.
	 */
	public boolean shouldHideKeyboard = true;
	public String resultField = ""; // BUTTON
	public String appendValue = "";
	public String setValue = "";
	public List<String> arrClearResultFields = new ArrayList<String>();
	public int carouselPage = -1;
	public List<String> arrClearTextFields = new ArrayList<String>();
	public int backScreensNumber = -1;
	
	public MagicAction(int type, Object data) {
		this.type = type;
		parseAction(data);
	}
	
	/**
	 * mActionJson must be set by the type-specific branch before the shared flags below can be
	 * read. For NONE or an unknown type it stays null, and only the defaults apply.
	 */
	private void parseAction(Object data) {
		JSONObject jsonObject = asJsonObject(data);
		if (jsonObject == null) {
			return;
		}
		switch (type) {
			case BUTTON:
				mButtonData = getButtonData(jsonObject);
				mButtonStateFilter = getButtonFilterForState(jsonObject);
				mActionJson = getButtonAction(jsonObject);
				resultField = getResultField(jsonObject);
				appendValue = getAppendValue(mActionJson);
				setValue = getSetValue(mActionJson);
				break;
			case CELL:
				mCellRow = getCellRow(jsonObject);
				mCellData = getCellData(jsonObject);
				mActionJson = getCellAction(jsonObject);
				break;
			case TEXT:
				mActionJson = getTextAction(jsonObject);
				break;
			default:
				break;
		}
		if (mActionJson != null) {
			isHome = mActionJson.optInt("home") == 1;
			isCancel = mActionJson.optInt("cancel") == 1;
			isSave = mActionJson.optInt("save") == 1;
			shouldReload = mActionJson.optInt("reload") == 1;
			shouldClose = mActionJson.optInt("close",1) == 1;
			isFacebookLogin = mActionJson.optInt("facebookLogin") == 1;
			isFacebookLogout = mActionJson.optInt("facebookLogout") == 1;
			isUpdateSingle = mActionJson.optInt("updateSingle") == 1;
			shouldHideKeyboard = mActionJson.optInt("hideKeyboard",1) == 1;
			backScreensNumber = mActionJson.optInt("back",-1);
			// A cancel, or a save that also closes, already leaves one screen, so the back count
			// drops by one. For example, "back":2 with "cancel":1 gives 1.
			if ((isCancel || (isSave && shouldClose)) && backScreensNumber > 0) {
				backScreensNumber--;
			}
			parseClearTextFields(mActionJson.optJSONObject("clearTextFields"));
			parseClearResultFields(mActionJson.optString("clearResultFields"));
			if (mActionJson.optJSONObject("carousel") != null) {
				carouselPage = mActionJson.optJSONObject("carousel").optInt("carouselPage",-1);
			}
		}
	}
	
	/**
	 * Splits a comma-separated "names" value, for example "a,b" gives [a, b]. StringTokenizer
	 * drops empty pieces, so "a,,b" gives the same two names.
	 */
	private void parseClearTextFields(JSONObject json) {
	    if (json == null) return;
	    
	    String names = json.optString("names");
	    StringTokenizer tokenizer = new StringTokenizer(names,",");
	    while (tokenizer.hasMoreTokens()) {
	        arrClearTextFields.add(tokenizer.nextToken());
	    }
	}
	
	private void parseClearResultFields(String resultFields) {
		// optString returns an empty string for an absent key, and an empty string yields no
		// tokens here.
		if (resultFields == null) return;
	    
	    StringTokenizer tokenizer = new StringTokenizer(resultFields,",");
	    while (tokenizer.hasMoreTokens()) {
	        arrClearResultFields.add(tokenizer.nextToken());
	    }
	}
	
	
	private JSONObject getButtonSettingsAction(JSONObject buttonSettings) {
		if (buttonSettings != null) {
			return buttonSettings.optJSONObject("action");
		} else {
			return null;
		}
	}
	
	private JSONObject getTextAction(JSONObject data) {
		return getButtonSettingsAction(data.optJSONObject("TEXT_SETTINGS"));
	}
	
	/**
	 * An action defined for the button's current state takes precedence over the button's general
	 * "action" object.
	 */
	private JSONObject getButtonAction(JSONObject data) {
		JSONObject action = getButtonActionForState(data);
		if (action == null) {
			action = getButtonSettingsAction(data.optJSONObject("BUTTON_SETTINGS"));
		}
		return action;
	}
	
	
	private JSONObject getButtonData(JSONObject data) {
		return data.optJSONObject("BUTTON_DATA");
	}
	
	private JSONObject getButtonActionForState(JSONObject data) {
		int stateIndex = data.optInt("BUTTON_STATE_INDEX", BUTTON_NO_STATE);
		JSONObject buttonSettings = data.optJSONObject("BUTTON_SETTINGS");
		if (buttonSettings != null) {
			return MagicButton.getActionForState(buttonSettings, stateIndex);
		} else {
			return null;
		}
	}
	
	private JSONObject getButtonFilterForState(JSONObject data) {
		int stateIndex = data.optInt("BUTTON_STATE_INDEX", BUTTON_NO_STATE);
		JSONObject buttonSettings = data.optJSONObject("BUTTON_SETTINGS");
		if (buttonSettings != null) {
			return MagicButton.getFilterForState(buttonSettings, stateIndex);
		} else {
			return null;
		}
	}
	
	private String getResultField(JSONObject data) {
		String resultField = "";
		JSONObject buttonSettings = data.optJSONObject("BUTTON_SETTINGS");
		if (buttonSettings != null) {
			resultField = buttonSettings.optString("resultField");
		}
		return resultField;
	}
	
	
	private String getAppendValue(JSONObject action) {
		String appendValue = "";
		if (action != null) {
			appendValue = action.optString("appendValue");
			// The keyword "decimalSeparator", in any letter case, is replaced by the default
			// locale's decimal separator, for example "," in German or "." in English.
			if (appendValue.equalsIgnoreCase("decimalSeparator")) {
				DecimalFormatSymbols unusualSymbols = new DecimalFormatSymbols();
				char sep = unusualSymbols.getDecimalSeparator();
			    appendValue = Character.toString(sep);
			}
		}
		return appendValue;
	}
	
private String getSetValue(JSONObject action) {
		
		if (action != null) {
			return action.optString("setValue");
		} else {
			return "";
		} 
	}
	
	// Cell
	
	private JSONObject getCellData(JSONObject data) {
		return data.optJSONObject("CELL_DATA");
	}
	
	/**
	 * As with buttons, a state-specific action comes first, then the cell settings' general
	 * "action". The state index is the one JSONAdapter stored under CELL_STATE_INDEX.
	 */
	private JSONObject getCellAction(JSONObject data) {
		JSONObject action = getCellActionForState(data);
		if (action == null) {
			action = getButtonSettingsAction(data.optJSONObject("CELL_SETTINGS"));
		}
		return action;
	}
	
	private int getCellRow(JSONObject data) {
		// Rows without a stored CELL_ROW report CELL_NO_ROW, which is -1.
		return data.optInt("CELL_ROW",CELL_NO_ROW);
	}
	
	private JSONObject getCellActionForState(JSONObject data) {
		int stateIndex = data.optInt("CELL_STATE_INDEX", CELL_NO_STATE);
		JSONObject cellSettings = data.optJSONObject("CELL_SETTINGS");
		if (cellSettings != null) {
			return MagicListCell.getActionForState(cellSettings, stateIndex);
		} else {
			return null;
		}
	}
	
	private JSONObject asJsonObject(Object data) {
		if (data instanceof JSONObject) {
			return (JSONObject)data;
		} else {
			return null;
		}
	}
	
}
