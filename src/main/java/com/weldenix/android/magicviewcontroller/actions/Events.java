/*
 * Keeps one Event per Event.Type. The map is filled from a plain events object, which maps type
 * names to action-name arrays, and from a conditionalEvents object, which maps type names to
 * condition arrays. Unknown type names are logged and skipped.
 */
package com.weldenix.android.magicviewcontroller.actions;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Events {

	public static final String EVENTS = "events";
	public static final String CONDITIONAL_EVENTS = "conditionalEvents";

	private final Map<Event.Type, Event> events = new HashMap<Event.Type, Event>();

	public Events() {
	}

	public Events(JSONObject jsonEvents) {
		addEvents(jsonEvents);
	}

	/**
	 * Plain events must go in first: parseConditions attaches conditions to the Event already
	 * stored for a type, and a later addEvents would replace that Event and lose them.
	 */
	public Events(JSONObject jsonEvents, JSONObject conditionalEvents) {
		addEvents(jsonEvents);
		parseConditions(conditionalEvents);
	}

	public void addEvents(JSONObject jsonEvents) {
		if (jsonEvents != null) {
			Iterator<String> keys = jsonEvents.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Event event = new Event(jsonEvents.optJSONArray(key));
				try {
					Event.Type type = Event.Type.valueOf(key);
					events.put(type, event);
				} catch (IllegalArgumentException e) {
					Log.e("ERROR - Event type", "Manjka event type: " + key);
				}
			}
		}
	}

	/**
	 * Shares the other Events' Event objects and replaces this map's event of any type both hold.
	 */
	public void addEvents(Events addEvents) {
		if (addEvents != null) {
			events.putAll(addEvents.getAll());
		}
	}

	private void parseConditions(JSONObject jsonConditionEvents) {

		if (jsonConditionEvents != null) {
			Iterator<String> keys = jsonConditionEvents.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					Event.Type type = Event.Type.valueOf(key);
					// A conditional type with no plain event gets an event of its own.
					Event event = events.get(type);
					if (event == null) {
						event = new Event();
						events.put(type, event);
					}
					event.setConditions(jsonConditionEvents.optJSONArray(key));
				} catch (IllegalArgumentException e) {
					Log.e("ERROR - Event type", "Manjka event type: " + key);
				}
			}
		}
	}

	public Map<Event.Type, Event> getAll() {
		return events;
	}

	/**
	 * A missing type gives a fresh empty Event that is not stored, so callers need no null check
	 * but changes to it are not kept.
	 */
	public Event getEvent(Event.Type type) {
		if (events.get(type) != null) {
			return events.get(type);
		}
		return new Event();
	}

	@Override
	public String toString() {
		return "[" + events + "]";
	}

}
