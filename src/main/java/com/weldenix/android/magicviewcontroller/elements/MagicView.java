/*
 * Builds a FrameLayout container from a JSON description and places its children with absolute
 * margins scaled by a screen factor. A parent first calls setSizeAndPosition to compute this
 * view's own layout params. It then calls showElements, which stores the listeners and scale,
 * dispatches each JSON key to a builder that creates the matching element and records it in
 * mMagicElements, and finally orders those elements by zOrder. onMeasure takes its height from the
 * lowest child bottom and resolves "below" references between named children. updateElements
 * pushes data into every element and nested view, toggles visibility by state, and reapplies
 * conditional properties; the PropertiesApplier setters record original values so they can be
 * restored on the next update.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.MagicAction;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.cache.ImageUtils;
import com.weldenix.android.magicviewcontroller.cache.Utils;
import com.weldenix.android.magicviewcontroller.conditions.ConditionChecker;
import com.weldenix.android.magicviewcontroller.conditions.PropertyConditionChecker;
import com.weldenix.android.magicviewcontroller.ui.MagicUI;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicTimeTracking;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.taptwo.android.widget.ViewFlow;

/**
 * Also serves as a nested element: addMagicViews creates child MagicViews that share this view's
 * condition checker, listeners, scale and height factor.
 */
public class MagicView extends FrameLayout implements PropertiesApplier {
	
	protected Context mContext;
	
	/**
	 * Multiplier from JSON layout units to pixels. It stays 1 until showElements assigns it, so
	 * measuring or property setters that run earlier use unscaled values.
	 */
	protected double mScreenScale = 1;
	/**
	 * Extra vertical multiplier, applied only to "y"/"bottom" and "height" when they are flexible.
	 * It is handed to every child element builder.
	 */
	protected double heightFactor = 1;
	/**
	 * The JSON this view was built from. Later calls read name, dataField, states and
	 * conditionalProperties from it, so those paths need showElements to have run first.
	 */
	protected JSONObject mViewUIJson = null;
	/**
	 * Filled lazily by getElementName and not refreshed afterwards, even if mViewUIJson is
	 * replaced.
	 */
	private String elementNameCache = null;
	
	/**
	 * Ordering key that setElementsZOrder reads in the parent. A value of 0 or less leaves this
	 * view out of the reordering.
	 */
	public int zOrder = 1;

	// global listeners
	protected View.OnClickListener mOnClickListener = null;
	protected AdapterView.OnItemClickListener mOnItemClickListener = null;
	protected AbsListView.OnScrollListener mOnScrollListener = null;
	protected TextView.OnEditorActionListener mOnEditorActionListener = null;
	
	protected Observer mObserver = null;

	/**
	 * Holds MagicElement subclasses, nested MagicViews, web views and ViewFlow carousels in
	 * creation order. The update, lookup and z-order loops dispatch on their runtime type.
	 */
	protected ArrayList<Object> mMagicElements = new ArrayList<>();
	protected ImageView mBackgroundImage = null;
	/**
	 * Integer.MIN_VALUE until a non-empty color string is parsed. That value is what gets applied
	 * if setBackgroundColor is first called with an empty string.
	 */
	private int backgroundColor = Integer.MIN_VALUE;

	/**
	 * Its top and bottom are added to the children's content height in onMeasure.
	 */
	protected Rect contentPaddingRect = new Rect();
	/**
	 * Caller-supplied maximum height, forwarded to nested views and lists.
	 */
	protected int mMaxHeight;

	/**
	 * Rebuilt on every onMeasure. Maps each visible child's "name" setting to its view so that
	 * "below" references can be resolved.
	 */
	private final Map<String, View> namedViews = new HashMap<>();
	/**
	 * Visible children with a non-empty "below" setting. The first pass of onMeasure collects them
	 * and the second pass positions them.
	 */
	private final ArrayList<View> pendingBelowViews = new ArrayList<>();
	/**
	 * Set when "height" was -1 or absent. onMeasure then measures the children again with the
	 * computed height as an EXACTLY spec.
	 */
	public boolean isStrechable = false;
	/**
	 * Scaled "minHeight" floor for the measured height. Values of -1 or below disable it.
	 */
	public int minHeight = -1;
	private MagicFlexibleProperties flexibleProperties = null;
	private ConditionalProperties conditionalProperties = null;
	/**
	 * Created at the end of showElements. The property setters record original values here so
	 * resetConditionalProperties can restore them.
	 */
	private Properties properties = null;
	/**
	 * Passed down to nested views, labels, buttons and external elements. showElements creates one
	 * only when a parent has not already assigned it.
	 */
	private ConditionChecker conditionChecker = null;
	/**
	 * Loaded from the JSON by updateBackground. When it reports a border, the background is drawn
	 * in onDraw instead of on the background ImageView.
	 */
	private Border backgroundHelper = new Border();
	
	/**
	 * Tag passed to MagicTimeTracking by addButtons. It may be null.
	 */
	public String measureTag = null;

	public MagicView(Context context) {
		this(context, null);
	}

