package com.weldenix.android.magicviewcontroller.cache;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.weldenix.android.magicviewcontroller.util.NinePatchBitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/*
 * Static helper methods for loading images from resources.
 */

public class ImageUtils {
    public static Drawable loadImageFromAssets(Context context, String filename) {
    	return loadImageFromAssets(context, filename, null);
    }
    /*
	 * 1) Load image from asset
	 * 2) Create and return a NinePatchDrawable with the bitmap and the rect parameters
	 * Note: This method also checks if the resource passed in is part of resources
	 * and load them if exists. Else, it will operate to loading from asset.
	 */

	public static Drawable loadImageFromAssets(Context context, String filename, Rect ninePatchRect) {
		// Returns null for a null or empty name. Later steps need a non-empty name, and at least 4
		// characters for the extension strip.
		if (TextUtils.isEmpty(filename))
			return null;

		// First check if the resource is part of resources.
		Drawable drawable = loadNinePatchFromResources(context, filename);
		// A drawable resource with the same base name takes priority over the asset and the
		// caches.
		if (drawable != null) return drawable;

		ImageCache memoryCache = ImageCache.getInstance(context);
		Bitmap b = getBitmapFromCache(context, filename);

		if (b == null) {
			try {
				InputStream imageStream = context.getResources().getAssets().open(filename, AssetManager.ACCESS_BUFFER);
				b = BitmapFactory.decodeStream(imageStream);
				imageStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Stores the bitmap under the plain filename, even if it only came from the disk cache.
		// This promotes it to memory.
		if (b != null) memoryCache.put(filename, b);

		//Now, check if ninePatch region is specified in the loaded image. Else, we just return what
		//we obtained.
		if (ninePatchRect != null) {
			// A nine-patch is built only when cap insets are given. b may still be null here if
			// the asset could not be loaded.
			return NinePatchBitmapFactory.createNinePatchWithCapInsets(context.getResources(), b, ninePatchRect, null);
		}
		
		return b == null ? null : new BitmapDrawable(b);
	}
	
	public static Bitmap getBitmapFromCache(Context context, String filename) {
		if (TextUtils.isEmpty(filename))
			return null;
		
		ImageCache memoryCache = ImageCache.getInstance(context);
		ImageDiskCache diskCache = ImageDiskCache.getInstance(context, "mvc");
		Bitmap b = memoryCache.get(filename);
		// Memory is checked first. The disk cache key is derived from the name, not the raw name
		// itself.
		if (b == null) b = diskCache.getBitmap(diskCache.getUniqueFilename(filename));
		
		return b;
	}
	
    private static Drawable loadNinePatchFromResources(Context context, String filename) {
		// Assumes a 4-character extension, for example "bg.png" becomes "bg". Names shorter than 4
		// characters throw here.
		String fname = filename.substring(0, filename.length()-4); //Remove the file extension, e.g. .png
		Resources res = context.getResources();
		int resID =  res.getIdentifier(fname, "drawable", context.getPackageName());
		
		// An id of 0 means no drawable resource has this name.
		if (resID == 0) return null;
		
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), resID);
		// A plain drawable has no chunk and an XML drawable gives no bitmap; both are loaded as
		// they are.
		byte[] np = b == null ? null : b.getNinePatchChunk();
		if (np == null) return res.getDrawable(resID);

	    return new NinePatchDrawable(context.getResources(), b, np, new Rect(), null);
	}
	
    /*
     * Create a two-button drawable that has
     * 1) different images for pressed and released state
     * 2) same image for pressed and released state. In this case,
     * a rounded rect is added behind the image to indicate a selected state.
     * Output: StateListDrawable
     */
    
    //Different button up and button down images
	public static Drawable getTwoStateDrawable(Drawable up, Drawable down) {
		 StateListDrawable background = new StateListDrawable();
		 background.addState(new int[]{android.R.attr.state_pressed}, down);
		 background.addState(new int[]{android.R.attr.state_focused}, down);
		 // The empty state set matches every state, so it must be added last or it would shadow
		 // the pressed and focused entries.
		 background.addState(new int[]{}, up);

		 return background;
	}
	/*
	 * 1) create a GradientDrawable for selected state. (add rounded corners)
	 * 2) assign the drawable to a LayerDrawable to layer the unselected
	 * and selected state drawables.
	 * 3) Add the LayerDrawable to the pressed and focused state.
	 */

