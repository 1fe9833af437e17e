/*
 * Carries one change notice through java.util.Observable. A producer builds it with one of the
 * TYPE_ codes and fills in whichever of the data field, result field, refresh flag or fetched JSON
 * that notice needs. It then calls changeWasMade to hand an argument to every registered observer,
 * which reads mType to choose its reaction.
 */
package com.weldenix.android.magicviewcontroller.elements;

import java.util.Observable;

import org.json.JSONObject;

public class MagicObservable extends Observable {
    public static final int TYPE_ERROR = -1;
    public static final int TYPE_ERROR_NO_RELOAD = -2;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_DATA = 1;
    public static final int TYPE_FETCH = 2;
    public static final int TYPE_RESULT = 3;
    public static final int TYPE_RELOAD_SCREEN = 4;
    public static final int TYPE_FETCH_AND_SCREEN = 5;
    public static final int TYPE_FETCH_LIST_ITEM = 6;
    public static final int TYPE_FACEBOOK_LOGOUT = 7;
    public static final int TYPE_LOGOUT = 8;
    public static final int TYPE_LOCATION_CHANGED = 9;
    public static final int TYPE_FETCH_TRANSLATIONS = 10;
    public static final int TYPE_FACEBOOK_LOGIN = 11;
    public static final int TYPE_FETCH_NO_RELOAD = 12;
    public static final int TYPE_FETCH_APPEND = 13;
    public static final int TYPE_FETCH_UI = 99;

    /**
     * Set by the constructor and public, so observers read the code directly and receive a value
     * outside the TYPE_ list unchanged.
     */
    public int mType = TYPE_NONE;
    private String dataField = null;
    private String resultField = null;
    /**
     * Left null until one of the two setters runs; shouldRefresh treats null the same as false.
     */
    private Boolean refresh = null;
    public JSONObject mFetchedJson = null;

    public MagicObservable(int type) {
        mType = type;
    }

    public void setDataField(String dataField) {
        this.dataField = dataField;
    }

    public String getDataField() {
        return dataField;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public void setResultField(String field) {
        resultField = field;
    }

    public String getResultField() {
        return resultField;
    }

    public void setShouldRefresh(boolean shouldRefresh) {
        refresh = shouldRefresh;
    }

    public boolean shouldRefresh() {
        return refresh != null && refresh;
    }

    public void setFetchedJson(JSONObject json) {
        this.mFetchedJson = json;
    }

    /**
     * setChanged has to come first, because Observable only notifies while its changed flag is set
     * and notifyObservers clears the flag again.
     */
    public void changeWasMade(Object object) {
        setChanged();
        notifyObservers(object);
    }
}
