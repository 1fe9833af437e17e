/*
 * Shows pull-to-refresh status on a FrameLayout. setMainView must come first; after that, each
 * switchPullToRefreshText call updates a bottom label from the pull offset and the loading state.
 * shouldRefresh reports whether the last update crossed the release threshold.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MagicPullToRefresh {
    private Context context;
    public static final int PULL_TO_REFRESH_HEIGHT = 1000;
    public static final int TRIGGER_HEIGHT = 100;

    private FrameLayout mainView = null;
    private TextView statusText = null;
    private boolean refreshReady = false;

    public MagicPullToRefresh(Context con) {
        this.context = con;
    }

    public void setMainView(FrameLayout view, int imagePTRResource) {
        mainView = view;
        // -1 means no drawable, and the panel is then plain white.
        if (imagePTRResource != -1) {
            mainView.setBackgroundDrawable(context.getResources().getDrawable(imagePTRResource));
        } else {
            mainView.setBackgroundColor(Color.WHITE);
        }
    }

    public FrameLayout getMainView() {
        return mainView;
    }

    public void switchPullToRefreshText(int offset, boolean dataLoading) {
        FrameLayout.LayoutParams params;
        // The label is created once, on the first call, and that call needs mainView already set.
        if (statusText == null) {
            statusText = new TextView(context);
            params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = 25;
            statusText.setTextSize(16);
            statusText.setTypeface(null, Typeface.BOLD);
            mainView.addView(statusText, params);
        }

        // The threshold is 100 - 1000 = -900. An offset of -950 asks the user to pull and clears
        // the flag; -800 asks for release and sets the flag, unless data is loading.
        if (offset < TRIGGER_HEIGHT - PULL_TO_REFRESH_HEIGHT) {
            statusText.setText("Pull to refresh");
            refreshReady = false;
        } else if (!dataLoading) {
            statusText.setText("Release to refresh");
            refreshReady = true;
        } else {
            // While loading, refreshReady keeps whatever value the previous call left.
            statusText.setText("Loading");
        }
    }

    public boolean shouldRefresh() {
        return refreshReady;
    }
}