	public static Drawable getTwoStateDrawable(Drawable up, String highlightedBgColor, float rectRadius) {	
		//Create a layer-drawable to layer the normal state drawable with
		//the highlight overlay 
		Drawable[] layerDrawable = new Drawable[2];
		
		GradientDrawable rect = new GradientDrawable();
		rect.setCornerRadius(rectRadius);		
		// parseColor throws IllegalArgumentException for a colour string it cannot parse.
		rect.setColor(Color.parseColor(highlightedBgColor));
		
		layerDrawable[0] = up;
		layerDrawable[1] = rect;
		// Layer order matters: the highlight rectangle is drawn on top of the image. A translucent
		// colour lets the image show through.
		LayerDrawable l = new LayerDrawable(layerDrawable);
		
	    //Converting the two-state Drawable to a background state drawable
		 StateListDrawable background = new StateListDrawable();
		 background.addState(new int[]{android.R.attr.state_pressed}, l);
		 background.addState(new int[]{android.R.attr.state_focused}, l);
		 background.addState(new int[]{}, up);

		 return background;
	}
	
	/*
	 * A one-state StateListDrawable that decorates the loaded drawable within
	 * a round rectangle with customizable background color and radius corners.
	 * This is used to decorate drawables for disabled states, e.g. disabled buttons
	 * and similar state UI elements.
	 */
	
	public static Drawable getDisabledDrawable(Drawable normal, String bgColor, float rectRadius) {	
		//Create a layer-drawable to layer the normal state drawable with
		//the color overlay 
		Drawable[] layerDrawable = new Drawable[2];
		
		GradientDrawable rect = new GradientDrawable();
		rect.setCornerRadius(rectRadius);		
		rect.setColor(Color.parseColor(bgColor));
		
		layerDrawable[0] = normal;
		layerDrawable[1] = rect;
		LayerDrawable l = new LayerDrawable(layerDrawable);
		
	    //Converting the layered Drawable to a background state drawable
		StateListDrawable background = new StateListDrawable();

		// A single catch-all state, so the overlay shows in every state.
		background.addState(new int[]{}, l);

		return background;
    }

	public static void fixBackgroundRepeat(View view) {
	    Drawable bg = view.getBackground();
	    if(bg!=null) {
	        if(bg instanceof BitmapDrawable) {
	            BitmapDrawable bmp = (BitmapDrawable) bg;
	            // mutate() keeps the tile mode from changing other drawables that share the same
	            // bitmap state.
	            bmp.mutate(); // make sure that we aren't sharing state anymore
	            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        }
	    }
	}
	
	/*
	 * Create a rectangle with rounded corners and return a Bitmap image
	 */
	
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float rx, int x, int y, 
    		boolean top_left, boolean top_right, boolean bottom_left, boolean bottom_right) {
        Bitmap output = Bitmap.createBitmap(x, y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, x, y);
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // The canvas starts fully transparent, so only the rounded shape becomes the mask.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, rx, rx, paint);

        //Square out specified corners
        if (top_left) canvas.drawRect(0, 0, x/2, y/2, paint);
        // Each flag fills that quadrant to draw a square corner. Corners left unflagged stay
        // rounded.
        if (top_right) canvas.drawRect(x/2, 0, x, y/2, paint);
        if (bottom_left) canvas.drawRect(0, y/2, x/2, y, paint);
        if (bottom_right) canvas.drawRect(x/2, y/2, x, y, paint);

        // SRC_IN keeps the source bitmap only where the mask was drawn. This clips the image to
        // the rounded shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        //Draw border around the whole shape.
        final Paint border = new Paint();
        border.setAntiAlias(true);
        int outerColor = 0xffabaaaa;

        border.setColor(outerColor);
        border.setStyle(Paint.Style.STROKE);
        canvas.drawRoundRect(rectF, rx, rx, border);

        return output;
    }



}
