/*
 * Holds one action parameter read from an object with Type and Value fields; Type is one of Const,
 * Data or DataParam and the value is kept as a string.
 */
package com.weldenix.android.magicviewcontroller.actions;

import org.json.JSONObject;

public class Parameter {

	private static final String TYPE_KEY = "Type";
	private static final String VALUE_KEY = "Value";

	public enum Type {
		Const, Data, DataParam
	}

	private final String name;
	private final Type type;
	private final String value;

	public Parameter(String name, JSONObject params) {
		this.name = name;
		// params must be non-null and its Type must exactly match a constant, or this throws; a
		// missing Value becomes an empty string.
		this.type = Type.valueOf(params.optString(TYPE_KEY));
		this.value = params.optString(VALUE_KEY);
	}

	public String getName() {
		return name;
	}

	public boolean isType(Type type) {
		return this.type == type;
	}

	public Type getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "[Type:" + type.toString() + ",Value:" + value + "]";
	}

}
