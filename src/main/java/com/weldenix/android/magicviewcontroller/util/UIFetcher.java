/*
 * Downloads the UI description from the static MagicConstants.UI_URL in the background, writes it
 * to ui.json and then notifies its observer. Any failure, including a null URL, is stored and
 * shown as a short toast in onPostExecute instead of a notification. downloadUi opens an HTTP or
 * HTTPS connection, asks for gzip, decompresses only when the server reports gzip, and reads the
 * body line by line into one string.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.weldenix.android.magicviewcontroller.MagicConstants;
import com.weldenix.android.magicviewcontroller.elements.MagicObservable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Observer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class UIFetcher extends AsyncTask<Void, Void, Void> {
	
	private MagicObservable observable;
	private Context context;
	private Exception error = null;
	
	public UIFetcher(Context context, Observer observer) {
		this.createObservable(observer);
		this.context = context;	
	}
	
	private void createObservable(Observer observer) {
		this.observable = new MagicObservable(MagicObservable.TYPE_FETCH_UI);
		this.observable.addObserver(observer);
	}
	
	/**
	 * Uses the shared thread pool so the download does not queue behind other AsyncTasks on the
	 * default serial executor.
	 */
	public void executeAsyncTask(Void... params) {
		super.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The URL is read when the task runs, so it must be assigned before execution; a null
			// URL ends up in the error toast with the message "UI URL missing!".
			if (MagicConstants.UI_URL == null) {
				throw new Exception("UI URL missing!");
			}
			String url = MagicConstants.UI_URL;
			String uiJson = downloadUi(url);
			JSONUtils jsonUtils = new JSONUtils(this.context);
			jsonUtils.writeStringToFile(
					"ui.json", 
					uiJson);
		} catch (Exception e) {
			this.error = e;
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// The notification carries no data; the downloaded JSON is available only from the written
		// file.
		if (this.error == null) {
			this.observable.changeWasMade(null);
		} else {
			// The toast text is a fixed prefix followed by the stored exception's message.
			String errorMsg = "Napaka pri osve\u017eevanju UI.json-a!\n\n" + this.error.getMessage();
			Toast.makeText(this.context.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
		}
	}

	// accepts every host name
		static final HostnameVerifier allowAllHostnameVerifier = new HostnameVerifier() {
			@Override
		    public boolean verify(String hostname, SSLSession session) { return true; }
		};
		
	private String downloadUi(String url) throws IOException {
		HttpURLConnection c; 
		URL u = new URL(url);
		
		// establish connection
		if (u.getProtocol().toLowerCase().equals("https")) {
		    HttpsURLConnection https = (HttpsURLConnection)u.openConnection();
		    c = https;
		} else {
		    c = (HttpURLConnection)u.openConnection();
		}
		// Setting Accept-Encoding explicitly turns off HttpURLConnection's automatic gzip
		// handling, so the stream has to be decompressed below.
		c.setRequestProperty("Accept-Encoding", "gzip"); // Accept gzipped data
		
		// is the response gzipped or not?
		InputStreamReader inStream;
		// Reading the content encoding sends the request; the comparison is exact, so only a
		// lowercase "gzip" header takes the decompressing branch.
		if ("gzip".equals(c.getContentEncoding())) {
            inStream = new InputStreamReader(new GZIPInputStream(c.getInputStream()));
        } else {
        	// No charset is given, so the bytes are decoded with the platform default charset.
        	inStream = new InputStreamReader(c.getInputStream());
        }
    	
        // read stream
		BufferedReader br = new BufferedReader(inStream);
		StringBuilder sb = new StringBuilder();
		String line;
		// readLine strips line terminators and nothing is re-added, so all lines are joined
		// directly; JSON stays valid because raw newlines in it are only whitespace between
		// tokens.
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		br.close();
		
		return sb.toString();
	}
			
	/**
	 * Trust every server - don't check for any certificate
	 */
	private static void trustAllCertificates() {
	    try {
	    	TrustManager[] trustAllCerts = new TrustManager[] {
	    			new X509TrustManager() {
	    				@Override
	    				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
	    				@Override
	    				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
			            @Override
			            public X509Certificate[] getAcceptedIssuers() {
			                return new X509Certificate[0];
			            }
	    			}
	    		};

	        SSLContext sc = SSLContext.getInstance("TLS");
	        sc.init(null, trustAllCerts, new SecureRandom());
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
}
