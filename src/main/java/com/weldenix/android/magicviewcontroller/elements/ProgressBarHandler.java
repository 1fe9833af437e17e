/*
 * Shows one indeterminate, centred ProgressBar over a parent ViewGroup, counting show and hide
 * calls. Each show raises the count and attaches the bar to the given parent, moving it when the
 * parent changes; hide lowers the count and detaches the bar once the count reaches zero or below.
 * For example, two show calls and one hide keep the bar visible, and a second hide removes it.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ProgressBarHandler {

    private Context context;
    private ProgressBar progressBar;
    private ViewGroup parent;
    /**
     * Only the increment and decrement happen under the lock; attaching and removing the view do
     * not.
     */
    private int showCount;

    public ProgressBarHandler(Context context)
    {
        this.context = context;
    }

    public void show(ViewGroup parent)
    {
        // A null parent is ignored and does not change the count.
        if(parent == null)
            return;
        synchronized (this)
        {
            showCount++;
        }
        // Moving to a new parent takes the bar out of the old one, a hidden bar is added again,
        // and the bar is created on first use.
        if(this.parent != parent)
        {
            if(this.parent != null)
                this.parent.removeView(progressBar);
            else if(progressBar == null)
                createProgressBar();
            parent.addView(progressBar);
            this.parent = parent;
        }
        if(progressBar != null)
            progressBar.bringToFront();
    }

    public void hide()
    {
        // Returns without changing the count when the bar was never created or is already
        // detached.
        if(progressBar == null || parent == null)
            return;

        synchronized (this)
        {
            showCount--;
        }

        if(showCount <= 0)
        {
            parent.removeView(progressBar);
            parent = null;
        }
    }

    private void createProgressBar()
    {
        progressBar = new ProgressBar(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(lp);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }
}
