/*
 * Process-wide registry of UI elements, grouped by element type and then by element name. Elements
 * register and unregister under a type. showElement picks the element of the expected type whose
 * name equals the data's "name" field and lets it render into the given root. Only one element is
 * kept per type and name, so registering another with the same name replaces the first.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.view.ViewGroup;

import com.weldenix.android.magicviewcontroller.actions.Events;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ElementsManager {
    /**
     * Created when the class loads; the constructor is private, so this is the only instance.
     */
    private static ElementsManager INSTANCE = new ElementsManager();
    private final Map<String, Map<String, Element>> elementsByType;

    public static ElementsManager getInstance() {
        return INSTANCE;
    }

    public interface Element {
        public String getName();

        public void show(ViewGroup root, JSONObject jsonObject);

        public void update(JSONObject data);

        Events getEvents();
    }

    private ElementsManager() {
        elementsByType = new HashMap<>();
    }

    public void registerElement(String elementType, Element element) {
        Map<String, Element> elements;
        if (!elementsByType.containsKey(elementType)) {
            elements = new HashMap<>();
            elementsByType.put(elementType, elements);
        } else {
            elements = elementsByType.get(elementType);
        }
        elements.put(element.getName(), element);
    }

    public void unregisterElement(String elementType, Element element) {
        if (elementsByType.containsKey(elementType)) {
            Map<String, Element> elements = elementsByType.get(elementType);
            // When the element is the last one of its type, the whole type is dropped.
            if (elements.size() == 1 && elements.containsKey(element.getName())) {
                elementsByType.remove(elementType);
            } else {
                // If the name is not registered for this type, the remove leaves the map
                // unchanged.
                elements.remove(element.getName());
            }
        }
    }

    public void showElement(ViewGroup root, String expectedElementType, JSONObject data) {
        if (elementsByType.containsKey(expectedElementType)) {
            // A missing name yields the empty string, which only matches an element registered
            // under that name; otherwise nothing is shown.
            String elementName = data.optString("name");
            Map<String, Element> elements = elementsByType.get(expectedElementType);
            Element element = elements.get(elementName);
            if (element != null) {
                element.show(root, data);
            }
        }
    }

    public void showElements(ViewGroup root, String expectedElementType, JSONArray dataArray) {
        // A null array shows nothing.
        if (dataArray != null) {
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject data = dataArray.optJSONObject(i);
                showElement(root, expectedElementType, data);
            }
        }
    }
}
