/*
 * Static helpers for the view controller. They cover logging entry points with no output, a
 * main-thread toast, lenient int parsing, HMAC-SHA1 signing with the app settings' secret, list
 * joining, and wrappers over the one SharedPreferences file named by USER_DATA_PREFS_NAME. They
 * also download and look up files across external and internal storage, make an authenticated GET,
 * and shade ARGB colors. downloadFromUrlIfNeeded checks fileExists, which uses getFileByName, so a
 * file saved by downloadToFile is found again by its last URL path segment. This holds in
 * whichever directory openDownloadStream chose.
 */
package com.weldenix.android.magicviewcontroller.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.MagicLogin;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.EncodingUtils;

/**
 * A utility class, containing some operations that would often be used in MagicViewController.
 */
public class MagicUtils {

    private static final String LOG_TAG = "MagicUtils";

    /**
     * The three log variants differ only in the LogLevel passed to printLog, whose body is empty,
     * so calls have no effect.
     */
    public static void log(String tagName, String message) {
        printLog(LogLevel.INFO, tagName, message);
    }

    public static void logd(String tagName, String message) {
        printLog(LogLevel.DEBUG, tagName, message);
    }

    public static void logv(String tagName, String message) {
        printLog(LogLevel.VERBOSE, tagName, message);
    }

    private static void printLog(LogLevel level, String tagName, String message) {
        // Log output is disabled.
    }

    public static void showException(final Exception e) {
        // Exception output is disabled.
    }

