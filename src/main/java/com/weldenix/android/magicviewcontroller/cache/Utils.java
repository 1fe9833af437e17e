/*
 * Static helpers in three groups. Build.VERSION checks pick between a newer platform call and an
 * older fallback for bitmap size, removable storage, the external cache directory and free space.
 * A second group reads a "link", which is either a JSONObject or a prefixed String, into its type,
 * data and method. The rest build small JSONObjects describing the device, the OS and the app. The
 * only state touched is the process-wide http.keepAlive system property.
 */
package com.weldenix.android.magicviewcontroller.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static final int IO_BUFFER_SIZE = 8192;

	/**
	 * The private constructor keeps the class from being instantiated; every member is static.
	 */
	private Utils() {};

	public static void disableConnectionReuseIfNecessary() {
		//HTTP connection reuse which was buggy pre-froyo
		if (hasHttpConnectionBug()) {
			// This property is process-wide, so every later HTTP connection in the app stops
			// reusing connections; it is only set below FROYO.
			System.setProperty("http.keepAlive", "false");
		}
	}

	/*
	 * Get the size in bytes of a bitmap
	 * @param bitmap
	 * @return size in bytes
	 */
	@SuppressLint("NewApi")
	public static int getBitmapSize(Bitmap bitmap) {
		// Below API 12 the size is rows times height, e.g. a 100x50 ARGB_8888 bitmap has 400 row
		// bytes, so 400 * 50 = 20000 bytes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			return bitmap.getByteCount();
		} 
		//Previous versions
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/*
	 * Check if external storage is built-in or removable.
	 * @return True if external storage is removable or false otherwise
	 */
	@SuppressLint("NewApi")
	public static boolean isExternalStorageRemovable() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Environment.isExternalStorageRemovable();
		}

		// Before GINGERBREAD the platform cannot say, so the storage is assumed removable.
		return true;
	}

	/*
	 * Get the external app cache directory
	 * @param context -The context to use
	 * @return	-The external cache dir
	 */
	@SuppressLint("NewApi")
	public static File getExternalCacheDir(Context context) {
		if (hasExternalCacheDir()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo, we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
		// The fallback path is only built here; the directory is not created if it does not exist.
		return new File (Environment.getExternalStorageDirectory().getPath() + cacheDir);
	}

	/*
	 * Check how much usable space is available at a given path
	 * @param path -The path to check
	 * @return - The space available in bytes
	 */
	@SuppressLint("NewApi")
	public static long getUsableSpace(File path) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return path.getUsableSpace();
		} 
		final StatFs stats = new StatFs(path.getPath());
		// Both factors are cast to long before multiplying, so 4096-byte blocks times 1,000,000
		// blocks gives 4,096,000,000 instead of overflowing int.
		return (long) stats.getBlockSize() * (long) stats.getAvailableBlocks();

	}

	public static int getMemoryClass(Context context) {
		// ActivityManager reports the per-app heap limit in megabytes.
		return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/*
	 * Check if OS version has a http URLConnection bug.
	 */
	public static boolean hasHttpConnectionBug() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}

	/*
	 * Check if OS version has built-in external cache dir method.
	 */
	public static boolean hasExternalCacheDir() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/*
	 * Check if OS version is 3.0 or higher and thus has an Action Bar
	 */
	public static boolean hasActionBar() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	public static Map<Object, Integer> sortByValue(Map<Object, Integer> unsortMap) {
	    List<Map.Entry<Object, Integer>> list = new LinkedList<Map.Entry<Object, Integer>>(unsortMap.entrySet());

	    // Entries are sorted in ascending order of value. The sort is stable, so entries with
	    // equal values keep their entry-set order. A null value throws NullPointerException in
	    // compareTo.
	    Collections.sort(list, new Comparator<Object>() {
	        public int compare(Object o1, Object o2) {
	            return ((Map.Entry<Object, Integer>) (o1)).getValue().compareTo(((Map.Entry<Object, Integer>) (o2)).getValue());
	        }
	    });

	    // A LinkedHashMap keeps the sorted insertion order; a plain HashMap would lose it.
	    Map<Object, Integer> result = new LinkedHashMap<Object, Integer>();
	    for (Iterator<Map.Entry<Object, Integer>> it = list.iterator(); it.hasNext();) {
	        Map.Entry<Object, Integer> entry = it.next();
	        result.put(entry.getKey(), entry.getValue());
	    }

	    return result;
	}
	
	public static String getLinkType(Object link) {
		String type = "";
		if (link instanceof JSONObject) {
			JSONObject json = (JSONObject)link;
			// For JSON, the first key present wins in the order api, url, loc, rest. If none is
			// present, or the object is neither JSON nor String, the result is "".
			if (json.opt("api") != null) type = "api";
			else if (json.opt("url") != null) type = "url";
			else if (json.opt("loc") != null) type = "loc";
			else if (json.opt("rest") != null) type = "rest";
		} else if (link instanceof String) {
			String s = (String)link;
			
			if (s.length() > 3)
				type = s.substring(0, 3);	
		}
		
		return type;
	}
	
	public static String getLinkData(Object link, String type) {
		String data = "";
		
		if (link instanceof JSONObject) {
			JSONObject json = (JSONObject)link;
			// A "rest" link keeps its url inside a nested object. Other types read the value
			// stored under the type key, and optString gives "" when it is missing.
			if ("rest".equals(type)) {
				JSONObject obj = json.optJSONObject(type);
				if (obj != null) data = obj.optString("url");
			} else
				data = json.optString(type);
		} else if (link instanceof String) {
			String s = (String)link;
			
			if (s.length() > 4)
				data = s.substring(4);	
		}
		
		return data;
	}
	
	public static String getLinkMethod(Object link) {
		if (link instanceof JSONObject) {
			// Only a JSON link with a nested "rest" object has a method; String links and all
			// other cases return "".
			JSONObject obj = ((JSONObject)link).optJSONObject("rest");
			if (obj != null) return obj.optString("method");
		}
		
		return "";
	}
	
	public static JSONObject getDeviceDetails(Context context) {
		JSONObject result = new JSONObject();
		JSONObject output = new JSONObject();
		String brand = android.os.Build.MANUFACTURER;
		String device = android.os.Build.MODEL;
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int screenWidth = display.getWidth();
		@SuppressWarnings("deprecation")
		int screenHeight = display.getHeight();
		
		try {
			result.put("name", brand + " " + device);
			result.put("width", screenWidth);
			result.put("height", screenHeight);
			// The result has the shape {"device":{"name","width","height"}}, with width and height
			// in pixels from the deprecated Display getters. A JSONException is swallowed, leaving
			// the output partly filled.
			output.put("device", result);
		} catch (JSONException e) {

		}	
		
		return output;
	}
	
	public static JSONObject getOSDetails() {
		JSONObject result = new JSONObject();
		String OSVer = android.os.Build.VERSION.RELEASE;
		JSONObject output = new JSONObject();
		
		try {
			result.put("name", "Android " + OSVer);
			output.put("os", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return output;
	}
	
	public static JSONObject getOSTypeID() {
		JSONObject output = new JSONObject();
		
		try {
			// The value 1 matches the OSType written by getAppAttributes.
			output.put("osType", 1);
		} catch (JSONException e) {
			
		}
		
		return output;
	}
	
	public static JSONObject getOSName() {
		JSONObject output = new JSONObject();
		
		try {
			output.put("os", "Android");
		} catch (JSONException e) {
			
		}
		
		return output;
	}
	
	public static JSONObject getOSVersion() {
		JSONObject output = new JSONObject();
		String OSVer = android.os.Build.VERSION.RELEASE;
		
		try {
			output.put("osVer", OSVer);
		} catch (JSONException e) {
			
		}
		
		return output;
	}
	
	public static JSONObject getAppAttributes(Context context) {
		JSONObject output = new JSONObject();
		String OSVer = android.os.Build.VERSION.RELEASE;
		
		try {
			// If the package lookup fails, the exception is caught and the empty output is
			// returned.
			String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			JSONObject o = new JSONObject();
			
			o.put("AppVer", appVer);
			o.put("OSVer", "Android " + OSVer);
			o.put("OSType", 1);			
			// "attr" holds the inner object as a JSON string, not as a nested object, so callers
			// must parse it again.
			output.put("attr", o.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return output;
	}
	
	public static JSONObject getAppVersion(Context context, String tagName) {
		// A null or empty tag falls back to the key "version".
		if (tagName == null || tagName.contentEquals(""))
			tagName = "version";
		
		JSONObject output = new JSONObject();
		
		try {
			String appVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			//Use tagName here
			output.put(tagName, appVer);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return output;
	}
}
