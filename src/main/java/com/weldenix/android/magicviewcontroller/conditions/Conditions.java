package com.weldenix.android.magicviewcontroller.conditions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Holds every condition from the conditions JSON, keyed by name; a null JSON leaves the map empty.
 */
public class Conditions implements ConditionChecker {
    private final Map<String, Condition> conditions;

    /**
     * Creating a <code>Conditions</code> object requires a JSON with all conditions,
     * keyed by condition name.
     *
     * @param conditions      Conditions JSON
     */
    public Conditions(JSONObject conditions) {
        this.conditions = new HashMap<>();
        if (conditions != null) {
            parseConditions(conditions);
        }
    }

    private void parseConditions(JSONObject json) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A non-object entry gives a null JSON here, which the Condition constructor then
            // dereferences.
            JSONObject conditionJson = json.optJSONObject(key);
            Condition condition = new Condition(key, conditionJson);
            conditions.put(key, condition);
        }
    }

    /**
     * Get the all loaded <code>Condition</code>.
     */
    public Map<String, Condition> getAll() {
        // Returns the live map, not a copy, so changes made by callers affect later checks.
        return conditions;
    }

    /**
     * Get the <code>Condition</code> by conditionName.
     */
    private Condition getCondition(String conditionName) {
        return conditions.get(conditionName);
    }

    /**
     * ConditionsChecker checks if condition for given JSON object is valid.
     *
     * @param conditionName condition name
     * @param json          json with fields to check
     * @return <code>ConditionCheckValue</code> telling whether the condition was checked and is valid
     */
    @Override
    public ConditionCheckValue isValid(String conditionName, JSONObject json) {
        // A name that was not loaded gives an unchecked result.
        Condition condition = getCondition(conditionName);
        return condition != null ? condition.check(json) : new ConditionCheckValue();
    }
}