    /**
     * Posting to the main looper lets background threads call this; the toast is built and shown
     * later on the main thread.
     */
    public static void showMessage(final Context context, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showTimestamp() {
        // Timestamp output is disabled.
    }

    /**
     * Returns 0 for any string Integer.parseInt rejects, including null, empty, non-digit text and
     * values outside int range. Because of that, a failure cannot be told apart from a parsed "0".
     */
    public static int safeStringToInt(String s) {
        int result = 0;
        try {
            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
        }
        return result;
    }

    /**
     * Signs data with the HMAC secret from MagicApplicationSettings; when no secret is set,
     * hmacSha1 returns the data unsigned.
     */
    public static String calcHmac(Context context, String data) {
        return hmacSha1(data, MagicApplicationSettings.getInstance(context).getHmacSecret());
    }

    /**
     * Returns the MAC as lowercase hex, two characters per byte, 40 in all for SHA-1. The key is
     * encoded as UTF-8 and the value as ASCII bytes. Any of the caught crypto exceptions yields an
     * empty string.
     */
    private static String hmacSha1(String value, String key) {

        if (TextUtils.isEmpty(key)) {
            return value;
        }

        String hexDigest = "";
        try {
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(EncodingUtils.getAsciiBytes(value));
            StringBuilder hexBytes = new StringBuilder();
            for (byte b : rawHmac) {
                // Masking with 0xFF maps negative bytes into 0..255, so byte -1 becomes 255 and
                // then "ff". A single digit such as "a" for 10 gets a leading 0, so every byte
                // takes two characters.
                String str = Integer.toHexString(b & 0xFF);
                if (str.length() == 1) {
                    hexBytes.append('0');
                }
                hexBytes.append(str);
            }

            hexDigest = hexBytes.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException
                | InvalidKeyException e) {
            showException(e);
        }
        return hexDigest;
    }

    /**
     * Puts the separator only between items: ["a","b","c"] with "," gives "a,b,c". A null or empty
     * list gives an empty string.
     */
    public static String convertListToString(List<String> list, String separator) {
        String result = "";
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    result += separator + list.get(i);
                } else {
                    result = list.get(0);
                }
            }
        }
        return result;
    }

    public static boolean isStringNullOrEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    /**
     * For an empty key, the getters return the default (an empty string here) without reading the
     * preferences.
     */
    public static String getStoredString(Context context, String key) {
        return TextUtils.isEmpty(key) ? "" : getUserData(context).getString(key, "");
    }

    public static int getStoredInt(Context context, String key, int defaultValue) {
        return TextUtils.isEmpty(key) ? defaultValue : getUserData(context).getInt(key, defaultValue);
    }

    public static long getStoredLong(Context context, String key, long defaultValue) {
        return TextUtils.isEmpty(key) ? defaultValue : getUserData(context).getLong(key, defaultValue);
    }

    public static Set<String> getStoredStrings(Context context, String key, Set<String> defaultValue) {
        return TextUtils.isEmpty(key) ? defaultValue : getUserData(context).getStringSet(key, defaultValue);
    }

    /**
     * An empty value is skipped as well, so this cannot overwrite a stored string with an empty
     * one; removeKey clears it instead. commit writes to storage before returning.
     */
    public static void storeString(Context context, String key, String value) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            return;
        }
        final SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Unlike storeString, this setter and the two below do not check the key.
     */
    public static void storeInt(Context context, String key, int value) {
        final SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putInt(key, value);
        editor.commit();
    }

    public static void storeLong(Context context, String key, long value) {
        final SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putLong(key, value);
        editor.commit();
    }

    public static void storeStrings(Context context, String key, Set<String> values) {
        final SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.putStringSet(key, values);
        editor.commit();
    }

    public static void removeKey(Context context, String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        final SharedPreferences.Editor editor = getPreferencesEditor(context);
        editor.remove(key);
        editor.commit();
    }

    public static SharedPreferences getUserData(Context context) {
        // Mode 0 is MODE_PRIVATE; every getter and setter in this class reads and writes this one
        // file.
        return context.getSharedPreferences(USER_DATA_PREFS_NAME, 0);
    }

    private static SharedPreferences.Editor getPreferencesEditor(Context context) {
        final SharedPreferences settings = getUserData(context);
        return settings.edit();
    }

    /**
     * The file name is the text after the last '/', or the whole URL if it has no '/'. Returns 0
     * when a file with that name already exists; otherwise returns what downloadToFile returns.
     */
    public static int downloadFromUrlIfNeeded(Context context, String fileUrl,
                                              boolean preferExternal) throws IOException {
        String filename = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        if (!fileExists(context, filename)) {
            return downloadToFile(context, fileUrl, preferExternal);
        } else {
            return 0;
        }
    }

    /**
     * The whole body is held in memory, read 50 bytes at a time, before any file is opened, so a
     * failed read leaves no partial file. Returns the Content-Length header, which URLConnection
     * reports as -1 when it is absent, not the number of bytes written.
     */
    private static int downloadToFile(Context context, String fileUrl, boolean preferExternal)
            throws IOException {
        URL url = new URL(fileUrl);
        InputStream is = null;

        int fileSize;
        try {
            URLConnection urlConnection = url.openConnection();
            fileSize = urlConnection.getContentLength();

            is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int current = 0;
            byte[] buffer = new byte[50];
            while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
                content.write(buffer, 0, current);
            }

            String filename = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
            FileOutputStream fos = openDownloadStream(context, filename, preferExternal);
            try {
                fos.write(content.toByteArray());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // A failure to close is swallowed so that an exception from the body is the one that
            // propagates.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // rethrow the earlier execption
                }
            }
        }
        return fileSize;
    }

    /**
     * With preferExternal, the first external files directory with more than 10% free space is
     * used; a 32 GB volume needs over 3.2 GB free. If none qualifies, or preferExternal is false,
     * the file goes to app-private internal storage.
     */
    private static FileOutputStream openDownloadStream(Context context, String filename, boolean preferExternal)
            throws IOException {
        FileOutputStream fos = null;

        if (preferExternal) {
            File dataDirs[] = context.getExternalFilesDirs(null);
            for (File dir : dataDirs) {
                if (dir != null && dir.getFreeSpace() > dir.getTotalSpace() * 0.1d) {
                    fos = new FileOutputStream(dir.getAbsolutePath() + "/" + filename);
                    break;
                }
            }
        }

        if (fos == null) {
            fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
        }

        return fos;
    }

    /**
     * Searches the external directories in order, then the internal files directory. When no copy
     * exists, the result is still a non-null File for the internal path, so callers must check
     * exists().
     */
    public static File getFileByName(Context context, String filename) {
        File file = null;
        File dataDirs[] = context.getExternalFilesDirs(null);
        for (File dir : dataDirs) {
            if (dir == null) {
                continue;
            }
            file = new File(dir.getAbsolutePath() + "/" + filename);
            if (file.exists()) {
                break;
            }
        }
        if (file == null || !file.exists()) {
            file = context.getFileStreamPath(filename);
        }
        if (file == null || !file.exists()) {
            logv(LOG_TAG, "Missing local file: " + filename);
        }
        return file;
    }

    public static boolean fileExists(Context context, String filename) {
        File file = getFileByName(context, filename);
        return (file != null && file.exists());
    }

    public static String getResponseFromUrl(Context context, String fileUrl) throws IOException {
        URL u = null;
        String response = "";
        InputStream is = null;
        BufferedReader br = null;
        String line = null;
        HttpURLConnection conn = null;

        try {
            u = new URL(fileUrl);
            conn = (HttpURLConnection) u.openConnection();

            // Every request carries the userID and access token from MagicLogin as headers.
            conn.setRequestProperty("userID", MagicLogin.getUserData(context).get("userID"));
            conn.setRequestProperty("accessToken", MagicLogin.getAccessToken(context));
            conn.setRequestMethod("GET");
            conn.setDoInput(true);

            conn.connect();
            is = conn.getInputStream();

            br = new BufferedReader(new InputStreamReader(is));

            // readLine strips line terminators, so the lines are joined with no separator between
            // them.
            while ((line = br.readLine()) != null) {
                response += line;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // rethrow the earlier execption
                }
            }

            if (null != conn) {
                conn.disconnect();
            }
        }
        return response;
    }

    public static String getFilenameFromUrl(String url) {
        return url.replace("/", "_").replace(":", "").replace("?", "").toLowerCase(Locale.getDefault());
    }

    /**
     * Scales each RGB channel by factor and keeps alpha; with factor 0.8, red 200 becomes 160.
     * Results are clamped only at the low end, at 0.
     */
    public static int darker(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a,
                Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }

    /**
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public static int lighter(String color, float factor) {
        return lighter(Color.parseColor(color), factor);
    }

    /**
     * Blends each channel toward 255 by factor, so each channel becomes factor*255 + c*(1-factor),
     * and alpha is kept. With factor 0.5, red 100 gives 127.5 + 50 = 177.5, truncated to 177.
     */
    public static int lighter(int color, float factor) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        float inverse = 1f - factor;
        return Color.argb(a,
                (int) ((factor + (r * inverse / 255f)) * 255),
                (int) ((factor + (g * inverse / 255f)) * 255),
                (int) ((factor + (b * inverse / 255f)) * 255));
    }

    private static final String USER_DATA_PREFS_NAME = "USER_DATA";

    /**
     * Passed to printLog by the three log methods.
     */
    private enum LogLevel {
        INFO, DEBUG, VERBOSE
    }
}
