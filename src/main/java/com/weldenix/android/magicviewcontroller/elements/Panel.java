package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.Observer;

// SKELETON placeholder: replaced by the framework helper.
public class Panel extends LinearLayout {
    public enum State { ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING, FLYING }

    public interface OnPanelListener {
        void onPanelClosed(Panel panel);
        void onPanelOpened(Panel panel);
        void onPanelStateChanged(Panel panel, State state);
    }

    public String mName;
    private boolean open;
    private OnPanelListener listener;
    private final MagicView content;

    public Panel(Context context, JSONObject json, View.OnClickListener clickListener, double scale,
                 AdapterView.OnItemClickListener itemClickListener, Observer observer,
                 TextView.OnEditorActionListener editorActionListener) {
        super(context);
        mName = json.optString("name");
        content = new MagicView(context);
    }

    public void setOnPanelListener(OnPanelListener listener) { this.listener = listener; }
    public boolean setOpen(boolean open, boolean animate) { this.open = open; return true; }
    public boolean isOpen() { return open; }
    public void forceClose() { open = false; }
    public View getContent() { return content; }
    public void updateContent(JSONObject data) { }
    public void updateHandle(JSONObject data) { }
    public String getResultField() { return null; }
    public void setFocusOnControl() { }
    public static boolean isTouchOnView(View view, MotionEvent ev) { return false; }
    public static Rect getViewScreenRect(View view) { return new Rect(); }
}
