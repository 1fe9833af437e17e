/*
 * Single hook through which events are reported, each tagged with a CallbackType and carrying a
 * variable list of parameters.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;

public interface MagicCallback {

    enum CallbackType {
        SHOULD_FETCH_DATA,
        WILL_FETCH_DATA,
        DID_FETCH_DATA,
        ERROR_FETCHING_DATA,
        SHOULD_SHOW_NETWORK_ERROR,
        UPDATING_HEADERS,
        UPDATING_PARAMS,
        SMS_ERROR,
        SMS_SENT,
        SMS_DELIVERED,
        SCREEN_DID_LOAD,
        SCREEN_DID_APPEAR,
        SCREEN_ELEMENTS_LOADED,
        SCREEN_WILL_DISAPPEAR,
        PUSH_OPENED_INSIDE,
        PUSH_OPENED_OUTSIDE,
        PUSH_CHANNELS_UPDATED,
        APPLICATION_ACTIVE,
        EXTERNAL_CONTROL_SHOW,
        EXTERNAL_CONTROL_UPDATE,
        LIST_DID_SCROLL,
        CAROUSEL_DID_SCROLL,
        ACTIVITY_RESULT,
        NETWORK_CONNECTION_CHANGE,
        ACTION_TRIGGERED,
        LOCATION_CHANGED,
        TEXT_FIELD_CHANGED
    }

    /**
     * Parameters depend on the type; for example MagicCarousel triggers CAROUSEL_DID_SCROLL with
     * its RecyclerView and the page index.
     */
    Object callback(Context context, CallbackType type, Object... parameters);
}
