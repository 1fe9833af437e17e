/*
 * Base for touch controls built from stacked asset images. Every constructor reaches the
 * three-argument one, which stores the context, orientation and listener, sets the highlight
 * color, calls the subclass's initControl to add views, and then makes this control the touch
 * listener of _buttonImageView if initControl set it. The helpers load an asset bitmap and wrap it
 * in an ImageView that fills the control and is centred inside a margin. They also tint images so
 * that only their opaque pixels take a color. Input reaches the optional MotionListener through
 * dispatchMotion.
 */
package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public abstract class BaseControl extends RelativeLayout implements View.OnTouchListener
{
	protected static final Orientation DEFAULT_ORIENTATION = Orientation.VERTICAL;
	protected Orientation _orientation;
	protected MotionListener _motionListener;
	protected Context context;
	protected ImageView _buttonImageView;
	protected ImageView buttonHighlightImageView;
	
	private int highlightColor;
	
	public BaseControl(Context context) 
	{
		this(context, DEFAULT_ORIENTATION, null);
	}	
	
	public BaseControl(Context context, MotionListener listener)
	{
		this(context, DEFAULT_ORIENTATION, listener);
	}

	public BaseControl(Context context, Orientation orientation, MotionListener listener) 
	{
		super(context);
		this.context = context;
		this._orientation = orientation;	
		this._motionListener = listener;
		// Set before initControl, so subclasses that read getHighlightColor while building their
		// views get yellow.
		highlightColor = Color.YELLOW;
		
		// This runs inside the base constructor, before the subclass's own field initializers are
		// applied, so initControl can rely only on the fields set above.
		initControl();
		
		if (_buttonImageView != null)
		{
			_buttonImageView.setOnTouchListener(this);
		}
	}
	
	public int getHighlightColor()
	{
		return highlightColor;
	}
	
	protected abstract void initControl();
	
	protected void dispatchMotion(double x, double y)
	{
		if (_motionListener != null )
			_motionListener.onMotion(this, x, y);
	}

    protected ImageView setView(String imagePath)
	{
		ImageView imageView = new ImageView(context);
		setViewResource(imageView, imagePath);
    	return imageView;
    }
	
	protected void setViewResource(ImageView view, String asset)
	{
		Bitmap sourceBitmap = loadBitmap(getContext(), asset);
    	view.setImageDrawable(new BitmapDrawable(this.getContext().getResources(), sourceBitmap));
	}

	protected ImageView addView(String asset, int margin)
	{
		ImageView view = setView(asset);		
		// Later children draw over earlier ones, so the order of these calls sets the layering.
		addView(view, getControlLayoutParams(margin));		
		return view;
	}
	
	protected ImageView addColoredHighlight(String asset, int margin, int color)
	{		
		// With an empty asset name or a color of 0, no view is added and null is returned.
		if (!TextUtils.isEmpty(asset) && color != 0)
		{
			ImageView view = addView(asset, margin);
			Drawable drawable = view.getDrawable();			
			drawable = DrawableCompat.wrap(drawable);
			if (drawable != null)
			{
				DrawableCompat.setTint(drawable, color);
				// SRC_IN keeps the image's alpha and replaces its color with the tint, giving a
				// one-color highlight in the image's shape.
				DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
				view.setImageDrawable(drawable);
			}
			return view;
		}
		return null;
	}
	
	static Bitmap loadBitmap(Context context, String asset)
	{
		// Returns null for an empty name, an asset that cannot be opened, or data BitmapFactory
		// cannot decode; the stream is closed in the finally block either way.
		if (TextUtils.isEmpty(asset))
			return null;
		
		InputStream stream = null;
		Bitmap sourceBitmap = null;

		try
		{
			stream = context.getAssets().open(asset);
			sourceBitmap = BitmapFactory.decodeStream(stream);
			return sourceBitmap;
		}
		catch(IOException e)
		{
			e.printStackTrace();			
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (IOException f)
				{
					f.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	static Bitmap tintBitmap(Bitmap bitmap, int tint)
	{
		// The mutable ARGB_8888 copy leaves the source unchanged, and filling the whole rectangle
		// with SRC_IN paints the tint only where the copy is not transparent.
		Bitmap resultBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(resultBitmap);
		Rect canvasRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paint.setColor(tint);
		canvas.drawRect(canvasRect, paint);
		
		return resultBitmap;
	}
			
	protected LayoutParams getControlLayoutParams(int margin)
	{
		// Views given the same margin overlap exactly, and a larger margin yields a smaller image
		// centred over the rest.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(CENTER_IN_PARENT);
		params.setMargins(margin, margin, margin, margin);
		
		return params;
	}
	
	static float clamp(float input, float min, float max)
	{
		// For example, clamp(1.5f, 0f, 1f) gives 1f and clamp(-2f, 0f, 1f) gives 0f.
		if (input < min)
		{
			input = min;
		}
		else if (input > max)
		{
			input = max;
		}
		
		return input;
	}

	/**
	 * The {@code Orientation} enum lists the supported orientations for the
	 * control.
	 */
	
	public enum Orientation
	{
		/**
		 * Represents a horizontal layout.
		 */
		HORIZONTAL,
		/**
		 * Represents a vertical layout.
		 */
		VERTICAL
	}

	/**
	 * MotionListener listens to motions of the control
	 */
	
	public interface MotionListener
	{
		/**
		 * Invoked each time the motion for the control changes
		 * @param sender Represents the sender of the control
		 * @param x Current horizontal position of the motion
		 * @param y Current vertical position of the motion
		 */
		
		public void onMotion(BaseControl sender, double x, double y);
	}
}
