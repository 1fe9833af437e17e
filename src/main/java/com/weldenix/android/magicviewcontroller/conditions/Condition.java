/*
 * Holds one condition read from JSON and tests it against a data object. check takes the string at
 * dataField, or, for a field ending in ".count", the length of the array that field names. It
 * compares that string with valueOrFrom, where "null" and "$null" mean the field must be empty,
 * and the negative flag inverts the outcome. The returned ConditionCheckValue separates no
 * decision (unchecked) from a valid or invalid decision.
 */
package com.weldenix.android.magicviewcontroller.conditions;

import android.text.TextUtils;
import android.util.Log;

import com.weldenix.android.magicviewcontroller.data.MagicDataCollection;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class Condition {

    private final static String conditionIdKey = "conditionID";
    private final static String conditionTypeIdKey = "conditionTypeID";
    private final static String conditionTypeValueKey = "conditionTypeValue";
    private final static String negativeKey = "negative";
    private final static String valueOrFromKey = "valueOrFrom";
    private final static String toKey = "to";
    private static final String dataFieldKey = "dataField";
    private static final String countSuffix = ".count";

    private final String name;
    private final Type type;
    private final int id;
    private final int typeId;
    private final boolean negative;
    private final String valueOrFrom;
    private final String to;
    private final String dataField;

    public enum Type {
        UNKNOWN, Normal
    }

    Condition(String name, JSONObject conditionJson) {
        this.name = name;
        Type _type = Type.UNKNOWN;
        try {
            // optString gives an empty string for a missing key, and valueOf rejects that with
            // IllegalArgumentException, so missing, unknown and wrongly cased type names all end
            // as UNKNOWN.
            _type = Type.valueOf(conditionJson.optString(conditionTypeValueKey));
        } catch (IllegalArgumentException e) {
            Log.e("ERROR - Action type", "Manjka action type: " + conditionJson.optString(conditionTypeValueKey));
        }
        type = _type;
        // Missing keys fall back to 0, false or the empty string, so none of the string fields is
        // null.
        id = conditionJson.optInt(conditionIdKey);
        typeId = conditionJson.optInt(conditionTypeIdKey);
        negative = conditionJson.optBoolean(negativeKey);
        valueOrFrom = conditionJson.optString(valueOrFromKey);
        to = conditionJson.optString(toKey);
        dataField = conditionJson.optString(dataFieldKey);
    }

    ConditionCheckValue check(JSONObject json) {
        ConditionCheckValue checkValue = new ConditionCheckValue();
        // countOf returns null unless dataField ends in ".count", and TextUtils.isEmpty treats
        // null as empty, so ordinary fields fall through to the field lookup.
        String value = countOf(json);
        if (TextUtils.isEmpty(value)) {
            value = JSONUtils.getValueForField(json, getDataField());
        }

        boolean isValid = false;

        if ("null".equals(getValueOrFrom()) || "$null".equals(getValueOrFrom())) {
            if (TextUtils.isEmpty(value)) {
                isValid = true;
                checkValue.setChecked(true);
            }
        } else if (getValueOrFrom().equals(value)) {
            isValid = true;
            checkValue.setChecked(true);
        }

        // Without negative, only a match is checked, and then always as valid. With negative every
        // result is checked: a match becomes invalid and a miss becomes valid. Example: items
        // holds 2 entries, valueOrFrom is "3" and negative is true, so isValid flips from false to
        // true and the result is checked and valid.
        if (isNegative()) {
            isValid = !isValid;
            if (isValid) {
                checkValue.setChecked(true);
            }
        }

        if (checkValue.isChecked()) {
            checkValue.setValid(isValid);
        }
        return checkValue;
    }

    private String countOf(JSONObject json) {
        String value = getDataField();
        // Example: "items.count" is cut to "items". The array found there, or else the array
        // returned by the data class named "items", gives a count such as "4". The data class
        // lookup returns a JSONArray or null, so the cast holds.
        if (value != null && value.endsWith(countSuffix)) {
            String fieldName = value.substring(0, value.length() - countSuffix.length());
            Object array = JSONUtils.getObjectForField(json, fieldName, -1);
            if (!(array instanceof JSONArray)) {
                array = new MagicDataCollection().getDataForClassName(fieldName);
            }
            if (array != null) {
                return Integer.toString(((JSONArray) array).length());
            }
        }
        return null;
    }


    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public boolean isOfType(Type type) {
        return this.type == type;
    }


    public Type getType() {
        return type;
    }


    public int getTypeId() {
        return typeId;
    }

    private boolean isNegative() {
        return negative;
    }

    private String getValueOrFrom() {
        return valueOrFrom;
    }


    public String getTo() {
        return to;
    }

    private String getDataField() {
        return dataField;
    }

    @Override
    public String toString() {
        return "[Name:" + name + ",Type:" + type.toString() + ",ValueOrFrom:" + valueOrFrom + (negative ? ",NEGATIVE" : "") + "]";
    }


}
