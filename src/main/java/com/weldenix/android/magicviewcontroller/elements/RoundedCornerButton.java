/*
 * A Button subclass that stores an integer corner radius set through setCornerRadius. Each of its
 * three constructors calls initView, whose body is empty.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.Button;

public class RoundedCornerButton extends Button {
    private float cornerRadiusX;
    private float cornerRadiusY;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path clipPath;

    private int cornerRadius = 0;

    public RoundedCornerButton(Context context) {
        super(context);

        initView();
    }

    public RoundedCornerButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public RoundedCornerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    private void initView() {
    }

    public void setCornerRadius(int radius)
    {
        cornerRadius = radius;
    }

}
