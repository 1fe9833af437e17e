/*
 * Parses a JSON object whose keys are action names into a map of Action objects, so an action can
 * be looked up by the names that events list.
 */
package com.weldenix.android.magicviewcontroller.actions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Actions {

	private final Map<String, Action> actions = new HashMap<String, Action>();

	public Actions(JSONObject jsonActions) {
		parseActions(jsonActions);
	}

	private void parseActions(JSONObject jsonActions) {
		// jsonActions must not be null, and each value must be a JSON object, because Action reads
		// fields from it directly.
		Iterator<String> keys = jsonActions.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject jsonAction = jsonActions.optJSONObject(key);
			Action action = new Action(key, jsonAction);
			actions.put(key, action);
		}
	}

	public Map<String, Action> getAll() {
		return actions;
	}
	
	public Action getAction(String name) {
		return actions.get(name);
	}

}
