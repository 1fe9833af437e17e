package com.solvara.android.controls;

import android.content.Context;
import android.widget.ImageView;

// SKELETON placeholder: replaced by the controls helper.
public class LayeredImageView extends ImageView {
    public LayeredImageView(Context context) { super(context); }
    public void setImage(String asset) { }
    public void setHighlight(String asset, int orientation) { }
}
