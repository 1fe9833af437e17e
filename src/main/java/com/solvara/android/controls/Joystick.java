/*
 * Joystick control whose knob image follows a drag but stays within a circle around its rest
 * position. Each move reports x and y in -1..1 to the listener, with up as positive y. A down
 * event records the offset between the knob and the finger in screen coordinates. A move passes
 * the shifted point to computeKnobPosition, which sets the shared fields centerOffsetX/Y and
 * dirX/dirY; knob placement, updateArrows and resetKnob then read those fields, so it must run
 * first. Release or cancel bounces the knob, vibrates, restores the arrow images, centres the knob
 * and reports (0, 0).
 */
package com.solvara.android.controls;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code Joystick} class represents the joystick control.
 */

public class Joystick extends BaseControl
{
	/**
	 * Working values of the last computeKnobPosition call, kept as fields so that updateArrows and
	 * resetKnob can read them.
	 */
	float centerOffsetX = 0;
	float centerOffsetY = 0;	
	float rawX;
	float rawY;
	float knobHalfWidth;
	float knobHalfHeight;
	double knobRadius;
	double deltaX;
	double deltaY;
	double distance;
	double dirX;
	double dirY;
	double maxOffsetX;
	double maxOffsetY;
	double clampedX;
	double clampedY;
	
	/**
	 * Knob position minus the finger's raw position at touch-down; adding it to later raw
	 * positions gives where the knob would be if it moved with the finger.
	 */
	private float dragOffsetX;
	private float dragOffsetY;

	private ImageView baseImageView;
	private ImageView arrowUpImageView;
	private ImageView arrowDownImageView;
	private ImageView arrowLeftImageView;
	private ImageView arrowRightImageView;

	private static final String ARROW_TOP_IMAGE = "arrow_top@3x.png";
	private static final String ARROW_TOP_PRESS_IMAGE = "arrow_top_press@3x.png";
	
	public Joystick(Context context, MotionListener motionListener)
	{
		super(context, motionListener);
		this.setClipChildren(false);
	}	
	
	public Joystick(Context context)
	{
		this(context, null);
	}

	public static Joystick create(Context context, MotionListener motionListener)
	{
		return new Joystick(context, motionListener);
	}
	
	private ImageView createArrow(Rect margins, int rotation)
	{
		int margin = getScaledMargin(context);
		ImageView arrowImageView = setView(ARROW_TOP_IMAGE);
		LayoutParams params = new LayoutParams(margin, margin);
		params.leftMargin = margins.left;
		params.rightMargin = margins.right;
		params.bottomMargin = margins.bottom;
		params.topMargin = margins.top;
		
		// Margins choose placement: a right margin aligns to the end edge and a bottom margin to
		// the bottom, otherwise the top-left default holds. Arrows with a left or right margin are
		// centred vertically, and the others horizontally.
		if (params.rightMargin > 0)
		{
			params.addRule(ALIGN_PARENT_END);
		}
		
		if (params.bottomMargin > 0)
		{
			params.addRule(ALIGN_PARENT_BOTTOM);
		}
		
		if (params.leftMargin > 0  || params.rightMargin > 0 )
			params.addRule(CENTER_VERTICAL);
		else
			params.addRule(CENTER_HORIZONTAL);
				
		arrowImageView.setLayoutParams(params);	
		// Only the upward asset is used, so rotation turns it: 180 for down, 270 for left, 90 for
		// right.
		arrowImageView.setRotation(rotation);			
		addView(arrowImageView);
		return arrowImageView;
	}
	
	@Override
	protected void initControl()
	{
		MagicApplicationSettings settings = MagicApplicationSettings.getInstance(context);		
		double screenScale = settings.getScreenScale();
		int margin = getScaledMargin(context);
		int buttonSize = getScaledKnobSize(context);
		int arrowMargin = (int) (8 * screenScale);

		// Arrows are added first so that the base and knob layers, added later, draw over them.
		arrowDownImageView = createArrow(new Rect(0, 0, 0, arrowMargin), 180);
		arrowUpImageView = createArrow(new Rect(0, arrowMargin, 0, 0), 0);
		arrowLeftImageView = createArrow(new Rect(arrowMargin, 0, 0, 0), 270);
		arrowRightImageView = createArrow(new Rect(0, 0, arrowMargin, 0), 90);
		
		baseImageView = addView("joystick_base@3x.png", margin);	
		addColoredHighlight("joystick_base_highlight@3x.png", margin, getHighlightColor());
		// The knob and its highlight share the larger margin, so they sit centred over the base
		// and smaller than it; the highlight view is kept so it can follow the knob.
		_buttonImageView = addView("jostick_button_top@3x.png", buttonSize);
		buttonHighlightImageView = addColoredHighlight("jostick_button_top_highlight@3x.png", buttonSize, getHighlightColor());
	}
	
