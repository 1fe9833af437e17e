/*
 * Builds one named action from its JSON object. The actionType string selects a Type, or UNKNOWN
 * when it names no constant. The events and conditionalEvents objects become an Events, and each
 * entry of the parameters object becomes a Parameter keyed by its name. Callers then read
 * parameter values one at a time or filtered by Parameter.Type.
 */
package com.weldenix.android.magicviewcontroller.actions;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Action {

	private static final String ACTION_TYPE_KEY = "actionType";
	private static final String PARAMETERS_KEY = "parameters";

	public enum Type {
		UNKNOWN, ApiCall, Back, ClosePopUp, ClosePullable, CloseScreen, ExternalFunction, FaceBookLogin, FaceBookShare, OpenMenu, OpenNotification, OpenPopUp, OpenPullable, OpenScreen, OpenWebPage, ReturnValue, ScrollTo, SendEmail, SetProperty, SetValue, ShowHint, ToggleValue
	}

	private final String name;
	private final Type type;
	private final Events events;
	private final Map<String, Parameter> parameters = new HashMap<String, Parameter>();

	public Action(String name, JSONObject jsonAction) {
		this.name = name;
		this.events = new Events(jsonAction.optJSONObject(Events.EVENTS), jsonAction.optJSONObject(Events.CONDITIONAL_EVENTS));
		// optString gives an empty string for a missing key, and valueOf then throws just as for
		// an unknown name, so both cases are logged and leave UNKNOWN.
		Type type = Type.UNKNOWN;
		try {
			type = Type.valueOf(jsonAction.optString(ACTION_TYPE_KEY));
		} catch (IllegalArgumentException e) {
			Log.e("ERROR - Action type", "Manjka action type: " + jsonAction.optString(ACTION_TYPE_KEY));
		}
		this.type = type;
		// An absent parameters object, as in a plain back or close action, leaves no parameters.
		parseParameters(jsonAction.optJSONObject(PARAMETERS_KEY));
	}

	/**
	 * Each value must be a JSON object whose Type names a constant, since Parameter reads it
	 * without checks.
	 */
	private void parseParameters(JSONObject param) {
		if (param == null) {
			return;
		}
		Iterator<String> keys = param.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Parameter parameter = new Parameter(key, param.optJSONObject(key));
			parameters.put(key, parameter);
		}
	}

	public String getName() {
		return name;
	}

	public boolean isType(Action.Type type) {
		return this.type == type;
	}

	public Type getType() {
		return type;
	}

	public Events getEvents() {
		return events;
	}

	public Map<String, Parameter> getParameters() {
		return parameters;
	}

	/**
	 * Gives an empty string rather than null for an absent name, so a missing parameter looks the
	 * same as one with an empty value.
	 */
	public String getParamValue(String name) {
		Parameter parameter = getParameters().get(name);
		if (parameter != null) {
			return parameter.getValue();
		}
		return "";
	}

	/**
	 * Builds a new name-to-value map holding only parameters of the given type; with one Const and
	 * one Data parameter, asking for Data returns one entry.
	 */
	public Map<String, String> getParams(Parameter.Type type) {
		Map<String, String> params = new HashMap<String, String>();
		Map<String, Parameter> allParameters = getParameters();
		for (String key : allParameters.keySet()) {
			Parameter parameter = allParameters.get(key);
			if (parameter.isType(type)) {
				params.put(key, parameter.getValue());
			}
		}
		return params;
	}

	@Override
	public String toString() {
		return "[Type:" + type.toString() + ",Params:" + parameters + "]";
	}

}
