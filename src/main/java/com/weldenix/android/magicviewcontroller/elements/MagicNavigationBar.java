/*
 * Configures a navigation bar view from the UI JSON, reading the bar's object from either a navBar
 * key or the first entry of a navBars array. Height and top come from that object scaled by a
 * multiplier, and the background is an asset image, a color or a gray default. Before MagicView
 * shows the elements, the left and right button definitions are merged into a buttons array, so
 * they are laid out like ordinary buttons.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.cache.ImageUtils;

import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicNavigationBar extends MagicView {
    private Context context;

    public MagicNavigationBar(Context context) {
        this(context, null);
    }

    public MagicNavigationBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MagicNavigationBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    /**
     * The height defaults to 100 before scaling, for example 200 pixels with multiplier 2.
     */
    public int getNavBarHeight(JSONObject UIJSON, double multiplier) {
        // The result is used directly, so UIJSON must hold navBar or a non-empty navBars.
        JSONObject navBar = getNavigationBarJson(UIJSON);
        return (int)(navBar.optInt("height", 100) * multiplier);
    }

    public int getNavBarTop(JSONObject UIJSON, double multiplier) {
        JSONObject navBar = getNavigationBarJson(UIJSON);
        return (int)(navBar.optInt("y") * multiplier);
    }

    public void setNavBar(JSONObject navBarJSON) {
        JSONObject navBar = getNavigationBarJson(navBarJSON);
        // An image asset wins over a color, and with neither the system dark gray is used.
        String background = navBar.optString("background");
        String backgroundColor = navBar.optString("backgroundColor");
        if(!TextUtils.isEmpty(background)) {
            this.setBackgroundImage(ImageUtils.loadImageFromAssets(this.context.getApplicationContext(), background));
        } else if(!TextUtils.isEmpty(backgroundColor)) {
            this.setBackgroundColor(Color.parseColor(backgroundColor));
        } else {
            this.setBackgroundColor(this.getResources().getColor(android.R.color.darker_gray));
        }

    }

    public void showElements(JSONObject UIJSON, View.OnClickListener buttonClickListener, AdapterView.OnItemClickListener itemClickListener, Observer observer, int maxHeight, double screenScale, AbsListView.OnScrollListener onScrollListener, TextView.OnEditorActionListener onEditorActionListener) {
        super.showElements(this.addButtons(getNavigationBarJson(UIJSON)), buttonClickListener, itemClickListener, observer, maxHeight, screenScale, onScrollListener, onEditorActionListener);
    }

    /**
     * Writes the buttons array into the given object itself, left button first; without either
     * button any existing buttons entry is left alone.
     */
    private JSONObject addButtons(JSONObject jsonObject) {
        JSONArray buttons = new JSONArray();
        JSONObject leftButton = jsonObject.optJSONObject("leftButton");
        JSONObject rightButton = jsonObject.optJSONObject("rightButton");
        if(leftButton != null) {
            buttons.put(leftButton);
        }

        if(rightButton != null) {
            buttons.put(rightButton);
        }

        if(buttons.length() > 0) {
            try {
                jsonObject.put("buttons", buttons);
            } catch (JSONException e) {
                ;
            }
        }

        return jsonObject;
    }

    /**
     * navBar takes precedence over navBars; null is returned when neither key exists or navBars is
     * empty.
     */
    public static JSONObject getNavigationBarJson(JSONObject jsonObject) {
        JSONObject navigationBarJson = null;
        if(jsonObject.opt("navBar") != null) {
            navigationBarJson = jsonObject.optJSONObject("navBar");
        } else if(jsonObject.opt("navBars") != null) {
            JSONArray navigationBarsJson = jsonObject.optJSONArray("navBars");
            if(navigationBarsJson.length() > 0) {
                navigationBarJson = navigationBarsJson.optJSONObject(0);
            }
        }

        return navigationBarJson;
    }
}
