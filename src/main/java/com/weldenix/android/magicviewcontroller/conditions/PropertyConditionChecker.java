/*
 * Evaluates named conditions from the UI settings by delegating to a Conditions map built once in
 * the constructor.
 */
package com.weldenix.android.magicviewcontroller.conditions;

import android.content.Context;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;

import org.json.JSONObject;

public class PropertyConditionChecker implements ConditionChecker {

    private final Conditions conditions;

    public PropertyConditionChecker(Context context) {
        MagicApplicationSettings settings = MagicApplicationSettings.getInstance(context);
        // A null conditions JSON gives an empty map, so every name then yields an unchecked
        // result.
        JSONObject conditionsJson = settings.getUI().getConditions();

        conditions = new Conditions(conditionsJson);
    }

    @Override
    public ConditionCheckValue isValid(String conditionName, JSONObject usingJson) {
        return conditions.isValid(conditionName, usingJson);
    }

}
