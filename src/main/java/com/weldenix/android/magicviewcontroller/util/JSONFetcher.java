package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.elements.MagicCallback;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFetcher
extends AsyncTask<String, JSONObject, JSONObject>
{
    private static final String TAG = "JSONFetcher";

    public static enum FetchMethod
    {
        UNKNOWN, GET, POST, PUT, DELETE
    }

    private Context             context;
    private MagicObservable     observable;
    private FetchMethod         fetchMethod = FetchMethod.UNKNOWN;
    private String              url         = null;
    private Exception           fetchException = null;
    private JSONObject          jsonParams  = null;

    private String              cacheName   = null;
    private JSONObject          params      = null;
    private String              appKeyName  = null;
    private String              appKey      = null;
    private String              appVersion  = null;
    private String              name        = null;

    public JSONFetcher(Context context, Observer observer)
    {
        this(context, observer, null);
    }

    public JSONFetcher(Context context, Observer observer, JSONObject jsonParams)
    {
        this(context, observer, MagicObservable.TYPE_FETCH, jsonParams, null, null, null);
    }


    public JSONFetcher(Context context, Observer observer, int type, JSONObject jsonParams, String jsonFileName, JSONObject params, String name)
    {
        initObservable(observer, type);
        this.jsonParams = jsonParams;
        this.cacheName = jsonFileName;
        this.params = params;

        this.context = context;
        this.name = name;
        loadAppSettings();
        MagicUtils.logd(TAG, "Init by: " + this.context.toString());
    }

    private void initObservable(Observer observer, int type)
    {
        this.observable = new MagicObservable(type);
        if (observer != null) this.observable.addObserver(observer);
    }

    private void loadAppSettings()
    {
        MagicApplicationSettings prefs = MagicApplicationSettings.getInstance(this.context);
        if (prefs.isHttpAppKeyRequired())
        {
            this.appKeyName = prefs.getHttpAppKeyName();
            this.appKey = prefs.getHttpAppKey();
            this.appVersion = prefs.getHttpAppVersion();
        }
    }

    // public methods

    public void setFetchMethod(FetchMethod method)
    {
        this.fetchMethod = method;
    }
    public FetchMethod getFetchMethod()
    {
        return this.fetchMethod;
    }

    /**
     * A wrapper method for executing asyncTask on thread pool executor
     */
    public void executeAsyncTask(String... strings)
    {
        // Always execute on the thread pool executor
        super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strings);
    }

    /**
     * Actual background task implementation
     */
    @Override
    protected JSONObject doInBackground(String... urls)
    {
        MagicUtils.logd(TAG, "In background by: " + this.context.toString());
        // urls[0] holds the value from execute parameter
        this.url = urls[0];

        JSONObject jsonPreFecthedData = null;

        // before data fetch
        Object preFetchedCallbackValue = MagicActivity.triggerCallback(this.context, MagicCallback.CallbackType.WILL_FETCH_DATA, this.url, this.fetchMethod, this.jsonParams);
        // A String from WILL_FETCH_DATA replaces the url used for every later callback and the
        // request; a JSONObject is pre-fetched data shown before or instead of fetching.
        if (preFetchedCallbackValue instanceof String)
        {
            this.url = (String)preFetchedCallbackValue;
        }
        else
        if (preFetchedCallbackValue instanceof JSONObject)
        {
            jsonPreFecthedData = (JSONObject)preFetchedCallbackValue;
        }

        // ask the delegate should we fetch at all
        Object doIFetch = MagicActivity.triggerCallback(this.context, MagicCallback.CallbackType.SHOULD_FETCH_DATA, this.url, this.fetchMethod, this.jsonParams);
        boolean shouldFetch = true;
        // Only a Boolean answer can stop the fetch; null or any other type means fetch.
        if (doIFetch instanceof Boolean)
            shouldFetch = ((Boolean)doIFetch).booleanValue();
        if (shouldFetch)
        {
            // if there is any pre-fetched data, post it, while the fetching is being done
            publishProgress(jsonPreFecthedData);
            // check if network connection is available
            if (!NetworkConnectionHelper.isNetworkAvailable(this.context))
                return null;

            // let the delegate update or extend the json params
            Object updatedParams = MagicActivity.triggerCallback(this.context, MagicCallback.CallbackType.UPDATING_PARAMS, this.url, this.fetchMethod, this.jsonParams);
            if (updatedParams != null)
            {
                if (this.jsonParams == null)
                {
                    // The callback value is cast without a check; anything but a JSONObject throws
                    // ClassCastException outside the try below and ends the task.
                    this.jsonParams = (JSONObject)updatedParams;
                }
                else
                {
                    try
                    {
                        this.jsonParams = JSONUtils.mergeJsonObjects(this.jsonParams, (JSONObject)updatedParams);
                    }
                    catch (JSONException e)
                    {
                        // A failed merge leaves jsonParams as it was before the callback.
                        e.printStackTrace();
                    }
                }
            }

            JSONObject responseJsonObject = null;
            String data = null;
            try
            {
                String cacheKey;
                if (this.cacheName != null)
                {
                    MagicUtils.log(TAG, "mUrlForCachedName: " + this.cacheName);
                    // The cache key prefers cacheName over the url, so fetchers sharing a
                    // cacheName and params share one cache file whatever their url.
                    cacheKey = computeCacheKey(this.cacheName, this.params);
                }
                else
                {
                    MagicUtils.log(TAG, "urls[0]: " + this.url);
                    cacheKey = computeCacheKey(this.url, this.params);
                }

                if (this.params != null)
                    MagicUtils.log(TAG, "params: " + this.params.toString());

                // upon success, the response is written to file
                JSONUtils jsonUtils = new JSONUtils(this.context);

                // check if fetch method is UNKNOWN and jsonParams is null, than it is potential GET request
                if (FetchMethod.UNKNOWN.equals(this.fetchMethod) && this.jsonParams == null)
                {
                    data = performGet(this.url);
                }
                else
                if (FetchMethod.GET.equals(this.fetchMethod))
                {
                    data = performGet(this.url);
                }
                else
                if (FetchMethod.DELETE.equals(this.fetchMethod))
                {
                    data = performDelete(this.url);
                }
                else
                if (FetchMethod.PUT.equals(this.fetchMethod))
                {
                    data = sendJsonRequest(FetchMethod.PUT, this.url, this.jsonParams);
                }
                else
                {
                    // strip the session fields before posting to the route service
                    // jsonParams is null here when the method is POST and no params were given or
                    // added; then there is nothing to strip.
                    if (this.jsonParams != null && this.url.contains("http://www.route-portal.example/rest-service/mapNavigation/v1/route"))
                    {
                        this.jsonParams.remove("sessionId");
                        this.jsonParams.remove("attr");
                    }

                    data = sendJsonRequest(FetchMethod.POST, this.url, this.jsonParams);
                    MagicUtils.log("HTTP_TIME", "-- Konec --");

                    MagicUtils.log("HTTP", "mJsonParams: " + this.jsonParams);
                }

                // Wrap JsonArray into JsonObject
                data = wrapJsonArray(data);

                // An unsuccessful OkHttp response comes back as response.toString() rather than a
                // body, so parsing it throws and the request ends in the error path, not as data.
                responseJsonObject = new JSONObject(data);

                // The cache is written only after the body parsed as JSON, so a bad response never
                // replaces a good cached file.
                jsonUtils.writeStringToFile(cacheKey, data);


                // now publish the value in the main thread
                postDidFetchData(responseJsonObject);
            }
            catch (Exception e)
            {
                // Any failure, including the ClassCastException from a non-JSONObject
                // UPDATING_PARAMS value outside this try, is kept here rather than thrown, so
                // onPostExecute can report it.
                this.fetchException = e;
            }

            // check if there is an exception that needs to be handled
            if (this.fetchException != null)
            {
                // The error callback may rescue the fetch by returning a JSONObject; that clears
                // fetchException, so onPostExecute reports it as a normal result.
                Object callbackValue = MagicActivity.triggerCallback(this.context, MagicCallback.CallbackType.ERROR_FETCHING_DATA, this.url, this.fetchException, data);
                if (callbackValue instanceof JSONObject)
                {
                    responseJsonObject = (JSONObject)callbackValue;
                    this.fetchException = null;
                }
            }

            return responseJsonObject;
        }

        // Reached only when SHOULD_FETCH_DATA said false; the pre-fetched data, possibly null, is
        // both posted to DID_FETCH_DATA and returned as the result.
        MagicUtils.log(TAG, "NOT FETCHING DATA, BUT USING JSON FROM FILE :)");
        postDidFetchData(jsonPreFecthedData);

        return jsonPreFecthedData;
    }
    
    /**
     * The callback is posted to the main looper, so it can run after or before onPostExecute; no
     * order between them is guaranteed here.
     */
    private void postDidFetchData(final JSONObject data)
    {
        // triggers the did fetch data callback (in the main thread)
        (new Handler(Looper.getMainLooper())).post(new Runnable()
        {
            @Override
            public void run()
            {
                MagicActivity.triggerCallback(JSONFetcher.this.context, MagicCallback.CallbackType.DID_FETCH_DATA, JSONFetcher.this.url, data);
            }
        });
    }

    /**
     * If the String is a JSON Array
     * add an artificial root.
     */
    private String wrapJsonArray(String data) 
    {
        String trim = data.trim();
        if (trim.startsWith("["))
            data = "{\"data\":" + data + "}";
        return data;
    }

    /**
     * This is called each time you call publishProgress()
     */
    @Override
    protected void onProgressUpdate(JSONObject... values)
    {
        // the data published from doInBackground
        if (values[0] != null)
        {
            this.observable.changeWasMade(values[0]);
            String preview = values[0].toString();
            // Logs at most the first 50 characters of the published JSON.
            MagicUtils.log(TAG, preview.substring(0, Math.min(50, preview.length())));
        }
    }

    /**
     * When exectuion is done this is called
     */
    @Override
    protected void onPostExecute(JSONObject result)
    {
        // first check if network is connected
        // and proceed only if result is null, because if data was already send (recently) we don't need
        // to bother
        if (!NetworkConnectionHelper.isNetworkAvailable(this.context) && result == null)
        {
            Object shouldShowCallback = MagicActivity.triggerCallback(this.context, MagicCallback.CallbackType.SHOULD_SHOW_NETWORK_ERROR, this.url, this.fetchMethod, this.jsonParams);
            // The toast shows only when the callback explicitly returns true.
            if (shouldShowCallback instanceof Boolean && ((Boolean) shouldShowCallback).booleanValue())
                Toast.makeText(this.context, MagicApplicationSettings.getInstance(this.context).getNoNetworkMessage(), Toast.LENGTH_SHORT).show();
            notifyFetchFailed();
            return;
        }

        if (this.fetchException == null)
        {
            // Observers receive a map with "DATA" (possibly null) and, when set, "NAME".
            Map<String, Object> notification = new HashMap<String, Object>();
            if (this.name != null)
                notification.put("NAME", this.name);
            notification.put("DATA", result);
            this.observable.changeWasMade(notification);
        }
        else
        { // there was some error notify 
            notifyFetchFailed();
        }
    }

    private void notifyFetchFailed()
    {
        // switch the observable to its error type before notifying
        if (this.observable.mType == MagicObservable.TYPE_FETCH_NO_RELOAD)
            this.observable.mType = MagicObservable.TYPE_ERROR_NO_RELOAD;
        else
            this.observable.mType = MagicObservable.TYPE_ERROR;
        this.observable.changeWasMade("");
    }

    // private helper methods

    private String computeCacheKey(String key, JSONObject params)
    {
        // A null key counts as empty, so only params, if any, feed the hash.
        if (key == null)
            key = "";

        if (params != null)
            key += params.toString();

        try
        {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.reset();
            digester.update(key.getBytes("UTF-8"));
            // Base64.DEFAULT can include '/' and '+' and ends with a newline. If
            // hashing fails, the unhashed key is returned.
            key = Base64.encodeToString(digester.digest(), Base64.DEFAULT);
        }
        catch (Exception e)
        {

        }
        return key;
    }

    /**
     * Does the GET operation synchronously.
     * 
     * @param url url to fetch
     * @return response body
     * 
     * @throws IOException thrown while executing the call
     */
    private String performGet(String url) throws IOException
    {
        OkHttpClient httpClient = new OkHttpClient();

        Request.Builder builder = new Request.Builder();
        builder.url(url);

        // Headers come only from UPDATING_HEADERS; the value must be a Map of String to String or
        // the casts fail when a header is added.
        Object value = MagicActivity.triggerCallback(this.context,  MagicCallback.CallbackType.UPDATING_HEADERS, new HashMap<String, Object>());
        if (value instanceof Map)
        {
            Map<String, String> headers = (Map<String, String>)value;
            for (String key : headers.keySet())
                builder.addHeader(key, headers.get(key));
        }

        Request request = builder.build();
        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful())
        {
            return response.body().string();
        }
        return response.toString();
    }

    private String performDelete(String url) throws IOException
    {
        return executeRequest(FetchMethod.DELETE, url);
    }

    /**
     * Creates the {@link HttpRequestBase} appropriate for the given
     * <tt>FetchMethod</tt>.
     * 
     * @param reqType
     *            the fetch method
     * @param url
     *            the URL to execute
     * @return <tt>null</tt> for unhandled fetch methods
     */
    private HttpRequestBase createRequest(FetchMethod reqType, String url)
    {
        HttpRequestBase req = null;

        switch (reqType)
        {
        case DELETE:
            req = new HttpDelete(url);
            break;
        case GET:
            req = new HttpGet(url);
            break;
        case POST:
            req = new HttpPost(url);
            break;
        case PUT:
            req = new HttpPut(url);
            break;
        }

        return req;
    }

    /**
     * Creates a request of the given <tt>requestType</tt>, lets the delegate
     * update its headers and executes it. The result is returned as a string.
     * 
     * @param requestType request type (GET, PUT, POST, DELETE)
     * @param url url to fetch
     * @return response body
     * @throws IOException thrown from {@link HttpClient#execute(HttpRequestBase, ResponseHandler)}
     */
    @SuppressWarnings("unchecked")
	private String executeRequest(FetchMethod requestType, String url) throws IOException
    {
        HttpRequestBase request = createRequest(requestType, url);
        // Only UNKNOWN reaches here as null, giving an empty body, which then fails JSON parsing.
        if (request == null)
            return "";

        // Unlike the OkHttp paths, this passes the request's existing headers and uses setHeader,
        // so a returned header replaces any of the same name. No app key or version header is
        // added on DELETE.
        Object value = MagicActivity.triggerCallback(this.context, MagicCallback.CallbackType.UPDATING_HEADERS, (Object[]) request.getAllHeaders());
        if (value instanceof Map)
        {
            Map<String, String> headers = (Map<String, String>)value;
            for (String key : headers.keySet())
                request.setHeader(key, headers.get(key));
        }

        HttpClient client = new DefaultHttpClient();

        return client.execute(request, createResponseHandler());
    }

    /**
     * Since the http post/put request is sending json object payload, this function handles that
     * @param fetchMethod PUT, anything else is sent as POST
     * @param url url to send to
     * @param jsonObject payload
     * @return response body
     * @throws Exception
     */
    private String sendJsonRequest(FetchMethod fetchMethod, String url, JSONObject jsonObject) throws Exception
    {
        OkHttpClient httpClient = new OkHttpClient();
        Request.Builder builder = new Request.Builder();
        builder.url(url);

        Object value = MagicActivity.triggerCallback(this.context,  MagicCallback.CallbackType.UPDATING_HEADERS, new HashMap<String, Object>());
        if (value instanceof Map)
        {
            Map<String, String> headers = (Map<String, String>)value;
            for (String key : headers.keySet())
                builder.addHeader(key, headers.get(key));
        }

        // The app key header needs both name and value; these are loaded only when the settings
        // require an app key, and only JSON-body requests send them.
        if (this.appKeyName != null && this.appKey != null)
        {
            builder.addHeader(this.appKeyName, this.appKey);
        }
        if (this.appVersion != null)
        {
            builder.addHeader("Version", this.appVersion);
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody requestBody = RequestBody.create(mediaType, jsonObject == null ? "" : jsonObject.toString());

        switch (fetchMethod)
        {
            case PUT:
                builder.put(requestBody);
                break;
            case POST:
                builder.post(requestBody);
                break;
            // UNKNOWN with params is sent as POST.
            default:
                builder.post(requestBody);
        }
        Request request = builder.build();
        Response response = httpClient.newCall(request).execute();
        if (response.isSuccessful())
        {
            return response.body().string();
        }
        return response.toString();
    }

    /**
     * Creates a {@link ResponseHandler} for query requests. This
     * implementation rejects all response codes >= {@link HttpStatus#SC_MULTIPLE_CHOICES} (300)
     * except {@link HttpStatus#SC_GONE} (410)
     * 
     * @return a {@link ResponseHandler} that returns the response payload for
     *         all valid responses as an {@link String}
     */
    private ResponseHandler<String> createResponseHandler()
    {
        return new ResponseHandler<String>()
        {

            @Override
            public String handleResponse(HttpResponse response) throws ClientProtocolException,
                    IOException
            {
                return parseEntity(response);
            }

            public String parseEntity(HttpResponse response) throws IOException
            {
                StatusLine statusLine = response.getStatusLine();

                // Status below 300, or exactly 410, is accepted; 410 is read as a normal body.
                boolean acceptableResp = statusLine.getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES
                        || statusLine.getStatusCode() == HttpStatus.SC_GONE;

                if (!acceptableResp)
                    throw new HttpResponseException(statusLine.getStatusCode(),
                            statusLine.getReasonPhrase());

                HttpEntity entity = response.getEntity();
                // A response with no entity yields null, which makes wrapJsonArray throw in the
                // caller.
                return entity == null ? null : EntityUtils.toString(entity);
            }
        };
    }
}
