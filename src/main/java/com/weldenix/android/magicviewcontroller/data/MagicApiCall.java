/*
 * Wraps one network request whose URL may contain {name} placeholders. Callers may set body params
 * and fill the placeholders from an action object, then call start, which hands params and URL to
 * a JSONFetcher with this object as its observer. When the fetcher reports back, update unwraps
 * the response and passes it to the Callback as data or as an error.
 */
package com.weldenix.android.magicviewcontroller.data;

import android.content.Context;
import android.text.TextUtils;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;
import com.weldenix.android.magicviewcontroller.util.JSONFetcher;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicApiCall implements Observer {

    private final MagicApplicationSettings settings;
    private final Context context;

    private final Callback callback;
    private final JSONFetcher.FetchMethod fetchMethod;
    private final String originalUrl;
    private String url;

    private JSONObject params = new JSONObject();


    public MagicApiCall(Context context, JSONFetcher.FetchMethod fetchMethod, String url, Callback callback) {
        this.context = context.getApplicationContext();
        this.settings = MagicApplicationSettings.getInstance(context);
        this.callback = callback;
        this.fetchMethod = fetchMethod;
        this.originalUrl = url;
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setParams(Map<String, String> params) {
        for (String param : params.keySet()) {
            try {
                // Values are copied into the JSON params one at a time, and a key that put rejects
                // is skipped silently.
                this.params.put(param, params.get(param));
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Each call starts again from originalUrl, so placeholders can be filled again with new
     * values. Example: originalUrl "/users/{id}", params {id: "user.id"} and an action object
     * whose user.id is 42 give "/users/42". A URL without braces is left unchanged.
     */
    public void updateUrlWithParams(Map<String, String> params, JSONObject actionObject) {
        if ((params != null) &&
                (originalUrl.contains("{") && originalUrl.contains("}"))) {
            url = originalUrl;
            for (String param : params.keySet()) {
                String value = JSONUtils.getValueForField(actionObject, params.get(param));
                url = url.replace("{" + param + "}", value);
            }
        }
    }

    /**
     * Executes the api call
     */
    public void start() {
        // An empty originalUrl makes start do nothing, so the callback is never called.
        if (!TextUtils.isEmpty(originalUrl)) {
            JSONFetcher jsonFetcher = new JSONFetcher(context, this, params);
            jsonFetcher.setFetchMethod(fetchMethod);
            jsonFetcher.executeAsyncTask(url);
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        if (callback != null && observable instanceof MagicObservable) {
            MagicObservable mObservable = (MagicObservable) observable;
            Object responseObject = o;
            // A Map response carries its payload under "DATA".
            if (responseObject instanceof Map) {
                responseObject = ((Map<String, Object>) responseObject).get("DATA");
            }
            String rootDataField = settings.getRootDataField();
            // When the settings name a root data field and it is present and not null, the
            // response is narrowed to that inner object; optJSONObject yields null if it is not an
            // object.
            if (rootDataField != null && responseObject instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) responseObject;
                if (!jsonObject.isNull(rootDataField)) {
                    responseObject = jsonObject.optJSONObject(rootDataField);
                }
            }

            // Notifications of any other type are ignored.
            switch (mObservable.mType) {
                case MagicObservable.TYPE_FETCH:
                    callback.onDone(responseObject);
                    break;
                case MagicObservable.TYPE_ERROR:
                    callback.onError();
                    break;
            }
        }
    }

    public interface Callback {
        void onDone(Object obj);

        void onError();
    }
}
