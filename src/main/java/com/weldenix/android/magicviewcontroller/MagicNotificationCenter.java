/*
 * Process-wide Observable singleton that holds objects under generated UUID keys in two separate
 * maps and broadcasts named function calls to its observers. The put methods return the random
 * key, which callers need to fetch the object again. setExternalFunctionCall wraps a name and data
 * into one JSON object and notifies every observer with it.
 */
package com.weldenix.android.magicviewcontroller;

import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONObject;

public class MagicNotificationCenter extends Observable
{
    private MagicNotificationCenter(){}

    private static MagicNotificationCenter instance;

    /**
     * objects and externalObjects are separate namespaces; a key from one is not found in the
     * other.
     */
    private Map<String, Object> objects = new HashMap<String, Object>();
    private Map<String, Object> externalObjects = new HashMap<String, Object>();

    public static synchronized MagicNotificationCenter getInstance()
    {
        if(instance == null)
        {
           instance = new MagicNotificationCenter();
        }
        return instance;
    }

    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    private String generateId()
    {
        return UUID.randomUUID().toString();
    }

    private boolean containsObjectKey(String key)
    {
        return objects.containsKey(key);
    }

    /**
     * Returns null both for unknown keys and for keys stored with a null value.
     */
    Object getObject(String key)
    {
        if(containsObjectKey(key))
            return objects.get(key);

        return null;
    }

    String putObject(Object obj)
    {
        String key = generateId();
        objects.put(key, obj);

        return key;
    }

    boolean containsExternalKey(String key)
    {
        return externalObjects.containsKey(key);
    }

    Object getExternalObject(String key)
    {
        if(externalObjects.containsKey(key))
            return externalObjects.get(key);

        return null;
    }

    String putExternalObject(Object obj)
    {
        String key = generateId();
        externalObjects.put(key, obj);

        return key;
    }

    void putExternalObjectWithKey(String key, Object obj)
    {
        // A null or empty key is ignored and nothing is stored.
        if(!MagicUtils.isStringNullOrEmpty(key))
            externalObjects.put(key, obj);
    }

    public void setExternalFunctionCall(String functionName, JSONObject jsonData)
    {
        JSONObject data = new JSONObject();
        try
        {
            // putOpt skips null values, so a null name or data leaves that field out.
            data.putOpt("FUNCTION_NAME", functionName);
            data.putOpt("FUNCTION_DATA", jsonData);
        }
        catch(Exception ex)
        {
            MagicUtils.showException(ex);
        }

        // Without setChanged, notifyObservers would not notify anyone.
        setChanged();
        notifyObservers(data);
    }

    public static void initInstance()
    {
    }
}