	@SuppressWarnings("MissingPermission")
	private void vibrate()
	{
		Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		if (v != null)
			v.vibrate(new long[]{0, 50, 90, 35, 70, 15}, -1);		
		
	}
	
	private void animateViews(View... views)
	{		
		List<Animator> animList = new ArrayList<Animator>();
		for (View v : views)
			animList.add(ObjectAnimator.ofFloat(v, "translationX", 0, 20, 0));
		
		AnimatorSet bouncer = new AnimatorSet();
		bouncer.playTogether(animList);
		bouncer.setInterpolator(new BounceInterpolator());
		bouncer.setStartDelay(0);
		bouncer.setDuration(500);
		bouncer.start();		
	}

	private Point computeKnobPosition(float newX, float newY)
	{
	    //  Figure out the center point plus the radius of the total allowed movement range,
	    //    which is also equal to the radius of the base image
	    knobHalfWidth = _buttonImageView.getWidth() / 2f;
	    knobHalfHeight = _buttonImageView.getHeight() / 2f;
	    // The rest position is the knob's offset when centred in the control; integer division
	    // drops the half pixel for odd differences.
	    centerOffsetY = (getHeight() - _buttonImageView.getHeight()) / 2;
	    centerOffsetX = (getWidth() - _buttonImageView.getWidth()) / 2;	    

	    // the first point will be the center of the base view
	    knobRadius = knobHalfWidth;
	    
	    // compute the delta betwen the touch point and the center of our joystick,
	    //   and normalize it to figure out what direction the knob is pointing.
	    deltaX = newX - centerOffsetX;
	    deltaY = newY - centerOffsetY;
	    distance = Math.hypot(deltaX, deltaY);
	    // Worked case with knob radius 78: delta (30, 40) gives distance 50 and direction (0.6,
	    // 0.8), so the limit is (46.8, 62.4) and the point stays (30, 40). Delta (90, 120) has the
	    // same direction, is clamped to (46.8, 62.4) and is returned as (46, 62). A zero delta
	    // divides 0 by 0, the NaN comparisons select NaN, and the int cast yields (0, 0).
	    dirX = deltaX / distance;
	    dirY = deltaY / distance;
	    
	    // After that, the knob should to move along the surface of the imaginary circle
	    //   generated in the previous step, unless the distance from the center of the
	    //   widget to the button is less than the radial distance supplied, i.e. if we
	    //   are inside that circle instead.
	    maxOffsetX = knobRadius * dirX;
	    maxOffsetY = knobRadius * dirY;
	    clampedX = Math.abs(deltaX) < Math.abs(maxOffsetX) ? deltaX : maxOffsetX;
	    clampedY = Math.abs(deltaY) < Math.abs(maxOffsetY) ? deltaY : maxOffsetY;
	    
	    return new Point((int)clampedX, (int)clampedY);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
	    rawX = e.getRawX();
	    rawY = e.getRawY();
		int action = e.getAction() & MotionEvent.ACTION_MASK;

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				dragOffsetX = _buttonImageView.getX() - rawX;
				dragOffsetY = _buttonImageView.getY() - rawY;
				break;
			case MotionEvent.ACTION_MOVE:
				// Raw position plus the down-time offset is the knob's dragged position, so the
				// knob keeps its grip point instead of jumping under the finger.
				Point p = computeKnobPosition(rawX + dragOffsetX, rawY + dragOffsetY);
                _buttonImageView.setX(p.x + centerOffsetX);
                _buttonImageView.setY(p.y + centerOffsetY);
                buttonHighlightImageView.setX(_buttonImageView.getX());
                buttonHighlightImageView.setY(_buttonImageView.getY());

                double base_radius = _buttonImageView.getWidth() * 0.5;
                // Full deflection is reached at sin 45° of the knob's half width, so a knob at the
                // circle's edge on a diagonal reports 1 on both axes; half width 78 gives about
                // 55.2, and p (46, 62) reports x of about 0.83 and y of -1.
                double full_range = base_radius * Math.sin(Math.PI/4.0);
                double xResult = Math.signum(p.x) * Math.min(Math.abs(p.x / full_range), 1.0);
                // Screen y grows downward, so it is negated to make up positive; both results are
                // capped at magnitude 1.
                double yResult = Math.signum(-p.y) * Math.min(Math.abs(p.y / full_range), 1.0);

				// updateArrows reads dirX and dirY from the computeKnobPosition call above.
				updateArrows();					
				dispatchMotion(xResult, yResult);
				break;
			case MotionEvent.ACTION_UP:
				resetKnob();
				break;
			case MotionEvent.ACTION_CANCEL:
				resetKnob();
				break;
		}
        
