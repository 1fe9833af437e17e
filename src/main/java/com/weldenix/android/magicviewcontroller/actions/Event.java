/*
 * Holds one event's list of action names and its list of conditions, each condition pairing a name
 * with an action name. The static getEvents turns a JSON object of type names to action-name
 * arrays into a map keyed by Event.Type and drops keys that name no type. Events builds its map
 * the same way and also attaches conditions.
 */
package com.weldenix.android.magicviewcontroller.actions;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Event {

	public enum Type {
		UNKNOWN, OnBegin, OnCancel, OnClick, OnDone, OnError, OnLoad, OnLocationChanged, OnNotification_InApp, OnNotification_OutSideApp, OnSuccess, OnTick, OnTouchDown, OnTouchUp
	}

	private final List<String> actionNames = new ArrayList<String>();
	private final List<EventCondition> conditions = new ArrayList<EventCondition>();

	public Event() {
	}

	public Event(JSONArray jsonActions) {
		parseActionNames(jsonActions);
	}

	/**
	 * Each element is cast to String, so the array must hold only strings.
	 */
	private void parseActionNames(JSONArray jsonActions) {
		for (int i = 0; i < jsonActions.length(); i++) {
			actionNames.add((String) jsonActions.opt(i));
		}
	}

	public List<EventCondition> getConditions() {
		return conditions;
	}

	/**
	 * Appends rather than replaces, and every key of every object becomes its own condition:
	 * [{"a":"x","b":"y"}] adds two conditions. Each element must be an object.
	 */
	public void setConditions(JSONArray jsonConditions) {
		for (int i = 0; i < jsonConditions.length(); i++) {
			JSONObject jObject = jsonConditions.optJSONObject(i);
			Iterator<String> keys = jObject.keys();
			while (keys.hasNext()) {
				String name = keys.next();
				conditions.add(new EventCondition(name, jObject.optString(name)));
			}
		}
	}

	public List<String> getActionNames() {
		return actionNames;
	}

	public static Map<Type, Event> getEvents(JSONObject jsonEvent) {
		Map<Event.Type, Event> events = new HashMap<Event.Type, Event>();
		if (jsonEvent != null) {
			Iterator<String> keys = jsonEvent.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// The event is built before its key is checked, so the value must be an array even
				// when the key names no type and the event is then dropped.
				Event event = new Event(jsonEvent.optJSONArray(key));
				try {
					events.put(Event.Type.valueOf(key), event);
				} catch (IllegalArgumentException e) {
					Log.e("ERROR - Event type", "Manjka event type: " + key);
				}
			}
		}
		return events;
	}

	@Override
	public String toString() {
		return "[Actions:" + actionNames + "]";
	}

	public static class EventCondition {

		private final String name;
		private final String actionName;

		EventCondition(String name, String actionName) {
			this.name = name;
			this.actionName = actionName;
		}

		public String getName() {
			return name;
		}

		public String getActionName() {
			return actionName;
		}

		@Override
		public String toString() {
			return String.format(Locale.ENGLISH, "condition: %s => action: %s] %s", name, actionName, super.toString());
		}

	}

}
