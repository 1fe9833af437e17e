package com.weldenix.android.magicviewcontroller.data;

import android.content.Context;
import android.text.TextUtils;

import com.weldenix.android.magicviewcontroller.elements.MagicResultFields;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MagicData holds user changed data together with the {@link MagicResultFields}
 */
public class MagicData {
    /**
     * Result fields are created lazily by getMagicResultFields.
     */
    private MagicResultFields resultFields = null;
    private Map<String, Object> userChangedData;
    private final Context context;

    public MagicData(Context context) {
        this.userChangedData = new HashMap<>();
        this.context = context;
    }

    /**
     * Returns the {@link MagicResultFields}, creating them on first use
     * @return {@link MagicResultFields}
     */
    public MagicResultFields getMagicResultFields() {
        if (resultFields == null) {
            resultFields = new MagicResultFields(context);
        }
        return resultFields;
    }

    /**
     * Returns the Map of all results that are
     * {@link MagicData#userChangedData} with field key as tag
     *
     * @see MagicData#userChangedData
     * @return expanded userChangedData Map
     */
    private Map<String, Object> expandUserChangedData() {
        // Keys are passed through JSONUtils.expandAllFields before they are converted to JSON.
        return JSONUtils.expandAllFields(userChangedData);
    }

    /**
     * Gives userChangedData in JSON format
     *
     * @return JSON of user data
     */
    public JSONObject getUserChangedDataJson() {
        // On a JSONException the empty object is returned, not null.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData = JSONUtils.convertMapToJson(expandUserChangedData());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonData;
    }

    /**
     * set data to userChangedData and resultFields
     *
     * @param field Fieldkey
     * @param data  Data to be saved under field key
     */
    public void setUserChangedData(String field, Object data) {
        // An empty or null field key is ignored, so nothing is stored.
        if (!TextUtils.isEmpty(field)) {
            userChangedData.put(field, data);
            // Writes to both stores so that userChangedData and the result fields stay in step.
            getMagicResultFields().setValue(field, data);
        }
    }

    /**
     * remove data of field from both userChangedData and resultFields
     *
     * @param field field to remove
     */
    public void remove(String field) {
        if (field != null) {
            userChangedData.remove(field);
        }
        // Runs even for a null field, because the result fields are asked to remove it on their
        // own.
        getMagicResultFields().remove(field);
    }

}
