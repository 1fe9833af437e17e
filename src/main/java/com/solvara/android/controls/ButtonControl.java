/*
 * On/off button made of stacked asset images. initControl adds a blank touch target, the lit and
 * unlit images and a highlight tinted with the highlight color, then shows the unlit image because
 * isOn starts false. Each touch-down flips isOn, swaps which light image is visible and reports 1
 * or 0 as the x value to the listener. getImage builds a still drawable from the same assets.
 */
package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * The {@code ButtonControl} represents the button control.
 */

public class ButtonControl extends BaseControl
{
	private ImageView lightsOnImageView;
	private ImageView lightsOffImageView;
	private boolean isOn;

	public ButtonControl(Context context)
	{
		super(context);
	}
	
	public ButtonControl(Context context, MotionListener listener)
	{
		super(context, listener);
	}
	
	public static ButtonControl create(Context context, MotionListener listener)
	{
		return new ButtonControl(context, listener);
	}
	
	@Override
	protected void initControl()
	{
		// The empty asset name gives a view without a bitmap; it is the view BaseControl attaches
		// the touch listener to.
		_buttonImageView = addView("", 0);
		lightsOnImageView = addView("button_lights_on@3x.png", 0);
		lightsOffImageView = addView("button_lights_off@3x.png", 0);
		
		addColoredHighlight("button_lights_highlight@3x.png", 0, getHighlightColor());
		updateLights();
	}	
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Only the down event acts, so a press toggles once however long it is held; returning
		// true consumes the whole gesture.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN)
		{
			toggleState();
			updateLights();
			
			dispatchMotion(getState(), 0);
		}
		
		return true;
	}
	
	private void toggleState()
	{
		isOn = !isOn;
	}
	
	private void updateLights()
	{
		if (isOn)
		{
			lightsOffImageView.setVisibility(GONE);
			lightsOnImageView.setVisibility(VISIBLE);
		}
		else
		{
			lightsOffImageView.setVisibility(VISIBLE);
			lightsOnImageView.setVisibility(GONE);
		}
	}
	
	private int getState()
	{
		return isOn ? 1 : 0;
	}
	
	public static Drawable getImage(Context context, int width, int height, int color)
	{
		int scaledWidth = ScreenUtils.scaleSize(width);
		// Height keeps its ratio to the scaled width: width 100 scaled to 150 with height 80 gives
		// 80 * 150 / 100 = 120.
		height = (int)((double)(height * scaledWidth) / width);		
		Bitmap resultImage = Bitmap.createBitmap(scaledWidth, height, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(resultImage);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		Bitmap lightsOffBitmap = loadBitmap(context, "button_lights_off@3x.png");
		Bitmap highlightBitmap = loadBitmap(context, "button_lights_highlight@3x.png");
		
		// If either asset fails to load, a transparent bitmap of the computed size is returned.
		if (lightsOffBitmap != null && highlightBitmap != null)
		{		
			Rect canvasRect = new Rect(0,  0, scaledWidth, height);
		    canvas.drawBitmap(lightsOffBitmap, null, canvasRect, paint);
		    canvas.drawBitmap(tintBitmap(highlightBitmap, color), null, canvasRect, paint);
		}
		
		return new BitmapDrawable(context.getResources(), resultImage);
	}
}