        return true;
    }
	
	private void resetKnob()
	{
		animateViews(_buttonImageView, buttonHighlightImageView);
		vibrate();
		
		setViewResource(arrowUpImageView, ARROW_TOP_IMAGE);
		setViewResource(arrowDownImageView, ARROW_TOP_IMAGE);
		setViewResource(arrowLeftImageView, ARROW_TOP_IMAGE);
		setViewResource(arrowRightImageView, ARROW_TOP_IMAGE);
		
		// The knob returns to the rest offset stored by the last computeKnobPosition call.
		_buttonImageView.setX(centerOffsetX);
		_buttonImageView.setY(centerOffsetY);
		buttonHighlightImageView.setX(centerOffsetX);
		buttonHighlightImageView.setY(centerOffsetY);
		dispatchMotion(0, 0);
	}
	
	private void updateArrows()
	{
		// The sign of each direction component picks the pressed image; a NaN direction from a
		// zero delta fails every comparison and leaves all four arrows unpressed.
		String topArrowImage = dirY < 0 ? ARROW_TOP_PRESS_IMAGE : ARROW_TOP_IMAGE;
		setViewResource(arrowUpImageView, topArrowImage);

		String bottomArrowImage = dirY > 0 ? ARROW_TOP_PRESS_IMAGE : ARROW_TOP_IMAGE;
		setViewResource(arrowDownImageView, bottomArrowImage);

		String leftArrowImage = dirX < 0 ? ARROW_TOP_PRESS_IMAGE : ARROW_TOP_IMAGE;
		setViewResource(arrowLeftImageView, leftArrowImage);

		String rightArrowImage = dirX > 0 ? ARROW_TOP_PRESS_IMAGE : ARROW_TOP_IMAGE;
		setViewResource(arrowRightImageView, rightArrowImage);
	}
	
	public static Drawable getImage(Context context, int width, int height, int color)
	{		
		MagicApplicationSettings settings = MagicApplicationSettings.getInstance(context);		
		double screenScale = settings.getScreenScale();

		width = (int)(width * screenScale);
		height = (int)(height * screenScale);
		
		Bitmap resultImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);		
		Canvas canvas = new Canvas(resultImage);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap bgBitmap = loadBitmap(context, "joystick_base@3x.png");
		Bitmap bgHighlightBitmap = loadBitmap(context, "joystick_base_highlight@3x.png");
		Bitmap joystickBitmap = loadBitmap(context, "jostick_button_top@3x.png");
		Bitmap joystickHighlightBitmap = loadBitmap(context, "jostick_button_top_highlight@3x.png");
		
		// If any of the four assets fails to load, a transparent bitmap of the scaled size is
		// returned.
		if (bgBitmap != null && bgHighlightBitmap != null && joystickBitmap != null && joystickHighlightBitmap != null)
		{
			int margin = getScaledMargin(context);
			// The knob rectangle is inset by half the scaled size difference between the base and
			// knob assets plus the margin; for example, assets 300 and 156 wide at scale 1 with
			// margin 48 give 72 + 48 = 120.
			int buttonMarginX = (int)((bgBitmap.getWidth() - joystickBitmap.getWidth()) * 0.5 * screenScale) + margin;
			int buttonMarginY = (int)((bgBitmap.getHeight() - joystickBitmap.getHeight()) * 0.5 * screenScale) + margin;
			Rect canvasRect = new Rect(margin, margin, width - margin, height - margin);
			
			canvas.drawBitmap(bgBitmap, null, canvasRect, paint);
			canvas.drawBitmap(tintBitmap(bgHighlightBitmap, color), null, canvasRect, paint);
			canvasRect = new Rect(buttonMarginX, buttonMarginY, width - buttonMarginX, height - buttonMarginY);
			canvas.drawBitmap(joystickBitmap, null, canvasRect, paint);
			canvas.drawBitmap(tintBitmap(joystickHighlightBitmap, color), null, canvasRect, paint);
		}
		
		return new BitmapDrawable(context.getResources(), resultImage);
	}

	private static int getScaledMargin(Context context)
	{
		MagicApplicationSettings settings = MagicApplicationSettings.getInstance(context);
		double screenScale = settings.getScreenScale();
		// For example, scale 2.5 gives 120; the cast truncates any fraction.
		return (int) (48 * screenScale);
	}
	
	private static int getScaledKnobSize(Context context)
	{
		MagicApplicationSettings settings = MagicApplicationSettings.getInstance(context);
		double screenScale = settings.getScreenScale();
		return (int) (72 * screenScale);
	}
}
