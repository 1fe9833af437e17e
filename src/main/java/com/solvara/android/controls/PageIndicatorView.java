package com.solvara.android.controls;

import android.content.Context;
import android.view.View;

// SKELETON placeholder: replaced by the controls helper.
public class PageIndicatorView extends View {
    public PageIndicatorView(Context context) { super(context); }
    public void setSelectedColor(int color) { }
    public void setUnselectedColor(int color) { }
    public void setRadius(int radiusDp) { }
    public void setCount(int count) { }
    public void setStrokeWidth(int strokeDp) { }
    public void setAnimationDuration(long duration) { }
    public void setPadding(int paddingDp) { }
    public void setAnimationType(AnimationType type) { }
    public void setSelection(int position) { }
}
