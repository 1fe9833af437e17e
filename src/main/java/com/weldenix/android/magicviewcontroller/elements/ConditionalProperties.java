/*
 * Chooses element property values from lists of conditions and passes them to a PropertiesApplier.
 * Each property name maps to an array of single-key objects {conditionName: value}, tried in
 * order, and the first checked condition settles the property. If no entry is checked against the
 * element's data, the same list is tried against defaultJson. A chosen value is applied through a
 * switch on the property name.
 */
package com.weldenix.android.magicviewcontroller.elements;

import com.weldenix.android.magicviewcontroller.conditions.ConditionCheckValue;
import com.weldenix.android.magicviewcontroller.conditions.ConditionChecker;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConditionalProperties {
    /**
     * value stays null and matched stays false when no entry reached a decision; matched true with
     * a null value means a checked condition failed.
     */
    private static class ResolvedValue {
        private String value;
        private boolean matched;
    }

    private final Map<String, JSONArray> valuesByProperty;

    private final ConditionChecker conditionChecker;

    private final PropertiesApplier propertiesApplier;

    public ConditionalProperties(JSONObject conditionalProperties, ConditionChecker conditionChecker,
                                 PropertiesApplier propertiesApplier) {
        valuesByProperty = new HashMap<>();
        if (conditionalProperties != null) {
            parseProperties(conditionalProperties);
        }
        this.conditionChecker = conditionChecker;
        this.propertiesApplier = propertiesApplier;
    }

    private void parseProperties(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray conditionalValues = json.optJSONArray(key);
            valuesByProperty.put(key, conditionalValues);
        }
    }

    public Map<String, JSONArray> getAll() {
        return valuesByProperty;
    }

    private JSONArray getValues(String key) {
        JSONArray values = valuesByProperty.get(key);
        if (values != null) {
            return values;
        }
        // Unknown keys give an empty array, so resolveValue returns an undecided result instead of
        // failing.
        return new JSONArray();
    }

    private ResolvedValue resolveValue(String key, JSONObject json) {
        ResolvedValue result = new ResolvedValue();
        JSONArray values = getValues(key);
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            // Only the first key of each entry is read as the condition name.
            String conditionName = value.keys().next();
            ConditionCheckValue checkValue = conditionChecker.isValid(conditionName, json);
            // A checked but invalid condition also ends the search, so later entries are skipped
            // and the default data is not consulted. Example: for [{"a":"red"},{"b":"blue"}], if
            // "a" is checked and invalid the property stays unset, while if "a" is unchecked and
            // "b" is valid the value is "blue".
            if (checkValue.isChecked() && checkValue.isValid()) {
                result.value = value.optString(conditionName);
                result.matched = true;
                break;
            } else if (checkValue.isChecked()) {
                result.matched = true;
                break;
            }
        }
        return result;
    }

    void applyProperties(JSONObject json, JSONObject defaultJson) {
        // With a null json nothing is applied, not even the values from the default data.
        if (json != null) {
            Set<String> propertyKeys = getAll().keySet();

            for (String key : propertyKeys) {
                ResolvedValue resolveValue = resolveValue(key, json);
                if (resolveValue.value == null && !resolveValue.matched) {
                    resolveValue = resolveValue(key, defaultJson);
                }
                if (resolveValue.value != null) {
                    applyProperty(key, resolveValue.value);
                }

            }
        }
    }

    private void applyProperty(String key, String value) {
        // Property names not listed here are ignored.
        switch (key) {
            case "imageNormal":
                propertiesApplier.setImageNormal(value);
                break;
            case "imagePressed":
                propertiesApplier.setImagePressed(value);
                break;
            case "width":
                // width and height values must be integer strings, or parseInt throws
                // NumberFormatException.
                propertiesApplier.setWidth(Integer.parseInt(value));
                break;
            case "height":
                propertiesApplier.setHeight(Integer.parseInt(value));
                break;
            case "x":
                propertiesApplier.setLeft(value);
                break;
            case "y":
                propertiesApplier.setTop(value);
                break;
            case "color":
                propertiesApplier.setColor(value);
                break;
            case "title":
                propertiesApplier.setTitle(value);
                break;
            case "backgroundColor":
                propertiesApplier.setBackgroundColor(value);
                break;
            case "enabled":
                propertiesApplier.setEnable(value);
                break;
            case "visible":
                propertiesApplier.setVisible(value);
                break;
        }
    }
}
