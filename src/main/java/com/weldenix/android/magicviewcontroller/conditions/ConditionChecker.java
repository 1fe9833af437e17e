/*
 * Looks up a named condition and evaluates it against a JSON object.
 */
package com.weldenix.android.magicviewcontroller.conditions;

import org.json.JSONObject;

public interface ConditionChecker {

    ConditionCheckValue isValid(String conditionName, JSONObject json);
}
