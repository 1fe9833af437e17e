/*
 * Downloads translations in the background, saves them as translations.json and then notifies the
 * registered observer. doInBackground asks the host activity's callback for POST parameters and
 * headers, posts them as JSON to the given URL with OkHttp, and writes the response body to the
 * file. Any failure is kept in error and, in onPostExecute on the main thread, shown as a short
 * toast instead of notifying the observer.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.elements.MagicCallback;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TranslationFetcher extends AsyncTask<Void, Void, Void> {
	
	private MagicObservable observable;
	private Context context;
	private String url = null;
	private Exception error = null;
	
	public TranslationFetcher(Context context, Observer observer, String url) {
		this.createObservable(observer);
		this.context = context;
		this.url = url;
	}
	
	private void createObservable(Observer observer) {
		this.observable = new MagicObservable(MagicObservable.TYPE_FETCH_TRANSLATIONS);
		this.observable.addObserver(observer);
	}
	
	/**
	 * Uses the shared thread pool so the task does not wait behind other AsyncTasks on the default
	 * serial executor.
	 */
	public void executeAsyncTask(Void... params) {
		super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			Object postObject = MagicActivity.triggerCallback(
					this.context, MagicCallback.CallbackType.UPDATING_PARAMS, this.url);
			
			JSONObject parameters = null;
			// A non-null callback result must be a JSONObject or the cast throws and the fetch
			// fails; null means no parameters.
			if (postObject != null) {
				parameters = (JSONObject)postObject;
			}
			
			String response = this.postTranslations(this.url, parameters);
			JSONUtils utils = new JSONUtils(this.context);
			utils.writeStringToFile(
					"translations.json", 
					response);
		} catch (Exception e) {
			// Stored rather than shown here because this runs off the main thread; onPostExecute
			// reports it.
			this.error = e;
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (this.error == null) {
			// The notification carries no data; the translations exist only in the written file.
			this.observable.changeWasMade(null);
		} else {
			String errorMsg = "Error reading new translations!\n\n" + this.error.getMessage();
			Toast.makeText(this.context.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
		}
	}
	
	private String postTranslations(String url, JSONObject parameters) 
			throws Exception {
		// new OkHttpClient instance
        OkHttpClient client = new OkHttpClient();

        // build request
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        
	    // The callback receives an empty map and may return a map of header names to values; any
	    // other return type adds no headers, and non-String keys or values throw here.
	    Object headersObject = MagicActivity.triggerCallback(
	    		this.context, 
	    		MagicCallback.CallbackType.UPDATING_HEADERS, 
	    		new HashMap<String, String>());
	    if (headersObject instanceof Map) {
	    	Map headers = (Map)headersObject;
			for (String key : (Set<String>) headers.keySet()) {
				String value = (String) headers.get(key);
				requestBuilder.addHeader(key, value);
			}
	    }

        MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
		// With no parameters an empty body is still posted under the JSON media type.
		requestBuilder.post(RequestBody.create(MEDIA_TYPE, parameters == null ? "" : parameters.toString()));
        
        // make the request
        Request request = requestBuilder.build();
        Response response = client.newCall(request).execute();
        
        // Any non-2xx status throws with the response's description, which ends up in the error
        // toast.
        if (response.isSuccessful()) {
        	return response.body().string();
        } else {
        	throw new Exception(response.toString());
        }
    }
	
}
