/*
 * A WebView element that loads an initial URL and, after the first page finishes, loads a second
 * URL whose {key} placeholders were filled from a data object at construction. show() places it in
 * a FrameLayout using scaled coordinates. The web client sends mailto and http/https links to
 * other apps instead of loading them in place, and a JavaScript bridge named AndroidFunction lets
 * pages show toasts.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MagicWebView extends WebView {

    private Context context = null;
    private JSONObject config = null;
    private String afterLoadUrl = null;
    private boolean pageLoaded = false;
    private boolean dataPending = false;

    @SuppressLint("SetJavaScriptEnabled")
    public MagicWebView(Context context, JSONObject config, JSONObject data) {
        super(context);
        this.context = context;
        this.config = config;

        String initUrl = config.optString("urlInit");
        String afterLoadUrl = config.optString("urlAfterLoad");

        // Placeholder names are taken from the template and their values looked up in the data;
        // for example "page?id={userId}" with userId "7" becomes "page?id=7".
        List<Pair<String, String>> keys = parseTemplateKeys(afterLoadUrl);
        List<Pair<String, String>> updated = fillTemplateValues(keys, data);

        for(Pair<String, String> item : updated)
            afterLoadUrl = afterLoadUrl.replace("{" + item.first + "}", item.second);
        this.afterLoadUrl = afterLoadUrl;

        getSettings().setJavaScriptEnabled(true);
        // Pages can call AndroidFunction.showToast(text) from JavaScript.
        addJavascriptInterface(new ToastBridge(context), "AndroidFunction");
        setWebViewClient(new MagicWebClient());
        setWebChromeClient(new WebChromeClient());

        if(!initUrl.matches(""))
            loadUrl(initUrl);
    }

    /**
     * Collects each non-empty name between '{' and the next '}'; "{}" is skipped, an unclosed "{"
     * is ignored, and for "{a{b}" the later brace restarts the name, giving "b".
     */
    private List<Pair<String, String>> parseTemplateKeys(String url)
    {
        List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        int start = -1;
        String value;
        for(int i = 0; i < url.length(); i++)
        {
            if(url.charAt(i) == '{')
                start = i + 1;
            else if(url.charAt(i) == '}')
            {
                if(start >= 0 && i > start)
                {
                    value = url.substring(start, i);
                    result.add(new Pair<>(value, ""));
                }
                start = -1;
            }
        }
        return result;
    }

    /**
     * Pairs each placeholder name with the value JSONUtils finds for it in the data, keeping the
     * order of the keys.
     */
    private List<Pair<String, String>> fillTemplateValues(List<Pair<String, String>> keys, JSONObject data)
    {
        List<Pair<String, String>> updated = new ArrayList<Pair<String, String>>();
        for(Pair<String, String> item : keys)
        {
            String value = JSONUtils.getValueForField(data, item.first);
            updated.add(new Pair<>(item.first, value));
        }
        return updated;
    }

    public MagicWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Positions by margins scaled with the screen scale; a missing or -1 width or height fills the
     * parent, for example width 100 at scale 1.5 gives 150 px.
     */
    public void show(FrameLayout layout){
        MagicApplicationSettings settings = MagicApplicationSettings.getInstance(context);
        int x = (int) (config.optInt("x") * settings.getScreenScale());
        int y = (int) (config.optInt("y") * settings.getScreenScale());

        int width = config.optInt("width", -1);
        int height = config.optInt("height", -1);
        int w = width == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (width * settings.getScreenScale());
        int h = height == -1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (height * settings.getScreenScale());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        params.leftMargin = x;
        params.topMargin = y;
        layout.addView(this, params);
    }

    public void updateData(JSONObject data)
    {
        if(afterLoadUrl == null || !dataPending)
            return;
        String res = JSONUtils.getValueForField(data, afterLoadUrl);
    }

    private class MagicWebClient extends WebViewClient
    {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // pageLoaded makes the follow-up URL load only once, so finishing that second page
            // does not trigger another load.
            if(afterLoadUrl != null && !pageLoaded)
            {
                view.loadUrl(afterLoadUrl);
                pageLoaded = true;
            }
        }

        /**
         * The string form serves older API levels and the request form serves Lollipop and later;
         * both go through openUri.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return openUri(Uri.parse(url)) || super.shouldOverrideUrlLoading(view, url);
        }

        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return openUri(request.getUrl()) || super.shouldOverrideUrlLoading(view, request);
        }

        /**
         * Returns true for links handed to another app, which stops the WebView loading them;
         * other schemes return false and load normally.
         */
        private boolean openUri(Uri uri)
        {
            if(uri.toString().startsWith("mailto:"))
            {
                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No mail app is installed, so the link does nothing.
                }
                return true;
            }
            else if(uri.toString().startsWith("http://") || uri.toString().startsWith("https://"))
            {
                // Web links open in an external viewer rather than in this view.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
                return true;
            }
            return false;
        }
    }

    private class ToastBridge {
        Context context;

        /** Instantiate the interface and set the context */
        ToastBridge(Context c) {
            context = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }
    }
}
