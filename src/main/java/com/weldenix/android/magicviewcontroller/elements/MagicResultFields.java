/*
 * Keeps a map of named result fields built from a JSON array of field definitions. setResultFields
 * splits each definition into side maps and seeds the values. updateResultFields then resolves
 * each defined field from login or location tokens, constants, the current data or its initial
 * value. setValue checks input against max length and decimal type, while merge copies results in
 * without checks. The getters export the map as JSON, and one of them also converts strings to the
 * declared field types.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;

import com.weldenix.android.magicviewcontroller.MagicLocation;
import com.weldenix.android.magicviewcontroller.MagicLogin;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicResultFields {

    /**
     * The live values; keys come from initial values, updateResultFields, setValue and merge, and
     * a value may be any object, including parsed JSON.
     */
    private Map<String, Object> resultFields = new HashMap<>();
    private static final String DECIMAL_TYPE = "decimal";
    private static final String CONST_TYPE = "const";
    private static final String CONST_JSON_TYPE = "constJson";
    private static final String JSON_TYPE = "json";
    private Context context = null;

    /**
     * fieldTypes only drives the conversion in getResultFieldsJsonWithTypes, while entryTypes
     * drives the const, constJson, json and decimal handling; they come from different definition
     * keys.
     */
    private Map<String, String> fieldTypes = new HashMap<>();
    /**
     * Per field, the fieldValue string: either a field looked up in the current data or one of the
     * ARB_ tokens.
     */
    private Map<String, Object> fieldValues = new HashMap<>();
    private Map<String, Integer> maxLengths = new HashMap<>();
    private Map<String, String> entryTypes = new HashMap<>();
    private Map<String, String> initialValues = new HashMap<>();
    private Map<String, String> initialSources = new HashMap<>();

    public MagicResultFields(Context cont) {
        context = cont;
    }

    /**
     * Looks only at the value map, so defined fields that have no value yet don't count.
     */
    public boolean isEmpty() {
        return getResultFields().isEmpty();
    }

    public void setResultFields(JSONArray resFields) {
        // A null array changes nothing; any other array replaces every definition and value, so
        // fields missing from it are dropped.
        if(resFields == null) {
            return;
        }

        Map<String, Object> newFields = new HashMap<>();
        Map<String, String> newFieldTypes = new HashMap<>();
        Map<String, Object> newFieldValues = new HashMap<>();
        Map<String, Integer> newMaxLengths = new HashMap<>();
        Map<String, String> newEntryTypes = new HashMap<>();
        Map<String, String> newInitialValues = new HashMap<>();
        Map<String, String> newInitialSources = new HashMap<>();

        for(int k = 0; k < resFields.length(); k++) {
            JSONObject field = resFields.optJSONObject(k);
            // A repeated fieldName overwrites the earlier entry in each map, but only in the maps
            // the later entry sets.
            String fieldName = field.optString("fieldName");
            String fieldType = field.optString("fieldType", null);

            if (fieldType != null) {
                newFieldTypes.put(fieldName, fieldType);
            }

            String initialValue = field.optString("initialValue", null);

            if(initialValue != null) {
                newFields.put(fieldName, initialValue);
                newInitialValues.put(fieldName, initialValue);
            }

            String initialSource = field.optString("initialSource", null);

            if(initialSource != null) {
                newInitialSources.put(fieldName, initialSource);
            }
            // Stored for every field, as an empty string when absent, so updateResultFields visits
            // each defined field.
            newFieldValues.put(fieldName, field.optString("fieldValue"));

            int maxLength = field.optInt("maxLength", -1);
            if(maxLength != -1) {
                newMaxLengths.put(fieldName, maxLength);
            }

            String entryType = field.optString("entryType", null);
            if(entryType != null) {
                newEntryTypes.put(fieldName, entryType);
            }
        }

        replaceResultFields(newFields);
        setFieldTypes(newFieldTypes);
        setFieldValues(newFieldValues);

        maxLengths = newMaxLengths;
        entryTypes = newEntryTypes;
        initialValues = newInitialValues;
        initialSources = newInitialSources;

        // Resolves values with no data yet, so initial values and tokens are in place at once.
        updateResultFields(null);
    }

    public void updateResultFields(JSONObject curData) {
        // The union of both key sets. The instanceof check below skips keys with no fieldValue, so
        // values added only by setValue or merge stay as they are.
        Set<String> keySet = new HashSet<>();
        keySet.addAll(getResultFields().keySet());
        keySet.addAll(getFieldValues().keySet());

        for(String key : keySet) {

            if (getFieldValues().get(key) instanceof String) {
                String value = (String) getFieldValues().get(key);
                Object newValue = value;
                String initialValue = initialValues.get(key);
                String initialSource = initialSources.get(key);
                String initialSourceValue = JSONUtils.getValueForField(curData, initialSource);

                // Token checks come first and ignore case, so a fieldValue of "arb_username"
                // yields the stored username whatever the entry type.
                if (value.equalsIgnoreCase("ARB_USERNAME")) {
                    newValue = MagicLogin.getUsername(context);
                }
                else if (value.equalsIgnoreCase("ARB_PASSWORD")) {
                    newValue = MagicLogin.getPassword(context);
                }
                else if (value.equalsIgnoreCase("ARB_LONGITUDE")) {
                    newValue = MagicLocation.getInstance(context).getLongitude();
                }
                else if (value.equalsIgnoreCase("ARB_LATITUDE")) {
                    newValue = MagicLocation.getInstance(context).getLatitude();
                }

                else if(isConstField(key)) {
                    // constant fields keep their configured value
                }

                else if(isConstJsonField(key)) {
                    // A constJson field parses its own fieldValue text as JSON, for example
                    // "[1,2]" into a JSONArray; const fields keep the text unchanged.
                    newValue = parseJsonValue(value);
                }

                else if (curData == null) {
                    Object existingValue = getValue(key);

                    // An empty string is no value, nor is a json field's initial value before it is
                    // parsed.
                    if(existingValue != null && !(existingValue instanceof String && (MagicUtils.isStringNullOrEmpty((String)existingValue)
                            || isJsonField(key) && existingValue.equals(initialValue)))) {
                        newValue = existingValue;
                    }

                    else if(!MagicUtils.isStringNullOrEmpty(initialSource)) {
                        // A field with an initialSource gets null here, which writes nothing and
                        // waits for a later call with data.
                        newValue = null;
                    }

                    else if(isJsonField(key) && initialValue != null) {
                        // Example: entryType json with initialValue "[1,2]" is seeded as text by
                        // setResultFields; lacking an initialSource, it is replaced here by a
                        // JSONArray.
                        newValue = parseJsonValue(initialValue);
                    }

                    else {
                        newValue = initialValue;
                    }
                } else {
                    // With data, the fieldValue field is looked up in curData. A missing or empty
                    // result falls back to the existing value, and only when there is none to the
                    // value found at initialSource.
                    if (JSONUtils.dataContainsField(curData, value)) {
                        newValue = JSONUtils.getObjectForField(curData, value, -1);
                    }
                    else {
                        newValue = null;
                    }

                    if (newValue == null || (newValue instanceof String && MagicUtils.isStringNullOrEmpty((String)newValue))){
                        Object existingValue = getValue(key);

                        if(existingValue == null) {
                            if (!MagicUtils.isStringNullOrEmpty(initialSourceValue)) {
                                newValue = initialSourceValue;
                            }
                        }
                        else {
                            newValue = existingValue;
                        }
                    }
                }
                // A null result never removes an entry; it only leaves the current value in place.
                if (newValue != null) {
                    getResultFields().put(key, newValue);
                }
            }
        }
    }

    public Map<String, Object> getResultFields() {
        return resultFields;
    }

    private void replaceResultFields(Map<String, Object> newFields) {
        this.resultFields = newFields;
    }

    private Map<String, String> getFieldTypes() {
        return fieldTypes;
    }

    private void setFieldTypes(Map<String, String> fType) {
        this.fieldTypes = fType;
    }

    private Map<String, Object> getFieldValues() {
        return fieldValues;
    }

    private void setFieldValues(Map<String, Object> fValues) {
        this.fieldValues = fValues;
    }

    public Object getValue(String field) {
        Object value = null;
        if(field != null) {
            value = getResultFields().get(field);
        }
        return value;
    }

    /**
     * A missing field gives null: calling toString on the null value throws, and the catch turns
     * that into null.
     */
    public String getValueString(String field) {
        String value = null;
        try {
            value = getValue(field).toString();
        } catch (Exception e) {
            value = null;
        }
        return value;
    }

    /**
     * A null field returns true and stores nothing. Only non-empty strings are checked, so empty
     * strings and non-string values are always stored. With maxLength 5, "abcdef" returns false
     * and the old value stays.
     */
    public boolean setValue(String field, Object fieldValue) {
        boolean valid = true;
        if(field != null) {
            int maxLength = getMaxLength(field);

            if (fieldValue instanceof String) {
                String strValue = (String) fieldValue;

                if (strValue.length() > 0) {
                    valid = (maxLength <= -1) || (strValue.length() <= maxLength);
                    if (valid) {
                        valid = isValidValue(field, strValue);
                    }
                }
            }

            if (valid) {
                getResultFields().put(field, fieldValue);
            }
        }
        return valid;
    }

    public void remove(String field) {
        if(field != null) {
            getResultFields().remove(field);
        }
    }

    /**
     * Only the decimal entry type is checked; every other type accepts any text.
     */
    private boolean isValidValue(String field, String fieldValue) {
        boolean valid = true;
        if(hasType(field, DECIMAL_TYPE)) {
            valid = isDecimal(fieldValue);
        }
        return valid;
    }

    private boolean isConstField(String field) {
        return hasType(field, CONST_TYPE);
    }

    private boolean isConstJsonField(String field) {
        return hasType(field, CONST_JSON_TYPE);
    }

    private boolean isJsonField(String field) {
        return hasType(field, JSON_TYPE);
    }

    /**
     * Reads entryTypes, not fieldTypes, and a field with no entryType matches no type.
     */
    private boolean hasType(String field, String type) {
        String entryType = entryTypes.get(field);
        boolean result = false;
        if(entryType != null) {
            result = entryType.equals(type);
        }
        return result;
    }

    /**
     * Tries an object first, then an array. Text that is neither, such as "abc", becomes the empty
     * string rather than null, so it is still stored.
     */
    private Object parseJsonValue(String stringValue) {
        Object value = null;
        try {
            value = new JSONObject(stringValue);
        } catch (JSONException ex) {
            try {
                value = new JSONArray(stringValue);
            } catch (JSONException ex2) {
                value = "";
            }
        }
        return value;
    }

    /**
     * The locale's decimal separator becomes a dot first, so where that separator is a comma "3,5"
     * reads as 3.5.
     */
    public boolean isDecimal(String strNum) {
        try {
            Double.parseDouble(strNum.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.'));
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private int getMaxLength(String field) {
        return maxLengths.containsKey(field) ? maxLengths.get(field) : -1;
    }

    public Map<String, Object> expandAllFields() {
        return JSONUtils.expandAllFields(getResultFields());
    }

    public JSONObject getResultFieldsJson() {
        JSONObject newResultFields = null;
        try {
            newResultFields = JSONUtils.convertMapToJson(expandAllFields());
        } catch (JSONException e) {
            newResultFields = new JSONObject();
        }
        return newResultFields;
    }

    /**
     * Converts string values by the prefix of the declared fieldType. int uses Integer.decode, so
     * "0x1F" gives 31. boolean is true only for a decoded 1, so "1" is true and "2" false. double
     * uses parseDouble. Non-string values and untyped fields pass through, and a string that fails
     * to parse raises NumberFormatException, which the JSONException catch does not cover.
     */
    public JSONObject getResultFieldsJsonWithTypes() {

        Map<String, Object> typeResultFields = new HashMap<String, Object>();
        Iterator<String> fieldIterator = getResultFields().keySet().iterator();

        while (fieldIterator.hasNext()) {

            String currentField = fieldIterator.next();
            Object fieldValue = getValue(currentField);

            String type = getFieldTypes().get(currentField);
            if (type != null) {

                if (fieldValue instanceof String) {
                    String strFieldValue = (String) fieldValue;

                    if (type.startsWith("int")) {
                        fieldValue = Integer.decode(strFieldValue);
                    } else if (type.startsWith("boolean")) {
                        fieldValue = Integer.decode(strFieldValue) == 1;
                    } else if (type.startsWith("double")) {
                        fieldValue = Double.parseDouble(strFieldValue);
                    }
                }
            }

            typeResultFields.put(currentField, fieldValue);
        }

        typeResultFields = JSONUtils.expandAllFields(typeResultFields);
        JSONObject newResultFields = null;

        try {
            newResultFields = JSONUtils.convertMapToJson(typeResultFields);
            newResultFields = JSONUtils.combineArraysInMap(newResultFields);
        } catch (JSONException e) {
            newResultFields = new JSONObject();
        }
        return newResultFields;
    }

    /**
     * Copies every key of the result over the current values without setValue's length and decimal
     * checks; a null result changes nothing.
     */
    public void merge(JSONObject result) {
        if(result == null) {
            return;
        }
        for(Iterator<String> iter = result.keys(); iter.hasNext();) {
            String key = iter.next();
            Object value = result.opt(key);
            resultFields.put(key, value);
        }
    }

}
