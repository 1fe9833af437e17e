/*
 * Provides the JSON helpers for the app: loading asset files as text or JSONObject, resolving
 * dotted path keys such as "user.tags[1]" against JSON data, reading the configured success and
 * error-message fields, merging, sorting and converting between JSON, maps and Bundles, and plain
 * text file and URL I/O. Path lookups share one syntax: the key is split on dots, and a "[n]"
 * suffix on a token picks an array element. getSuccessFromJson and getErrorMessageFromJson first
 * call dataContainsField and only then getValueForField. Only the asset and private-file methods
 * use the Context given to the constructor; every other method is static and needs no instance.
 * Most failures are reported through MagicUtils or logged, then turned into null, "", false or an
 * empty result.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Used only by the log call in readFileFromUrl.
     */
    private static final String LOG_TAG = "JSONUtils";

    /**
     * Must be non-null before getStringFromFile, writeStringToFile or readFileToString is called,
     * because each dereferences it and none catches a NullPointerException.
     */
    private Context context = null;

    public JSONUtils(Context context) {
        this.context = context;
    }

    /**
     * A missing or unreadable asset gives null content, and then null is returned.
     */
    public JSONObject getJsonFromFile(String fileName){
        String content = getStringFromFile(fileName);

        try {
            // The text may be valid JSON that is not an object, such as an array; the
            // JSONException that raises is reported and the method falls through to null.
            return content == null ? null : new JSONObject(content);
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
        return null;
    }

    /**
     * Reads an asset by its path inside the APK's assets folder and decodes it as UTF-8. It
     * returns null after reporting an IOException, for example when the asset does not exist.
     */
    public String getStringFromFile(String fileName){
        String content = null;
        InputStream is = null;
        Writer writer = null;
        try {

            is = context.getResources().getAssets().open(fileName);

            writer = new StringWriter();

            char[] buffer = new char[1024];

            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            int n;

            // read returns -1 at end of stream and may fill less than the buffer, so only the
            // first n chars are copied; a 2500-char asset takes reads of 1024, 1024 and 452.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            content = writer.toString();

            return content;
        } catch (IOException e) {
            MagicUtils.showException(e);
        }
        finally {
            // The reader wraps this stream, so closing the stream is enough. This block also runs
            // after the return inside try.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    MagicUtils.showException(e);
                }
            }
        }
        return null;
    }

    /**
     * converts a <String, String> map into a JSONObject
     * @param map
     * @return JSONObject
     * @throws JSONException
     */
    @Deprecated
    public static JSONObject getJsonObjectFromMap(Map<String, ?> map) throws JSONException {

        // Each value is cast to String, so a non-String value throws ClassCastException rather
        // than the declared JSONException.
        Iterator<? extends Map.Entry<String, ?>> entries = map.entrySet().iterator();
        JSONObject json = new JSONObject();

        while(entries.hasNext()){
            Map.Entry<String, ?> entry = entries.next();
            json.put(entry.getKey(), (String) entry.getValue());
        }

        return json;
    }

    /**
     * return Boolean value for key from JSON
     * @param json
     * @param key
     * @return
     */
    public static boolean getBoolean(JSONObject json, String key) {
        // opt gives null for a missing key, which ends in false. A String is false only for "0" or
        // any casing of "false", so "FALSE" gives false and "yes" gives true. An Integer is true
        // when non-zero; any other type gives false.
        Object value = json.opt(key);

        if(value instanceof Boolean) {
            return (Boolean) value;
        }

        if(value instanceof Integer) {
            return (Integer) value != 0;
        }

        if(value instanceof String) {
            return !"0".equals(value) && !"false".equalsIgnoreCase((String) value);
        }

        return false;
    }

    /**
     * The field name and error codes come from the settings singleton. A missing field name, a
     * null json or a field absent from json all count as success.
     */
    public static boolean getSuccessFromJson(JSONObject json) {
        MagicApplicationSettings settings = MagicApplicationSettings.getInstance(null);
        String errorCodeKeyName = settings.getSuccessField();
        if(!TextUtils.isEmpty(errorCodeKeyName) && json != null && JSONUtils.dataContainsField(json, errorCodeKeyName)) {
            String value = JSONUtils.getValueForField(json, errorCodeKeyName);
            // With error codes configured, the response fails only when the field's value parses
            // to one of them: codes {401, 500} and value "500" give false, and "200" gives true.
            int[] errorCodes = settings.getApiErrorCodes();
            if(errorCodes != null) {
                for(int code : errorCodes) {
                    try{
                        // Parsing happens inside the loop, so a non-numeric value is reported once
                        // per configured code and never matches, which leaves the result true.
                        int errorCode = Integer.parseInt(value);
                        if(errorCode == code) {
                            return false;
                        }
                    } catch(NumberFormatException e) {
                        MagicUtils.showException(e);
                    }
                }
            } else {
                // With no codes, only "1" counts as success. resolveValueForField turns a boolean
                // true into "1", so {"success": true} passes and false, read as "0", fails.
                if(!value.equals("1")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns "" when no error field is configured, json is null or the field is absent. Otherwise
     * it returns the field's value, which is also "" when that value is JSON null.
     */
    public static String getErrorMessageFromJson(JSONObject json) {
        MagicApplicationSettings settings = MagicApplicationSettings.getInstance(null);
        String errorMessageKeyName = settings.getErrorMessageField();
        if(!TextUtils.isEmpty(errorMessageKeyName) && json != null && JSONUtils.dataContainsField(json, errorMessageKeyName)) {
            return JSONUtils.getValueForField(json, errorMessageKeyName);
        }
        return "";
    }

    /**
     * return if the key provided is available in data
     * @param data
     * @param key
     * @return
     */
    public static boolean hasValueForField(JSONObject data, String key) {
        try {
            JSONUtils.resolveValueForField(data, key, -1);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    /**
     * resolve the value for the key provided in data
     * @param data
     * @param key
     * @return
     */
    public static String getValueForField(JSONObject data, String key) {
        return getValueForField(data, key, -1);
    }

    /**
     * index is used for arrays reached without a bracket; -1 means "take the first object". A
     * bracket in the key replaces it. Missing paths and malformed brackets both give "".
     */
    public static String getValueForField(JSONObject data, String key, int index) {
        String value = "";

        try {
            value = resolveValueForField(data, key, index);
        } catch (IllegalArgumentException e) {
            return "";
        }

        return value;
    }

    /**
     * Walks the path one token at a time from data. It throws IllegalArgumentException when a step
     * is missing or JSON null, or when a scalar is reached with tokens left. Scalars become text:
     * strings as-is, integers, longs and doubles through toString, booleans as "1" or "0". Trace
     * {"user":{"tags":["a","b"]}} with "user.tags[1]": "user" steps into the object; "tags[1]"
     * sets index 1 and finds the array; 1 < 2 and no tokens remain, so the result is "b".
     */
    private static String resolveValueForField(JSONObject data, String key, int index) throws IllegalArgumentException {
        if(key == null || data == null) {
            return "";
        }
        StringTokenizer st = new StringTokenizer(key,".");
        Object currentObject = data;
        String value = "";

        while (st.hasMoreTokens()) {
            // value is reset on every token, so only the last step's result is returned, and an
            // object or array in mid-path contributes nothing.
            value = "";

            String token = st.nextToken();


            int openSquareBracketsIndex = token.indexOf("[");
            int closeSquareBracketsIndex = token.indexOf("]");

            if(openSquareBracketsIndex != -1 && closeSquareBracketsIndex != -1){

                String keyIndex = token.substring(openSquareBracketsIndex+1,closeSquareBracketsIndex);
                boolean isCurrent = "current".equals(keyIndex);

                if(isCurrent) {
                    // "[current]" in any token ends the walk at once with the whole of data as
                    // JSON text, not the node reached so far.
                    return data.toString();
                }

                // index is not reset afterwards, so arrays reached by later tokens without a
                // bracket use this index as well.
                index = Integer.parseInt(keyIndex);
                token = token.substring(0, openSquareBracketsIndex);
            }

            if(currentObject instanceof JSONObject ){
                JSONObject currentJson = (JSONObject)currentObject;
                // isNull is true both for a missing key and for an explicit JSON null, and both
                // end in the not-found exception below.
                if(currentJson.isNull(token)) {
                    currentObject = null;
                } else {
                    currentObject = currentJson.opt(token);
                }
            }
            if(currentObject == null) {
                // item not found
                throw new IllegalArgumentException("Key not found in data");
            } else if(currentObject instanceof String) {
                value = (String)currentObject;
            } else if(currentObject instanceof Integer || currentObject instanceof Long) {
                value = currentObject.toString();
            } else if(currentObject instanceof Double) {
                value = currentObject.toString();
            } else if(currentObject instanceof Boolean) {
                if((Boolean)currentObject) {
                    value = "1";
                } else {
                    value = "0";
                }
            } else if(currentObject instanceof JSONArray) {
                JSONArray jArray = (JSONArray)currentObject;
                // With no index the walk continues into the first element only if it is an object.
                // Otherwise currentObject becomes null, and the check below throws when tokens
                // remain. At the last token, value stays "".
                if(index == -1) {
                    currentObject = jArray.optJSONObject(0);
                } else {
                    if(index < jArray.length()) {
                        // An in-range element becomes the next node when tokens remain; at the
                        // last token its toString is the result.
                        if(st.hasMoreTokens()) {
                            currentObject = jArray.opt(index);
                        } else {
                            value = jArray.opt(index).toString();
                        }
                    } else {
                        value = "";
                    }
                }
            } else if(currentObject instanceof JSONObject){
                // A nested object at the last token is returned as its JSON text; in mid-path it
                // simply becomes the node for the next token.
                if(!st.hasMoreTokens()) { // if its the end of the tokens (e.g. the json value is a json object)
                    value = currentObject.toString();
                }
            }

            // A string, number or boolean cannot be walked into, so "user.name.first" with a
            // string name fails here rather than returning the name.
            if(st.hasMoreTokens() && !(currentObject instanceof JSONObject) && !(currentObject instanceof JSONArray)) {
                throw new IllegalArgumentException("Key not found in data");
            }
        }
        return value;
    }

    /**
     * Same walk as resolveValueForField, but it returns the node itself instead of text, and a
     * missing step ends the walk with "" instead of throwing. Strings, JSONObjects and JSONArrays
     * come back as objects. Numbers are still turned into strings and booleans into "1" or "0". A
     * non-numeric bracket lets NumberFormatException reach the caller.
     */
    public static Object getObjectForField(JSONObject data, String key, int index) {
        if(key == null || data == null) {
            return "";
        }
        StringTokenizer st = new StringTokenizer(key,".");
        Object currentObject = data;
        Object value = "";

        while (st.hasMoreTokens()) {
            value = "";

            String token = st.nextToken();


            int openSquareBracketsIndex = token.indexOf("[");
            int closeSquareBracketsIndex = token.indexOf("]");

            if(openSquareBracketsIndex != -1 && closeSquareBracketsIndex != -1){

                String keyIndex = token.substring(openSquareBracketsIndex+1,closeSquareBracketsIndex);
                boolean isCurrent = "current".equals(keyIndex);

                if(isCurrent) {
                    // Returns data itself, not its text.
                    return data;
                }

                index = Integer.parseInt(keyIndex);
                token = token.substring(0, openSquareBracketsIndex);
            }

            if(currentObject instanceof JSONObject ){
                JSONObject currentJson = (JSONObject)currentObject;
                if(currentJson.isNull(token)) {
                    currentObject = null;
                } else {
                    currentObject = currentJson.opt(token);
                }
            }
            // value was reset to "" at the top of this iteration, so breaking here returns "".
            if(currentObject == null) {
                // item not found
                break;
            } else if(currentObject instanceof String) {
                value = currentObject;
            } else if(currentObject instanceof Integer || currentObject instanceof Long) {
                value = currentObject.toString();
            } else if(currentObject instanceof Double) {
                value = currentObject.toString();
            } else if(currentObject instanceof Boolean) {
                if((Boolean)currentObject) {
                    value = "1";
                } else {
                    value = "0";
                }
            } else if(currentObject instanceof JSONArray) {
                JSONArray jArray = (JSONArray)currentObject;
                // Without an index, a final array is returned whole, and in mid-path the walk
                // moves to its first element of any type.
                if(index == -1) {
                    if(st.hasMoreTokens()) {
                        currentObject = jArray.opt(0);
                    } else {
                        value = jArray;
                    }
                } else {
                    if(index < jArray.length()) {
                        if(st.hasMoreTokens()) {
                            currentObject = jArray.opt(index);
                        } else {
                            value = jArray.opt(index);
                        }
                    } else {
                        value = "";
                    }
                }
            } else if(currentObject instanceof JSONObject){
                // The object itself is kept, so a path ending on an object returns that
                // JSONObject.
                value = currentObject;
            }
        }
        return value;
    }

    /**
     * Returns a JSONObject based on an existing object.
     *
     * @param bundle the bundle that provides the values
     * @return a JSONObject
     * @throws IllegalArgumentException if a JSONException would have been thrown in the process, this is instead thrown
     */
    public static JSONObject toJsonObject(Bundle bundle) {
        // A non-null bundle always becomes a JSONObject here. A null bundle passes through as
        // null, and the cast of null succeeds.
        try {
            return (JSONObject)toJsonValue(bundle);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot convert bundle to JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Converts recursively: a Bundle becomes a JSONObject, any array (primitive ones too, read by
     * reflection) becomes a JSONArray, and String, Boolean, Integer, Long and Double pass through.
     * Every other type, such as Float or a List, becomes its toString text, so 1.5f is stored as
     * the string "1.5".
     */
    private static Object toJsonValue(final Object value) throws JSONException {
        if(value == null) {
            return null;
        } else if(value instanceof Bundle) {
            Bundle bundle = (Bundle)value;
            JSONObject json = new JSONObject();
            for(String key: bundle.keySet()) {
                // org.json's put with a null value removes the key, so a bundle entry holding null
                // leaves no key in the result.
                json.put(key, toJsonValue(bundle.get(key)));
            }
            return json;
        } else if(value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            int length = Array.getLength(value);
            for(int i= 0; i < length; i++) {
                array.put(i, toJsonValue(Array.get(value, i)));
            }
            return array;
        } else if(value instanceof String || value instanceof Boolean || value instanceof Integer || value instanceof Long
                || value instanceof Double) {
            return value;
        } else { // Some other object type that we will coerce to a string form.
            return value.toString();
        }
    }

    /**
     * verify if data contains the provided field
     * @param json
     * @param field
     * @return whether the data contains the field
     */
    public static boolean dataContainsField(JSONObject json, String field) {
        Object currentObject = json;
        if(field == null || json == null) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(field,".");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();

            int openSquareBracketsIndex = token.indexOf("[");
            int closeSquareBracketsIndex = token.indexOf("]");

            if(openSquareBracketsIndex != -1 && closeSquareBracketsIndex != -1){
                token = token.substring(0, openSquareBracketsIndex);
            }
            if(currentObject instanceof JSONArray) {
                JSONArray array = (JSONArray)currentObject;
                // An empty array stays the current node, then the object step is skipped and
                // currentObject is still non-null.
                if(array.length() > 0) {
                    currentObject = array.opt(0);
                }
            }
            if(currentObject instanceof JSONObject ){
                JSONObject j = (JSONObject)currentObject;
                currentObject = j.opt(token);
            }
            // A missing intermediate key fails at once. A missing final key leaves the loop and
            // reaches the false below.
            if(currentObject == null) {
                if(st.hasMoreTokens()) { // its not the end of the tokens (e.g. the last key)
                    return false;
                }

            }
            if(currentObject != null && !st.hasMoreTokens()) {
                return true;
            }
        }
        return false;
    }


    /**
     * merge two JSONObjects.
     * Objects of the same type under same key overwritten by the newer one.
     * @param a older JSON
     * @param b newer JSON
     * @return JSONObject JSON that represents both a and b
     * @throws org.json.JSONException
     */
    public static JSONObject mergeJsonObjects(JSONObject a, JSONObject b) throws JSONException {
        if(a == null) {
            a = new JSONObject();
        }
        if(b == null) {
            b = new JSONObject();
        }
        JSONObject mergedJson = new JSONObject();
        Iterator<String> keys = a.keys();

        while( keys.hasNext() ){
            String key = keys.next();
            // opt returns JSONObject.NULL for null entries, so a's explicit nulls are copied too.
            mergedJson.put(key, a.opt(key));
        }

        keys = b.keys();

        while( keys.hasNext() ){
            String key = keys.next();
            Object aValue = mergedJson.opt(key);
            Object bValue = b.opt(key);

            if (!mergedJson.has(key)) {//add values if they are not in the old json
                mergedJson.put(key, bValue);
            } else if (aValue instanceof JSONObject && bValue instanceof JSONObject) {//recursive merge
                mergedJson.put(key, mergeJsonObjects((JSONObject) aValue, (JSONObject) bValue));
            } else {
                mergedJson.put(key, bValue);//b will always overwrite
            }
        }
        return mergedJson;
    }

    /**
     * Replace objects in a with matching objects of b by the given field, then append the unmatched objects of b.
     * @param a
     * @param b
     * @param mergeByField
     * @return
     * @throws JSONException
     */
    public static JSONArray mergeJsonArrays(JSONArray a, JSONArray b, String mergeByField) throws JSONException {
        for(int i = 0; i < a.length(); i++) {
            String aFieldValue = a.getJSONObject(i).getString(mergeByField);

            for(int j = 0; j < b.length(); j++) {
                if(b.optJSONObject(j) != null) {
                    JSONObject bJson = b.getJSONObject(j);
                    if(aFieldValue.contentEquals(bJson.getString(mergeByField))) {
                        a.put(i, bJson);
                        // Clearing b's slot keeps one b object from replacing two a elements, and
                        // keeps matched objects out of the append pass below.
                        b.put(j, null);
                        break;
                    }
                }
            }
        }

        // Only b objects that matched nothing are left, and they are appended in b's order.
        for(int i = 0; i < b.length(); i++) {
            if(b.optJSONObject(i) != null) {
                a.put(b.getJSONObject(i));
            }
        }
        return a;
    }

    /**
     * Replace matching objects in an array with the data provided in the merge object
     * @param array JSONArray to merge object into
     * @param mergeObject JSONObject with updated values for items in array
     * @param mergeBy name of field to merge objects by
     * @return merged array of objects
     * @throws JSONException
     */
    public static JSONArray mergeJsonArrayAndObject(JSONArray array, JSONObject mergeObject, String mergeBy) throws JSONException {
        for(int i = 0; i < array.length(); i++) {
            JSONObject arrayItem = array.getJSONObject(i);

            if(arrayItem.getString(mergeBy).contentEquals(mergeObject.getString(mergeBy))) {
                Iterator<String> keys = mergeObject.keys();
                while(keys.hasNext()) {
                    Object key = keys.next();
                    if(key instanceof String) {
                        String keyString = (String)key;
                        // opt gives JSONObject.NULL, not null, for a key set to JSON null, so such
                        // keys are still updated, while absent keys are skipped.
                        if(arrayItem.opt(keyString) != null) {
                            arrayItem.putOpt(keyString, mergeObject.opt(keyString));
                        }
                    }
                }
                // Stores back the same item that was edited in place, so it changes nothing
                // further.
                array.put(i, arrayItem);
                break;
            }
        }
        return array;
    }

    /**
     * sort a JSON array by a given field
     * @param array
     * @param field
     * @param isAscending
     * @return
     */
    public static JSONArray sortJsonArray(JSONArray array, final String field, boolean isAscending) {
        JSONArray sortedArray = new JSONArray();
        List<JSONObject> objList = new ArrayList<JSONObject>();

        for (int i = 0; i < array.length(); i++) {
            try {
                // Elements that are not objects throw here and are skipped, so they are missing
                // from the result.
                objList.add(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }

        Collections.sort(objList, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareByField((JSONObject)a, (JSONObject)b);
            }
            public int compareByField(JSONObject a, JSONObject b){
                Object aObj = a.opt(field);
                Object bObj = b.opt(field);

                // Two numbers compare by value, whole or decimal. Otherwise the values compare as
                // text, and an object lacking the field sorts before one that has it.
                if (aObj instanceof Number && bObj instanceof Number) {
                    return Double.compare(((Number) aObj).doubleValue(), ((Number) bObj).doubleValue());
                } else if(aObj != null && bObj != null) {
                    return aObj.toString().compareTo(bObj.toString());
                } else {
                    return (aObj == null ? 0 : 1) - (bObj == null ? 0 : 1);
                }
            }
        });

        // Descending order is the ascending list read backwards. Objects lacking the field
        // therefore come last, and equal elements, kept in input order by the stable sort, come
        // out reversed.
        if (isAscending) {
            for (int i = 0; i < objList.size(); i++) {
                sortedArray.put(objList.get(i));
            }
        } else {
            for (int i = objList.size() - 1; i >= 0; i--) {
                sortedArray.put(objList.get(i));
            }
        }

        return sortedArray;
    }

    /**
     * converts a Map to a JSONObject.
     * supports multiple layers of nested maps
     *
     * @param map map to convert
     * @return converted map into JSONObject
     * @throws JSONException
     */
    public static JSONObject convertMapToJson(
            Map<String, Object> map
            ) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if (value instanceof Map<?, ?>) {
                jsonObject.put(key, convertMapToJson((Map<String, Object>) value));
            }
            else {
                JSONObject singleValue = new JSONObject();
                singleValue.put(key, value);
                jsonObject = mergeJsonObjects(jsonObject, singleValue);
            }
        }
        return jsonObject;
    }



    /**
     * Compares by reference with the JSONObject.NULL sentinel and returns an empty map for it or
     * after a reported JSONException. A Java null argument still reaches object.keys() and throws
     * NullPointerException, which is not caught.
     */
    public static Map<String,Object> convertJsonToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String,Object>();
        try {

            if (json != JSONObject.NULL) {
                map = convertJsonObjectToMap(json);
            }
        } catch (JSONException e) {
            MagicUtils.showException(e);
        }
        return map;
    }

    /**
     * Each value is converted deeply through convertJsonValue, so nested objects become Maps and
     * arrays become Lists. get returns JSONObject.NULL for JSON nulls, and those stay as that
     * sentinel in the map.
     */
    private static Map<String, Object> convertJsonObjectToMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            value = convertJsonValue(value);

            map.put(key, value);
        }
        return map;
    }

    /**
     * Public as well, and it recurses through convertJsonValue in the same way, so elements come
     * out as Maps, Lists or plain values.
     */
    public static List<Object> convertJsonArrayToList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            value = convertJsonValue(value);
            list.add(value);
        }
        return list;
    }

    /**
     * Ties the object and array converters together; scalars and JSONObject.NULL are returned
     * unchanged.
     */
    private static Object convertJsonValue(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            value = convertJsonArrayToList((JSONArray) value);
        } else if (value instanceof JSONObject) {
            value = convertJsonObjectToMap((JSONObject) value);
        }
        return value;
    }

    /**
     * expand all JSON fields in a Map.
     * ie: if the map contains a key with "." values this function will expand it to a complete key=>value tree.
     *
     * @param fieldsToExpand
     * @return expanded map
     */
    public static Map<String, Object> expandAllFields(Map<String, Object> fieldsToExpand) {
        Map<String, Object> expandedFields = new HashMap<String,Object>();

        for (String key : fieldsToExpand.keySet()) {
            StringTokenizer st = new StringTokenizer(key,".");
            Object value = fieldsToExpand.get(key);

            // The stack yields tokens from the last to the first, so the map is built from the
            // inside out: "a.b.c"=1 gives {c:1}, then {b:{c:1}}, then {a:{b:{c:1}}}.
            Stack<String> keyStackList = new Stack<String>();
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                keyStackList.push(str);
            }

            Map<String, Object> currentMap = new HashMap<String, Object>();
            int level = 0;
            // A key that is empty or made only of dots pushes nothing, leaves an empty map and
            // adds no entry.
            while (!keyStackList.isEmpty()) {
                Map<String, Object> innerMap = new HashMap<String, Object>();
                if (level == 0) {
                    innerMap.put(keyStackList.pop(), value);
                }
                else {
                    innerMap.put(keyStackList.pop(), currentMap);
                }
                currentMap = innerMap;
                level++;
            }
            // mergeMaps returns a fresh map each time, so the result is replaced here and not
            // edited in place.
            expandedFields = mergeMaps(expandedFields, currentMap);
        }
        return expandedFields;
    }


    /**
     * Gathers the value of every key holding both "[" and "]" into one array, in the order keys()
     * yields them. Bracket contents are ignored, and the array is named after the text before "["
     * of the last such key. {"tags[0]":"a","tags[1]":"b","x":1} becomes {"x":1,"tags":["a","b"]}.
     * Other keys are copied unchanged.
     */
    public static JSONObject combineArraysInMap(JSONObject source) throws JSONException {
        JSONObject fieldsToReturn = new JSONObject();
        JSONArray partialArray = new JSONArray();
        Object value;
        String combinedArrayKey = "";

        Iterator<String> keysItr = source.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            value = source.opt(key);

            if (key.contains("[") && key.contains("]")) {
                combinedArrayKey = key.substring(0, key.indexOf("["));
                partialArray.put(value);
            }
            else {
                fieldsToReturn.put(key, value);
            }
        }
        if (partialArray.length() > 0) {
            // The array is added only when a bracketed key was seen, and it replaces any plain key
            // with the same name.
            fieldsToReturn.put(combinedArrayKey, partialArray);
        }

        return fieldsToReturn;
    }

    /**
     * merge new Map into existing Map
     *
     * @param source
     * @param merge
     * @return
     */
    private static Map<String, Object> mergeMaps(Map<String, Object> source, Map<String, Object> merge) {
        Map<String, Object> result = new HashMap<String, Object>(source); // Copy all data from source
        for (Map.Entry<String, Object> entry : merge.entrySet()) {
            String key = entry.getKey();
            Object mergeValue = entry.getValue();
            Object sourceValue = result.get(key);

            // no clash, just override the value in result
            if (null == sourceValue) {
                result.put(key, mergeValue);
            } else {
                // potential clash
                if (sourceValue instanceof Map && mergeValue instanceof Map) {
                    // Both values are maps. This is safe to cast.
                    @SuppressWarnings("unchecked")
                    Map<String, Object> sourceMap = (Map<String, Object>) sourceValue;
                    @SuppressWarnings("unchecked")
                    Map<String, Object> mergeMap = (Map<String, Object>) mergeValue;

                    // recursively override
                    Object mergedValue = mergeMaps(sourceMap, mergeMap);
                    result.put(key, mergedValue);
                } else {
                    // This is a conflict that could cause loss of values.
                    // But if you merge an object into an existing field that already exists, I guess it would be fine
                    result.put(key, mergeValue);
                }
            }
        }
        return result;
    }

    /**
     * Writes to the app's private files directory, replacing any existing file of that name. Any
     * failure, including a failed close, gives false.
     */
    public boolean writeStringToFile(String fileName, String contentToWrite){
        FileOutputStream fOut = null;
        boolean ok = false;
        try {

            //encode the file name so we wont get errors if it has spaces or rather characters
            fileName = URLEncoder.encode(fileName,"UTF-8");
            // The file name is URL-encoded first, so "my file.json" is stored as "my+file.json"
            // and a "/" becomes "%2F". readFileToString applies the same encoding, so callers pass
            // the same raw name to both.
            fOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // getBytes uses the platform default charset, and readFileToString decodes with the
            // same default.
            fOut.write(contentToWrite.getBytes());
            ok = true;
        } catch (Exception e) {
            ok = false;
        }finally{
            if(fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    ok = false;
                }
            }
        }

        return ok;
    }

    /**
     * Reads a private file written by writeStringToFile. On failure the error is reported and
     * whatever was read so far is returned, which is "" when the file does not exist.
     */
    public String readFileToString(String fileName) {
        StringBuilder returnString = new StringBuilder();
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        BufferedReader input = null;
        try {

            //encode the file name so we wont get errors if it has spaces or rather characters
            fileName = URLEncoder.encode(fileName,"UTF-8");
            fIn = context.openFileInput(fileName);
            isr = new InputStreamReader(fIn);
            input = new BufferedReader(isr);
            String line = "";
            // readLine drops line endings and "\n" is appended after each line, so "\r\n" becomes
            // "\n" and the result ends with "\n" even when the file did not.
            while ((line = input.readLine()) != null) {
                returnString.append(line).append("\n");
            }
        } catch (Exception e) {
            MagicUtils.showException(e);
        } finally {
            try {
                if (input != null)
                    input.close();
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
            } catch (Exception e2) {
            }
        }
        return returnString.toString();
    }



    /**
     * Download a file via Url to the String format
     * @param fileURL
     * @return
     */
    public static String readFileFromUrl(String fileURL){
        StringBuilder returnString = new StringBuilder();

        BufferedReader in = null;


        try {
            // MalformedURLException is a subclass of IOException, so a bad address lands in the
            // same catch.
            URL url = new URL(fileURL);
            in = new BufferedReader(
                    new InputStreamReader(url.openStream()));

            String text = "";
            while((text = in.readLine())!= null){
                returnString.append(text).append("\n");
            }
        }
        catch (IOException e){
            MagicUtils.logd(LOG_TAG, "Unable to download" + e.getMessage());
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                  //Cannot close stream
                }
            }
        }
        return returnString.toString();
    }


}
