/*
 * Holds named, typed values for an element and dispatches string updates to a PropertiesApplier.
 * add keeps the first value for a name, while addAll overwrites existing entries from a JSON
 * object. setProperty does not touch the map; it only forwards the value to the applier method for
 * that name.
 */
package com.weldenix.android.magicviewcontroller.elements;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Properties {

    private final PropertiesApplier applier;
    private final Map<String, Property> properties;

    public Properties(PropertiesApplier applier)
    {
        properties = new HashMap<>();
        this.applier = applier;
    }

    public void add(String name, Object value, Property.Type type)
    {
        // A duplicate name is ignored, so the earliest value wins.
        if(!properties.containsKey(name))
        {
            Property property = new Property(name, value, type);
            properties.put(name, property);
        }
    }

    public void addAll(JSONObject json)
    {
        for(Iterator<String> it = json.keys(); it.hasNext(); )
        {
            String name = it.next();
            Object value = json.opt(name);

            // Values whose class getType does not recognise, such as nested objects, arrays or
            // Long, are skipped.
            Property.Type type = Property.getType(value);
            if(type != Property.Type.UNKNOWN)
            {
                Property property = new Property(name, value, type);
                properties.put(name, property);
            }
        }
    }

    /**
     * Returns the live map, so callers' changes alter this object's state.
     */
    public Map<String, Property> getAll()
    {
        return properties;
    }

    /**
     * The default is stored even when its type is UNKNOWN, because add does not filter types.
     */
    public Property getAndAddIfNeeded(String name, Object defaultValue)
    {
        Property result = properties.get(name);
        if(result != null)
            return result;

        add(name, defaultValue, Property.getType(defaultValue));
        return properties.get(name);
    }

    /**
     * Only nine names are dispatched; width and height go through Integer.parseInt, so "12.5"
     * throws NumberFormatException, and unlisted names are ignored.
     */
    public void setProperty(String name, String value)
    {
        switch(name)
        {
            case "x":
                applier.setLeft(value);
                break;
            case "y":
                applier.setTop(value);
                break;
            case "visible":
                applier.setVisible(value);
                break;
            case "enabled":
                applier.setEnable(value);
                break;
            case "width":
                applier.setWidth(Integer.parseInt(value));
                break;
            case "height":
                applier.setHeight(Integer.parseInt(value));
                break;
            case "color":
                applier.setColor(value);
                break;
            case "backgroundColor":
                applier.setBackgroundColor(value);
                break;
            case "imageNormal":
                applier.setImageNormal(value);
                break;
            default:
                break;
        }
    }
}
