/*
 * A named property holding a value and its detected Type, plus a mutable flag recording whether a
 * condition was set. Name, type and value are fixed at construction.
 */
package com.weldenix.android.magicviewcontroller.elements;

public class Property {

    public Property(String name, Object value, Type type)
    {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    private final String name;
    private final Type type;
    private final Object value;
    private boolean conditionSet = false;

    public enum Type
    {
        UNKNOWN,
        String,
        Integer,
        Boolean,
        Double;
    }

    public Object getValue()
    {
        return value;
    }

    public boolean isConditionSet()
    {
        return conditionSet;
    }

    public void setCondition(boolean set)
    {
        conditionSet = set;
    }

    /**
     * Checks exact wrapper classes only, so Long or Float values yield UNKNOWN.
     */
    public static Type getType(Object value)
    {
        if(value instanceof String)
            return Type.String;
        if(value instanceof Integer)
            return Type.Integer;
        if(value instanceof Boolean)
            return Type.Boolean;
        if(value instanceof Double)
            return  Type.Double;
        return Type.UNKNOWN;
    }

    /**
     * Formats as [Name:n,Type:t,Value:v,Condition set:Y] or N.
     */
    @Override
    public String toString() {
        return "[Name:" + name + ",Type:" + type.toString() + ",Value:" + value.toString() + ",Condition set:"
                + (conditionSet ? "Y" : "N") + "]";
    }
}