	public MagicView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The two shorter constructors delegate here. Making the container clickable lets it take the
	 * touch events that land on its empty areas.
	 */
	public MagicView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);
		mContext = context;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// super measures every child first, so the getMeasuredHeight calls below read values from
		// this pass.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		MagicApplicationSettings mAppSettings = MagicApplicationSettings.getInstance(getContext());

		int nrChildren = getChildCount();
		// The running height starts at one scaled unit, so an empty view still measures at least
		// that much plus padding; for example, scale 2 gives 2 px.
		int maxHeight = (int) (1*mScreenScale);
		MagicUtils.log("onMeasure_" + this.getClass().getSimpleName(), " --- ZA\u010cETEK (maxh: " + Integer.toString(maxHeight) + ") ---");

		// Both collections are cleared on every pass because child visibility and settings can
		// change between measurements.
		namedViews.clear();
		pendingBelowViews.clear();

		for (int i = 0; i < nrChildren; i++) {
			View child = getChildAt(i);

			// Hidden and GONE children add no height and are not registered, so a "below"
			// reference to a hidden target is not resolved.
			if (child.getVisibility() != View.VISIBLE) {
				// ignoring hidden elements
				continue;
			}

			LayoutParams params = null;
			if (child.getLayoutParams() instanceof LayoutParams) {
				params = (LayoutParams) child.getLayoutParams();
			}

            // Buttons keep their settings through MagicButton.getSettings. The dimmed variant
            // exposes name and below as fields instead.
            if (child instanceof Button) {
                JSONObject buttonSettings = MagicButton.getSettings(child);

                if (buttonSettings == null) {
					// try with the dimmed button
					if (child instanceof MagicButton.DimmedTextButton) {
						MagicButton.DimmedTextButton button = (MagicButton.DimmedTextButton) child;
						registerNamedView(button.name, child);
						addPendingBelowView(button.below, child);
					}

                } else {
	                registerNamedView(buttonSettings.optString("name"), child);
	                addPendingBelowView(buttonSettings.optString("below"), child);

                }

			} else {
				// Labels keep their JSON settings in the view tag. Children that are neither
				// TextView nor MagicView still add height but cannot be named or placed below
				// another view.
				if (child instanceof TextView) {
					TextView label = (TextView) child;
					JSONObject labelSettings = (JSONObject) label.getTag();

					registerNamedView(labelSettings.optString("name"), child);
					addPendingBelowView(labelSettings.optString("below"), child);

				} else if (child instanceof MagicView) {
					MagicView magicView = (MagicView) child;
					JSONObject viewSettings = magicView.mViewUIJson;

					registerNamedView(viewSettings.optString("name"), child);
					addPendingBelowView(viewSettings.optString("below"), child);

				}
            }

			// A child's bottom is its top margin plus measured height when it has FrameLayout
			// params, and its current top otherwise. For example, topMargin 40 with height 30
			// raises maxHeight to 70 if it was lower.
			if (params != null) {
				if (maxHeight < (params.topMargin + child.getMeasuredHeight())) {
					maxHeight = params.topMargin + child.getMeasuredHeight();
				}
			} else {
				if (maxHeight < (child.getTop() + child.getMeasuredHeight())) {
					maxHeight = child.getTop() + child.getMeasuredHeight();
				}
			}


			// This is an exact class check, so TextView subclasses such as buttons take the
			// generic log branch.
			if (child.getClass() == TextView.class) {
				int jy = -1;
				int jh = -1;
				if(child.getTag() instanceof JSONObject) {
					JSONObject childTag = (JSONObject)child.getTag();
					// -2 marks a missing y or height and is only used in the log line.
					jy = childTag.optInt("y", -2);
					jh = childTag.optInt("height", -2);
				}

				MagicUtils.log("onMeasure_" + this.getClass().getSimpleName(), "  txt: " + ((TextView) child).getText()
						+ " t: " + child.getTop() + " tm: " + (params != null ? params.topMargin : -1)
						+ " h: " + child.getMeasuredHeight() + " (tj: "
						+ Integer.toString((int) (jy * mScreenScale)) + " hj: "
						+ Integer.toString((int) (jh * mScreenScale))
						+ ") maxh: " + Integer.toString(maxHeight));
			} else {
				MagicUtils.log("onMeasure_" + this.getClass().getSimpleName(), "  " + child.getClass().getSimpleName()
						+ " t: " + child.getTop() + " tm: " + (params != null ? params.topMargin : -1) + " h: " +
						child.getMeasuredHeight() + " maxh: " + Integer.toString(maxHeight));
			}
		}

		// Second pass: each pending child is placed directly under its named target. Its top
		// margin becomes the target's top margin plus the target's measured height, and the
		// running height is extended. For example, a target at topMargin 100 with height 50 gives
		// the child topMargin 150; a child height of 40 then makes maxHeight at least 190.
		for (int pi = 0; pi < pendingBelowViews.size(); pi++) {
			// pending child

			View pendingChild = pendingBelowViews.get(pi);
			JSONObject pendingChildSettings = null;

			if (pendingChild.getTag() instanceof JSONObject) {
				pendingChildSettings = (JSONObject) pendingChild.getTag();

	            // Button tags wrap the real settings under BUTTON_SETTINGS, so they are unwrapped
	            // here to reach "below".
	            if (pendingChildSettings.has("BUTTON_SETTINGS")) {
	                pendingChildSettings = pendingChildSettings.optJSONObject("BUTTON_SETTINGS");
	            }

			} else if (pendingChild instanceof MagicView) {
				MagicView magicView = (MagicView) pendingChild;
				pendingChildSettings = magicView.mViewUIJson;

			}

			// Children whose tag is not a JSONObject and that are not MagicViews are skipped.
			if (pendingChildSettings == null) {
				continue;
            }

			String below = pendingChildSettings.optString("below");

			// Names that no visible child registered are ignored, and the child keeps its own top
			// margin.
			if (namedViews.containsKey(below)) {
				View targetView = namedViews.get(below);

				LayoutParams targetParams = (LayoutParams) targetView.getLayoutParams();
				LayoutParams childParams = (LayoutParams) pendingChild.getLayoutParams();

				// The target's top margin is read as it stands at this moment. A chain of "below"
				// references therefore resolves fully only when each target comes earlier in child
				// order than the view that follows it.
				childParams.topMargin = targetParams.topMargin + targetView.getMeasuredHeight();
				// setLayoutParams requests a new layout, so the changed margin takes effect on the
				// next layout pass.
				pendingChild.setLayoutParams(childParams);

				// A positive explicit height takes precedence. MATCH_PARENT and WRAP_CONTENT are
				// negative, so they fall back to the measured height.
				int viewHeight = childParams.height > 0
					? childParams.height
					: pendingChild.getMeasuredHeight();

				if (maxHeight < (childParams.topMargin + viewHeight)) {
					maxHeight = childParams.topMargin + viewHeight;
				}
			}
		}

        maxHeight += contentPaddingRect.top + contentPaddingRect.bottom;

        // A minHeight of -1 disables the floor. Otherwise, for example, content of 30 px with
        // minHeight 50 measures 50 px.
        if (minHeight > -1 && maxHeight < minHeight)
            maxHeight = minHeight;
		
		// Width comes straight from the spec size whatever its mode; height is always the computed
		// content height.
		this.setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), maxHeight);
		// For stretchable views, children are measured again against the final exact height so
		// that MATCH_PARENT children fill it. super also sets the measured dimension again from
		// these specs.
		if (isStrechable) {
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
		}

		MagicUtils.log("onMeasure_" + this.getClass().getSimpleName(), " --- KONEC ---");
	}

	/**
	 * optString yields "" for a missing name, and matches("") is true only for the empty string,
	 * so unnamed children are skipped. Among duplicate names, the last visible child wins.
	 */
	private void registerNamedView(String name, View view) {
		if (!name.matches("")) {
			namedViews.put(name, view);
		}
	}

	/**
	 * Only children with a non-empty "below" value become pending.
	 */
	private void addPendingBelowView(String below, View view) {
		if (!below.matches("")) {
			pendingBelowViews.add(view);
		}
	}
	
	/**
	 * Creates the ImageView once and inserts it at index 0, so it fills the view behind every
	 * other child.
	 */
	private void ensureBackgroundImage() { 
		   if (mBackgroundImage == null) { 
		        mBackgroundImage = new ImageView(mContext); 
		        FrameLayout.LayoutParams imageLayout = new FrameLayout.LayoutParams( 
		        		FrameLayout.LayoutParams.FILL_PARENT, 
		        		FrameLayout.LayoutParams.FILL_PARENT); 
		        addView(mBackgroundImage,0,imageLayout); 
		    	} 
		} 

	/**
	 * Puts the drawable on the background ImageView rather than on this view, creating the image
	 * view if needed.
	 */
	@SuppressWarnings("deprecation")
	public void setBackgroundImage(Drawable image) { 
		    ensureBackgroundImage(); 
		    mBackgroundImage.setBackgroundDrawable(image); 
		}


	/**
	 * An empty string keeps the previous color, and Color.parseColor throws
	 * IllegalArgumentException for unknown strings. Without a border, the color goes on the
	 * background ImageView. With a border, that image view is made transparent and onDraw paints
	 * the color through the border helper.
	 */
	@Override
	public void setBackgroundColor(String color) {
		if (!TextUtils.isEmpty(color)) {
			backgroundColor = Color.parseColor(color);
		}

		if (!backgroundHelper.hasBorder()) {
			ensureBackgroundImage();
			mBackgroundImage.setBackgroundColor(backgroundColor);
		} else {
			if (mBackgroundImage != null) {
				mBackgroundImage.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}
	
	/**
	 * Populates this view from the JSON. Listeners, observer and scale are stored before the key
	 * loop because the element builders read them from the fields.
	 */
	public void showElements(JSONObject viewUIJson, View.OnClickListener onClickListener, AdapterView.OnItemClickListener onItemClickListener, Observer observer, int maxHeight, double screenScale, AbsListView.OnScrollListener scrollListener, TextView.OnEditorActionListener onEditorActionListener) {
        mViewUIJson = viewUIJson;

		// Must run before the key loop, because the builders hand this checker to children. A
		// checker already assigned by a parent is kept.
		ensureConditionChecker();
		
		boolean viewVisibility = false;
        // Any "visible" value other than 1 hides the view but keeps its space (INVISIBLE rather
        // than GONE).
        if (viewUIJson.optInt("visible", 1) == 1)
        	viewVisibility = true;
        
        if (!viewVisibility) {
			setVisibility(View.INVISIBLE);
        }

		// Loads border settings and enables onDraw only when a border is present.
		updateBackground();

        mOnClickListener = onClickListener;
        mOnItemClickListener = onItemClickListener;
        mOnScrollListener = scrollListener;
        mOnEditorActionListener = onEditorActionListener;
        
        mObserver = observer;
        mMaxHeight = maxHeight;
        mScreenScale = screenScale;
        
		this.zOrder = viewUIJson.optInt("zOrder", 1);
        
        // Every top-level key is dispatched. Keys that are not element types reach the default
        // branch of showElementOfType.
        Iterator<String> keys = viewUIJson.keys();
        
		while (keys.hasNext()) {
			String key = keys.next();
			showElementOfType(key, viewUIJson, this);
        }

        //set elements z order
        setElementsZOrder(mMagicElements);

		// Built after all children exist. The property setters call getProperties(), so they
		// depend on this having run.
		properties = new Properties(this);
		properties.addAll(viewUIJson);
	}

    /**
     * Maps the key through MagicUI.ElementType.getEnum. Lists, carousels and web views take a
     * single object, while the other element types take arrays. Any other key goes to
     * ElementsManager when its value is an object or array; other values, such as strings and
     * numbers, are ignored.
     */
    private void showElementOfType(String elementName, JSONObject viewUIJson, FrameLayout parentView){
        switch (MagicUI.ElementType.getEnum(elementName)) {
            case MAGIC_VIEWS:
                addMagicViews(viewUIJson.optJSONArray(elementName), parentView);
                break;

            case LABELS:
                addLabels(viewUIJson.optJSONArray(elementName), parentView);
                break;

            case IMAGES:
                addImages(viewUIJson.optJSONArray(elementName), parentView);
                break;

            case BUTTONS:
                addButtons(viewUIJson.optJSONArray(elementName), parentView);
                break;

            case TEXT_FIELDS:
                addTextFields(viewUIJson.optJSONArray(elementName), parentView);
                break;

            case MAPS:
                addMaps(viewUIJson.optJSONArray(elementName), parentView);
                break;

            case LIST:
                // The sibling "dataSource" object is read from the same JSON and given to the list
                // as its initial data.
                addList(viewUIJson.optJSONObject(elementName), parentView, viewUIJson.optJSONObject("dataSource"));
                break;

            case CAROUSEL:
                addCarousel(viewUIJson.optJSONObject(elementName), parentView);
                break;

            case WEBKIT:
                addWebViews(viewUIJson.optJSONObject(elementName), parentView);
                break;

			case DATE_PICKERS:
				addDatePickers(viewUIJson.optJSONArray(elementName), parentView);
				break;

			case EXTERNAL_ELEMENTS:
				addExternalElements(viewUIJson.optJSONArray(elementName), parentView);
				break;

            default:
                // other keys are handed over to the ElementsManager
	            Object objects = viewUIJson.opt(elementName);

	            if (objects instanceof JSONObject) {
		            ElementsManager.getInstance().showElement(parentView, elementName, (JSONObject) objects);
	            } else if (objects instanceof JSONArray) {
		            ElementsManager.getInstance().showElements(parentView, elementName, (JSONArray) objects);
				}

                break;
        }
    }

	private void trackTimeStamp(String tag, String name) {
		MagicTimeTracking.getInstance().addTimeStamp(tag, name);
	}

	/**
	 * Computes this view's FrameLayout params from the JSON. A null JSON leaves the current params
	 * untouched.
	 */
	public void setSizeAndPosition(JSONObject viewUIJson, double screenScale, double heightFactor) {
		
		if (viewUIJson == null) {
			return;
		}

		this.heightFactor = heightFactor;

		flexibleProperties = new MagicFlexibleProperties(viewUIJson);
		MagicApplicationSettings mAppSettings = MagicApplicationSettings.getInstance(mContext);

		// flexibles
		boolean isTopFlexible = flexibleProperties.isTopFlexible();
		// Flexible top and height are multiplied by heightFactor in addition to the screen scale.
		double topScale = isTopFlexible ? this.heightFactor : 1;
		boolean isHeightFlexible = flexibleProperties.isHeightFlexible();
		double heightScale = isHeightFlexible ? this.heightFactor : 1;

		// For example, x 10 and y 20 with scale 1.5 and a flexible top under heightFactor 2 give a
		// left margin of 15 and a top margin of 60.
		int x = (int) (viewUIJson.optInt("x", 0) * screenScale);
		int y = (int) (viewUIJson.optInt("y", 0) * screenScale * topScale);
		int yFromBottom = (int) (viewUIJson.optInt("bottom", 0) * screenScale * topScale);
		// Width and height default to MATCH_PARENT (-1). An explicit -1 cannot be told apart from
		// a missing value, and in both cases the value stays unscaled.
		int w = viewUIJson.optInt("width", ViewGroup.LayoutParams.MATCH_PARENT);
		int h = viewUIJson.optInt("height", ViewGroup.LayoutParams.MATCH_PARENT);

		// A missing minHeight gives -1 times the scale, which is never positive, so it never
		// raises the measured height.
		minHeight = (int) (viewUIJson.optInt("minHeight", -1) * screenScale);

		// The compound assignment truncates the scaled value, so 101 at scale 1.5 becomes 151.
		if(w!=ViewGroup.LayoutParams.MATCH_PARENT) {
			w *= screenScale;
		}
		// A height of -1 stays MATCH_PARENT in the params and marks the view stretchable. Any
		// other height is scaled and clamped to at least 1 px, so 0 or -2 become 1.
		if(h == ViewGroup.LayoutParams.MATCH_PARENT) {
			isStrechable = true;
		} else {
			h = (int) (h * screenScale * heightScale);
			if(h < 1)
				h = 1;
		}
		// Missing or unknown alignment resolves to LEFT.
		int alignment = parseAlignment(viewUIJson.optString("alignment"));
		
		FrameLayout.LayoutParams mParams;
		mParams = new FrameLayout.LayoutParams(
				w, 
				h);
		
		mParams.leftMargin = x;

		// A margin is set only when its key is present; absent keys leave it at 0.
		if (viewUIJson.has("y")) {
			mParams.topMargin = y;
		}

		if (viewUIJson.has("bottom")) {
			mParams.bottomMargin = yFromBottom;
		}

		// Bottom anchoring applies only when "bottom" is given without "y". With both present, the
		// top anchor wins while bottomMargin is still set.
		if (!viewUIJson.has("y") && viewUIJson.has("bottom")) {
			mParams.gravity = alignment|Gravity.BOTTOM;
		} else {
			// Anchor on top otherwise
			mParams.gravity = alignment|Gravity.TOP;
		}

		setLayoutParams(mParams);
	}

	/**
	 * Built lazily on first use from "conditionalProperties", which may be missing, together with
	 * the current checker. Requires mViewUIJson.
	 */
	private ConditionalProperties getConditionalProperties() {
		if (conditionalProperties == null) {
			conditionalProperties = new ConditionalProperties(mViewUIJson.optJSONObject("conditionalProperties"), conditionChecker, this);
		}

		return conditionalProperties;
	}


	private void ensureConditionChecker() {
		if (conditionChecker == null) {
			conditionChecker = new PropertyConditionChecker(mContext);
		}
	}

	private Properties getProperties() {
		return properties;
	}

	/**
	 * matches with these literal patterns compares the whole string case-sensitively, so "Center"
	 * falls through to LEFT.
	 */
	private int parseAlignment(String align) {
		if (align.matches("center")) {
			return Gravity.CENTER_HORIZONTAL;
		} else if (align.matches("right")) {
			return Gravity.RIGHT;
		} else {
			return Gravity.LEFT;
		}
	}
	
	///////////
	// Views //
	///////////
	private void addMagicViews(JSONArray magicViews, FrameLayout parentView) {
		// Each nested view gets this view's checker before showElements so that its
		// ensureConditionChecker keeps it, and it is sized first so its layout params exist.
		if (magicViews != null) {
			for (int i=0; i<magicViews.length(); i++) {
				MagicView magicView = new MagicView(mContext);
				magicView.conditionChecker = conditionChecker;
				JSONObject settings = magicViews.optJSONObject(i); 
				magicView.setSizeAndPosition(settings, mScreenScale, heightFactor);
				magicView.showElements(settings, mOnClickListener, mOnItemClickListener, mObserver, mMaxHeight, mScreenScale, mOnScrollListener, mOnEditorActionListener);
				
				// A "backgroundColor" value takes precedence. Otherwise the "background" asset
				// name is loaded and applied as an image.
				String bgColor = settings.optString("backgroundColor");
				
				if (!bgColor.equalsIgnoreCase("")) {
					magicView.setBackgroundColor(bgColor);
					
				} else {
					String bgImage = settings.optString("background");
					Drawable bg = ImageUtils.loadImageFromAssets(mContext, bgImage);
					magicView.setBackgroundImage(bg);
				}
				
				// Added to this view itself rather than parentView; when called from showElements,
				// the two are the same view.
				addView(magicView);
				mMagicElements.add(magicView);
			}
		}
	}

	/**
	 * Date pickers get the observer but no condition checker.
	 */
	private void addDatePickers(JSONArray datePickers, FrameLayout parentView) {
		if (datePickers != null) {
			for (int i = 0; i < datePickers.length(); i++) {
				MagicDatePicker datePicker = new MagicDatePicker(mContext, datePickers.optJSONObject(i), mScreenScale, heightFactor, mObserver);
				datePicker.show(parentView);
				mMagicElements.add(datePicker);
			}
		}
	}
	
	////////////
	// Labels //
	////////////
	private void addLabels(JSONArray labels, FrameLayout parentView) {
		if (labels != null) {
			for (int i=0; i<labels.length(); i++) {
				MagicLabel label = new MagicLabel(mContext, labels.optJSONObject(i), mScreenScale, heightFactor);
				label.setConditionChecker(conditionChecker);
				label.show(parentView);
				mMagicElements.add(label);
			}
		}
	}
	
	////////////
	// Images //
	////////////
	private void addImages(JSONArray images, FrameLayout parentView) {
		if (images != null) {
			for (int i=0; i<images.length(); i++) {
				MagicButton button = new MagicButton(mContext, images.optJSONObject(i), mOnClickListener, mScreenScale, heightFactor);
				button.show(parentView);
				mMagicElements.add(button);
			}
		}
	}
	
	/////////////
	// Buttons //
	/////////////
	private void addButtons(JSONArray buttons, FrameLayout parentView) {
		if (buttons != null) {
			for (int i=0; i<buttons.length(); i++) {
				MagicButton btn = new MagicButton(mContext, buttons.optJSONObject(i), mOnClickListener, mScreenScale, heightFactor);
				btn.setConditionChecker(conditionChecker);
				// Timestamps bracket construction, display and registration of each button under
				// measureTag.
				trackTimeStamp(measureTag, "new Button");
				btn.show(parentView);
				trackTimeStamp(measureTag, "show Button");
				mMagicElements.add(btn);
				trackTimeStamp(measureTag, "add Button");
			}
		}
	}

	//////////////
	// Carousel //
	//////////////
	private void addCarousel(JSONObject carousel, FrameLayout parentView) {
		// A null carousel, or one without "carouselContentWidth", goes to the ViewFlow path, which
		// returns early for null. The newer carousel takes its scale from the application settings
		// rather than from mScreenScale.
		if (carousel == null || carousel.isNull("carouselContentWidth")) {
			addLegacyCarousel(carousel, parentView);
		} else {
			MagicApplicationSettings mAppSettings = MagicApplicationSettings.getInstance(mContext);
			MagicCarousel magicCarousel = new MagicCarousel(mContext, carousel, mAppSettings.getScreenScale(), heightFactor);
			magicCarousel.show(parentView);
			mMagicElements.add(magicCarousel);
		}
	}

	@SuppressWarnings("deprecation")
	private void addLegacyCarousel(JSONObject viewUIJson, FrameLayout parentView){
		if (viewUIJson == null) {
			return;
		}

		MagicApplicationSettings mAppSettings = MagicApplicationSettings.getInstance(mContext);

		int x = (int) (viewUIJson.optInt("x") * mAppSettings.getScreenScale());
		int y = (int) (viewUIJson.optInt("y") * mAppSettings.getScreenScale());
		int w = viewUIJson.optInt("width", ViewGroup.LayoutParams.MATCH_PARENT);
		int h = viewUIJson.optInt("height", ViewGroup.LayoutParams.MATCH_PARENT);
		
		if (w != ViewGroup.LayoutParams.MATCH_PARENT)
			w = (int) (w * mAppSettings.getScreenScale());
		if (h != ViewGroup.LayoutParams.MATCH_PARENT) {
			h = (int) (h * mAppSettings.getScreenScale());
		}
		
		// if we run out of screen on bottom, match_parent
		if (mAppSettings.getAvailableHeight() < y + h) {
			h = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		FrameLayout.LayoutParams mParams;

		mParams = new FrameLayout.LayoutParams(
				w, 
				h);
		
		mParams.leftMargin = x;
		mParams.topMargin = y;

		// The context must be a MagicActivity; the activity serves as the adapter's callbacks and
		// as every ViewFlow listener and flow indicator.
		MagicActivity activity = (MagicActivity) mContext;

		ViewFlow carouselElement = new ViewFlow(activity, 2);

		carouselElement.setAdapter(
				new MagicCarouselAdapter(
						activity,
						viewUIJson,
						activity,
						activity,
						activity,
						mAppSettings.getAvailableHeight(),
						mAppSettings.getScreenScale(),
						activity,
						activity));

		carouselElement.setDuplicateParentStateEnabled(true);
		carouselElement.setOnViewSwitchListener(activity);
		carouselElement.setOnViewFlowStateChangeListener(activity);
		carouselElement.setFlowIndicator(activity);
		carouselElement.zOrder = viewUIJson.optInt("zOrder", 1);

		// -1 leaves the ViewFlow on its default page.
		int defaultPage = viewUIJson.optInt("defaultCarouselPage", -1);
		if (defaultPage != -1) {
			carouselElement.setSelection(defaultPage);
		}

        // Added to parentView with the computed params and tracked so that data updates and
        // z-ordering reach it.
        parentView.addView(carouselElement, mParams);
        mMagicElements.add(carouselElement);
	}

	////////////////
	// TextFields //
	////////////////
	private void addTextFields(JSONArray textFields, FrameLayout parentView) {
		// Text fields receive both the observer and the editor action listener.
		if (textFields != null) {
			for (int i=0; i<textFields.length(); i++) {
				MagicTextField txt = new MagicTextField(mContext, textFields.optJSONObject(i), mScreenScale, heightFactor, mObserver, mOnEditorActionListener);
				txt.show(parentView);
				mMagicElements.add(txt);
			}
		}
	}
	
	///////////
	// Lists //
	///////////
	private void addList(JSONObject listObject, FrameLayout parentView, Object data) {
		// Data is set before show and the scroll listener after it. A missing list object adds
		// nothing.
		if (listObject != null){
			MagicList list = new MagicList(mContext, listObject, mMaxHeight, mScreenScale, heightFactor, mOnItemClickListener, mOnClickListener);
			list.setData(data);
			list.show(parentView);
			list.setOnScrollListener(mOnScrollListener);
            mMagicElements.add(list);
		}
	}
	
	//////////
	// Maps //
	//////////
	private void addMaps(JSONArray maps, FrameLayout parentView) {
		if (maps != null) {
			for (int i=0; i<maps.length(); i++) {
				MagicMap map = new MagicMap(mContext, maps.optJSONObject(i), mScreenScale, heightFactor);
				map.show(parentView);
				mMagicElements.add(map);
			}
		}
	}
	
	////////////////////
	// Web controller //
	////////////////////
	private void addWebViews(JSONObject webObject, FrameLayout parentView) {
		// A single web view object is supported, created without listeners.
		if (webObject != null) {
			MagicWebView webView = new MagicWebView(mContext, webObject, null); // no listeners passed
			webView.show(parentView);
			mMagicElements.add(webView);
		}
	}

	//////////////////////////
	// External controllers //
	//////////////////////////
	private void addExternalElements(JSONArray elementList, FrameLayout parentView) {
		// The activity callback supplies the actual view. Results that are not a View are dropped,
		// and that element is neither shown nor tracked.
		if (elementList != null) {
			for (int i = 0; i < elementList.length(); i++) {
				MagicExternal externalElement = new MagicExternal(mContext, elementList.optJSONObject(i), mScreenScale, heightFactor);
				Object externalObject = MagicActivity.triggerCallback(mContext, MagicCallback.CallbackType.EXTERNAL_CONTROL_SHOW, externalElement);
				if (externalObject instanceof View) {
					externalElement.mView = (View) externalObject;
					externalElement.setConditionChecker(conditionChecker);
					externalElement.show(parentView);
					mMagicElements.add(externalElement);
				}
			}
		}
	}

	/**
	 * Shifts the left margin by x pixels without scaling. Null is ignored, and the view must
	 * already have FrameLayout params.
	 */
	public void slideHorizontally(Integer x) {
		if (x == null) {
			return;
		}

		FrameLayout.LayoutParams mParams = (FrameLayout.LayoutParams) getLayoutParams();
		mParams.leftMargin += x;

		setLayoutParams(mParams);
    }

	/**
	 * Collects elements with a positive zOrder into an insertion-ordered map, sorts it by value
	 * with Utils.sortByValue, and brings each one to the front in that order. Each bringToFront
	 * puts that view above its siblings, so the last one in sorted order ends on top. Other types
	 * and zOrders of 0 or less keep their position.
	 */
	public static void setElementsZOrder(List<Object> magicElements)
    {
        Map<Object, Integer> map = new LinkedHashMap();

        for (Object obj : magicElements) {

			int zOrder = 0;

			if (obj instanceof MagicElement) {
				zOrder = ((MagicElement) obj).zOrder;
			} else if (obj instanceof MagicView) {
				zOrder = ((MagicView) obj).zOrder;
			} else if (obj instanceof ViewFlow) {
				zOrder = ((ViewFlow) obj).zOrder;
			}

			// Because zOrder defaults to 1, most elements take part in the reordering.
			if(zOrder > 0) {
				map.put(obj, zOrder);
			}
		}

        if (map.size() > 0) {
			// sorts map by zOrder
			for (Object obj : Utils.sortByValue(map).keySet()) {
				if (obj instanceof MagicElement) {
					((MagicElement) obj).bringViewToFront();
				} else if (obj instanceof MagicView) {
					((MagicView) obj).bringToFront();
				} else if (obj instanceof ViewFlow) {
					((ViewFlow) obj).bringToFront();
				}
			}
		}
    }

	/**
	 * Marks each direct list as syncing before scrolling it to the given position and offset.
	 * removeSyncingFlag clears the mark; lists inside nested views are not touched.
	 */
	public void setListViewOffsetOnView(int position, int offset) {
		for (Object object : mMagicElements) {
			if (object instanceof MagicList) {
				View mView = ((MagicList) object).mView;
				if (mView instanceof MagicList.MagicListView) {
					((MagicList.MagicListView) mView).isSyncing = true;
					((MagicList.MagicListView) mView).setSelectionFromTop(position, offset);
				}
			}
		}
	}

	public void removeSyncingFlag() {
		for (Object object : mMagicElements) {
			if (object instanceof MagicList) {
				View mView = ((MagicList) object).mView;
				if (mView instanceof MagicList.MagicListView) {
					((MagicList.MagicListView) mView).isSyncing = false;
				}
			}
		}
	}

    /**
     * updates list and view widgets
     * @param dataObject data
     */
	public void updateElements(JSONObject dataObject) {
		updateElements(dataObject, false);
	}

	public void updateElements(JSONObject dataObject, boolean lazyLoadImages) {
		updateElements(dataObject, lazyLoadImages, null);
	}

	/**
	 * Requires mViewUIJson. When "dataField" is set, its value is looked up in the data, falling
	 * back to the parent JSON when empty. The value maps to a state index, and the view becomes
	 * GONE when that state's visibility is not 1.
	 */
	public void updateElements(JSONObject dataObject, boolean lazyLoadImages, JSONObject parentView) {
		String searchField = mViewUIJson.optString("dataField");

		if (!searchField.matches("")) {
			String searchQuery = JSONUtils.getValueForField(dataObject, searchField);

			if (parentView != null && searchQuery.contentEquals("")) {
				searchQuery = JSONUtils.getValueForField(parentView, searchField);
			}

			int stateIndex = getStateIndex(searchQuery);

			// -1 means no state matched, and the view is shown.
			if (stateIndex != -1) {
				if (!getVisibilityForState(mViewUIJson, stateIndex)) {
					setVisibility(View.GONE);
				} else {
					setVisibility(View.VISIBLE);
				}
			} else {
				setVisibility(View.VISIBLE);
			}
		}

        // Carousels are refreshed first so their page counter can be merged into the data that the
        // other elements receive in the next loop.
        for (Object elementObject : mMagicElements) {
            if (elementObject instanceof ViewFlow) {

	            ViewFlow carousel = (ViewFlow) elementObject;
	            MagicCarouselAdapter carouselAdapter = (MagicCarouselAdapter) carousel.getAdapter();
	            carouselAdapter.updateData(dataObject);


	            int carouselPosition = carousel.getSelectedItemPosition();
	            int numOfCarouselPages = carouselAdapter.getCount();
	            // Clamps the selection when the page count shrinks; for example, position 5 with 3
	            // pages moves to page 2.
	            if (carouselPosition >= numOfCarouselPages) {
		            carousel.setSelection(numOfCarouselPages - 1);
	            }

	            String carouselValue = carouselAdapter.getFormattedCounter(carousel.getSelectedItemPosition());
	            // The counter is merged only into given data that does not already provide
	            // ARB_CAROUSEL_COUNTER, so a supplied value wins.
	            if(carouselValue != null && dataObject != null && dataObject.isNull("ARB_CAROUSEL_COUNTER")) {
		            // The merged result replaces dataObject for every element updated below.
		            JSONObject carouselJson = new JSONObject();
		            try {
			            carouselJson.put("ARB_CAROUSEL_COUNTER", carouselValue);
			            dataObject = JSONUtils.mergeJsonObjects(dataObject, carouselJson);
		            } catch (JSONException e) {
			            // ignored
		            }
	            }
	        }
        }

        // MagicElements receive data only when it is non-null but are always checked. Web views
        // receive the data even when it is null, and nested views recurse with the same flag and
        // parent JSON.
        for (Object elementObject : mMagicElements) {
	        if (elementObject instanceof MagicElement) {
		        MagicElement magicElement = (MagicElement) elementObject;
		        if (dataObject != null) {
			        magicElement.updateData(dataObject);
		        }
				magicElement.checkElement(lazyLoadImages);
	        } else if (elementObject instanceof MagicWebView) {
		        MagicWebView magicWebView = ((MagicWebView) elementObject);
		        magicWebView.updateData(dataObject);
	        } else if (elementObject instanceof MagicView) {
		        MagicView magicView = (MagicView) elementObject;
		        magicView.updateElements(dataObject, lazyLoadImages, parentView);
	        }
        }

		// Update properties
		resetConditionalProperties();
		getConditionalProperties().applyProperties(dataObject, parentView);
    }

    /**
     * Recurses into nested views so that every MagicElement refreshes its translated texts.
     */
    public void updateTranslations() {
        for (Object elementObject : mMagicElements) {
            if (elementObject instanceof MagicElement) {
                ((MagicElement) elementObject).updateTranslations();
            } else if (elementObject instanceof MagicView) {
                ((MagicView) elementObject).updateTranslations();
            }
        }
    }

	/**
	 * Clears the text of TextView-based elements named in arrClearTextFields and recurses into
	 * nested views. A null action does nothing.
	 */
	public void clearTextFields(MagicAction mAction) {
		if (mAction == null) {
			return;
        }
		for (Object elementObject : mMagicElements) {
			if (elementObject instanceof MagicElement) {
				MagicElement magicElement = (MagicElement) elementObject;
				if (mAction.arrClearTextFields.contains(magicElement.elementName)) {
					if (magicElement.mView instanceof TextView) {
						TextView mTextView = (TextView) magicElement.mView;
						mTextView.setText("");
				break;
			}
				}
			} else if (elementObject instanceof MagicView) {
				((MagicView) elementObject).clearTextFields(mAction);
        }
		}
	}

	/**
	 * Asks every element, including those in nested views, to recompute its position.
	 */
	public void resetElementsPositions() {
        for (Object elementObject : mMagicElements) {
            if (elementObject instanceof MagicElement) {
                ((MagicElement) elementObject).repositionView();
            } else if (elementObject instanceof MagicView) {
                ((MagicView) elementObject).resetElementsPositions();
            }
    }
	}

	/**
	 * Delegates to MagicElement's lookup using this view's JSON states.
	 */
	public int getStateIndex(String searchQuery) {
		return MagicElement.getStateIndex(mViewUIJson, searchQuery);
	}

	/**
	 * A missing states array or an out-of-range index counts as visible. A state entry may wrap
	 * its values under "state" or hold them directly, and visibility defaults to 1.
	 */
	protected static boolean getVisibilityForState(JSONObject elementSettings, int stateIndex) {
		JSONArray stateArray = elementSettings.optJSONArray("states");

		if (stateArray != null && stateIndex >= 0 && stateIndex < stateArray.length()) {
			JSONObject object = stateArray.optJSONObject(stateIndex);
			JSONObject state = object.optJSONObject("state") != null ? object.optJSONObject("state") : object;
			int visibility = state.optInt("visibility", 1);
			return visibility == 1;
		} else {
			return true;
		}
	}

	public ArrayList<Object> getMagicElements() {
		return mMagicElements;
	}

	/**
	 * Depth-first search that returns the first match or null. A nested view is matched by its own
	 * name before its children are searched, and a match found inside it stops the outer loop.
	 */
	public static Object getElementByName(List<Object> list, String elementName) {
		Object elementFound = null;

		for (Object object : list) {
			if (object instanceof MagicElement) {
				MagicElement element = (MagicElement) object;
				if (element.elementName.contentEquals(elementName)) {
					elementFound = element;
				}
			} else if (object instanceof MagicView) {
				MagicView magicView = (MagicView) object;
				if (elementName.equals(magicView.getElementName())) {
					elementFound = object;
					break;
				} else {
					elementFound = getElementByName(magicView.getMagicElements(), elementName);
				}

			}

			if (elementFound != null) {
				break;
			}
		}

		return elementFound;
	}

    /**
     * Compares exact classes, so subclasses of clazz are not included.
     */
    public List<Object> getMagicElements(Class<?> clazz) {
        List<Object> list = new ArrayList<Object>();
        for (Object object : mMagicElements) {
            if (object.getClass() == clazz) {
                list.add(object);
            }
        }
        return list;
    }

    /**
     * Walks up the parent chain and returns the first ancestor that is clazz or a subclass of it,
     * or null at the root.
     */
    public static Object getAncestorOfClass(Class<?> clazz, View view) {
        ViewParent parent = view.getParent();

        while (parent != null) {
            if (clazz.isAssignableFrom(parent.getClass())) {
                return parent;
            }

            parent = parent.getParent();
        }

        return null;
    }

	/**
	 * Returns null before mViewUIJson is set and "" when the JSON has no name.
	 */
	public String getElementName() {
		if (elementNameCache == null && mViewUIJson != null) {
			elementNameCache = mViewUIJson.optString("name");
		}
		return elementNameCache;
	}

	@Override
	public String toString() {
		String elementName = getElementName();

		if (elementName == null) {
			elementName = "-";
		}
		return getClass().getSimpleName() + " (" + elementName + ") @" + Integer.toHexString(hashCode());
	}

	/**
	 * Scales the height so that a positive input never rounds to 0 px; for example, 1 at scale 0.5
	 * gives 0, which becomes 1. The current height is recorded with its condition flag so the next
	 * reset restores it. Without layout params, nothing changes.
	 */
	@Override
	public void setHeight(int height) {
		int scaledHeight = (int) (height * mScreenScale);

		if (scaledHeight == 0 && height > 0) {
			scaledHeight = 1;
		}

		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		if (layoutParams != null) {
			getProperties()
					.getAndAddIfNeeded("height", layoutParams.height)
					.setCondition(true);
			layoutParams.height = scaledHeight;
			setLayoutParams(layoutParams);
		}
	}

	/**
	 * Records "0" as the x value to restore and flags it. Integer.parseInt throws
	 * NumberFormatException for non-integer strings.
	 */
	@Override
	public void setLeft(String x) {
		getProperties()
				.getAndAddIfNeeded("x", "0")
				.setCondition(true);

		int leftValue = Integer.parseInt(x);
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.leftMargin = (int) (leftValue * mScreenScale);
		setLayoutParams(layoutParams);
	}

	/**
	 * Same pattern as setLeft, applied to the top margin under the "y" key.
	 */
	@Override
	public void setTop(String y) {
		getProperties()
				.getAndAddIfNeeded("y", "0")
				.setCondition(true);

		int topValue = Integer.parseInt(y);
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.topMargin = (int) (topValue * mScreenScale);
		setLayoutParams(layoutParams);
	}

	/**
	 * Scales the width and keeps a positive input at no less than 1 px. Without layout params,
	 * nothing changes.
	 */
	@Override
	public void setWidth(int width) {
		int scaledWidth = (int) (width * mScreenScale);

		if (scaledWidth == 0 && width > 0) {
			scaledWidth = 1;
		}

		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		if (layoutParams != null) {
			layoutParams.width = scaledWidth;
			setLayoutParams(layoutParams);
		}
	}

	/**
	 * Records the current state as "1" or "0" before changing it. Only exactly "1" enables the
	 * view.
	 */
	@Override
	public void setEnable(String isEnabled) {
		String oldValue = isEnabled() ? "1" : "0";
		getProperties()
				.getAndAddIfNeeded("enabled", oldValue)
				.setCondition(true);

		setEnabled("1".equals(isEnabled));
	}

	/**
	 * Only "visible" is handled; any other property name is ignored.
	 */
	public void setProperty(String propertyName, String propertyValue) {
		switch (propertyName) {
			case "visible":
				setVisible(propertyValue);
				break;
			default:
				break;
		}
	}

	/**
	 * Records the current visibility, then shows the view only for "1" and otherwise makes it
	 * GONE.
	 */
	@Override
	public void setVisible(String isVisible) {
		String oldValue = getVisibility() == View.VISIBLE ? "1" : "0";
		getProperties().getAndAddIfNeeded("visible", oldValue).setCondition(true);
		setVisibility("1".equals(isVisible) ? View.VISIBLE : View.GONE);
	}


	@Override
	public void setTitle(String title) {
		// no-op
	}

	@Override
	public void setImageNormal(String imageNameOrUrl) {
		// no-op
	}

	@Override
	public void setImagePressed(String imageNameOrUrl) {
		// no-op
	}

	@Override
	public void setColor(String color) {
		// no-op
	}

	/**
	 * Requires the context to be a MagicActivity.
	 */
	protected MagicActivity getActivity() {
		return (MagicActivity) mContext;
	}

	/*
	PROPERTIES
	 */
	private void resetConditionalProperties() {
		// For every recorded property whose condition flag is set, the stored original value is
		// written back and the flag cleared, so the next applyProperties starts from the original
		// state.
		for (String k : properties.getAll().keySet()) {
			Property property = properties.getAndAddIfNeeded(k, null);

			if (property.isConditionSet()) {
				properties.setProperty(k, property.getValue().toString());
				property.setCondition(false);
				MagicUtils.log("PROPERTY_RESET", "Resetting property " + k + " on element " + this.getElementName());
			}
		}
	}

	private void updateBackground() {
		backgroundHelper.load(mViewUIJson, mScreenScale);
		// onDraw runs only when a border is present, because willNotDraw stays true otherwise.
		setWillNotDraw(!backgroundHelper.hasBorder());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The border helper paints the background color and the border at the current scale before
		// the children are drawn.
		backgroundHelper.setScale(mScreenScale);
		backgroundHelper.draw(canvas, getWidth(), getHeight(), backgroundColor);

		super.onDraw(canvas);
	}
}
