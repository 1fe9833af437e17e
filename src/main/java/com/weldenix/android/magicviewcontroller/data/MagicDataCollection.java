package com.weldenix.android.magicviewcontroller.data;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads JSONArray data by reflection from classes named prefix + "." + name.
 */
public class MagicDataCollection {
    public interface Data {
        JSONArray getData();
    }

    public interface DataWithParams {
        JSONArray getData(JSONObject parameters);
    }

    private static final String TAG = "MagicDataCollection";

    private final String dataClassesPrefix;

    public MagicDataCollection() {
        // Passes a null context, so the settings instance must already exist.
        MagicApplicationSettings settings = MagicApplicationSettings.getInstance(null);
        dataClassesPrefix = settings.getDataClassesPrefix();
    }

    /**
     * Gets JSONArray data from the data class with the given name under the data classes prefix
     *
     * @param functionName Name of the Class that we want
     * @return JSONArray
     */
    public JSONArray getDataForClassName(String functionName) {
        return getDataForClassName(functionName, null);
    }

    /**
     * Like {@link MagicDataCollection#getDataForClassName} with support for parameters
     * @param functionName Name of the Class that we want
     * @param parameters JSONObject to send to Class
     * @return JSONArray JSON array of objects where data can be gathered
     */
    public JSONArray getDataForClassName(String functionName, JSONObject parameters) {
        Class<?> dataClass = findClass(functionName);
        if (dataClass != null) {
            try {
                // A no-argument constructor is required. DataWithParams is tested first, so a
                // class that implements both interfaces receives the parameters.
                Object dataObject = dataClass.newInstance();
                if (dataObject instanceof DataWithParams) {
                    DataWithParams dwp = (DataWithParams) dataObject;
                    return dwp.getData(parameters);
                } else if (dataObject instanceof Data) {
                    Data d = (Data) dataObject;
                    return d.getData();
                }
            } catch (InstantiationException | IllegalAccessException e) {
                MagicUtils.showException(e);
            }
        } else {
            MagicUtils.logd(TAG, "The class: " + functionName + " does not exists!");
        }
        return null;
    }

    /**
     * Tries to find needed Class object based on name passed as parameter
     *
     * @return Class object otherwise null
     */
    private Class<?> findClass(String functionName) {
        // Without a configured prefix no class is looked up at all, and null is returned.
        if (dataClassesPrefix != null) {
            try {
                return Class.forName(dataClassesPrefix + "." + functionName);
            } catch (ClassNotFoundException e) {
                MagicUtils.showException(e);
            }
        }
        return null;

    }

}
