/*
 * Holds the layout and state common to screen elements built from a JSON definition. This covers
 * position and size scaled by the screen scale (and by the flex scale for flexible properties),
 * gravity from "alignment", padding, z-order and enabled state. show places the element's view in
 * a parent FrameLayout, with margins and gravity chosen by which of "y" and "bottom" the JSON has.
 * Each updateData first undoes property changes marked as conditional, then has
 * ConditionalProperties reapply the ones whose conditions hold, using the data and the activity's
 * screen data. The set* methods record the prior value and mark it conditional, so that the next
 * reset can restore it.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.conditions.ConditionChecker;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicElement implements PropertiesApplier {

    protected Context              mContext         = null;
    protected JSONObject           mElementJson     = null;
    public final String            elementName;
    public final int               zOrder;
    public    View                 mView            = null;
    private   int                  gravity          = Gravity.LEFT;
    /**
     * These are pixel values after scaling; y is Integer.MIN_VALUE when the JSON has no "y", and
     * height is -1 when it has no "height".
     */
    protected int                  x,y,width,height,bottom;
    protected Rect                 _contentPaddingRect;
    protected double               _screenScale;
    private MagicFlexibleProperties flexibleProperties = null;
    private ConditionalProperties conditionalProperties = null;
    private Properties properties = null;
    private double flexScale;
    private ConditionChecker conditionChecker = null;
    
   
    protected int mStateIndex = -1;
    
    protected boolean isCheckable = false; // TRUE if this element has a check state
    protected boolean isChecked = false;   
    protected boolean isEnabled = true;
    
    protected JSONUtils jsonUtils;

    public MagicElement(Context context, JSONObject elementJson, double screenScale, double flexScale) {
        
    	MagicApplicationSettings.getInstance(context);
    	
    	mContext = context;
        mElementJson = elementJson;
        elementName = elementJson.optString("name");
        _screenScale = screenScale;
        this.flexScale = flexScale;
        
        flexibleProperties = new MagicFlexibleProperties(elementJson);
        flexibleProperties.setHeightFlexible(elementJson);
        
        properties = new Properties(this);
        properties.addAll(elementJson);
        
        // This is set before setHeight below, so list heights are scaled by flexScale.
        if (this instanceof MagicList) {
        	flexibleProperties.setHeightFlexible(true);
        }
        double topScale = 1;
        // Only a flexible top uses flexScale; for example, y 100 at screenScale 1.5 gives 300 with
        // flexScale 2, otherwise 150.
        if (flexibleProperties.isTopFlexible()) {
        	topScale = flexScale;
        }
        
        x = (int)(elementJson.optInt("x") * screenScale);
        if(elementJson.has("y")) {
        	y = (int)(elementJson.optInt("y") * screenScale * topScale);
        } else {
        	// Marks an absent "y"; show and repositionView then set no top margin from it.
        	y = Integer.MIN_VALUE;
        }
        
        this.bottom = (int)(elementJson.optInt("bottom")*screenScale);
        
        int tmpWidth = elementJson.optInt("width");
        int tmpHeight = elementJson.optInt("height", -1);
                      
        // mView is still null here, so these calls only compute width and height without touching
        // layout params.
        setWidth(tmpWidth);
        setHeight(tmpHeight);
                    
        setHorizontalAlignment();
        
        // Defaults to 1 when the JSON has no "zOrder".
        zOrder = elementJson.optInt("zOrder", 1);
        
        _contentPaddingRect = getContentPadding(elementJson, screenScale);
                
        jsonUtils = new JSONUtils(mContext);
        
        // Any nonzero "enabled" enables the element and 0 disables it; an absent key leaves it
        // enabled.
        if (elementJson.has("enabled")) {
        	isEnabled   = (elementJson.optInt("enabled") != 0) ? true : false;
        }
    }
    
    /**
     * Values are taken as already scaled; a null argument leaves that coordinate unchanged.
     */
    public void setScaledRect(Integer x, Integer y, Integer w, Integer h) {
        if (x != null) {
        	this.x = x;
        }
    	if (y != null) {
        	this.y = y;
        }
        if (w != null) {
        	this.width = w;
        }
        if (h != null) {
        	this.height = h;
        }
    }

    public void show(FrameLayout parentView) {
    	if (mView != null) {
    		show(parentView, mView);
    	}
	}
    
    protected void show(FrameLayout parentView, View view) {
    	int h = this.height;
    	// With "bottom" but no "height", the view fills the parent's height, so the top and bottom
    	// margins decide its extent.
    	if (! mElementJson.has("height") && mElementJson.has("bottom")) {
    		h = FrameLayout.LayoutParams.MATCH_PARENT;
    	}
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, h);
        params.leftMargin = x;
        if(mElementJson.has("y")) {
        	params.topMargin = y;
        }
        if (mElementJson.has("bottom")) {
        	params.bottomMargin = bottom;
        }
        // Anchors to the bottom only when "bottom" is given without "y"; otherwise it anchors to
        // the top. Either is combined with the horizontal gravity.
        if (! mElementJson.has("y") && mElementJson.has("bottom")) {
    		params.gravity = gravity | Gravity.BOTTOM;
    	} else {
    		params.gravity = gravity | Gravity.TOP;
    	}
        
        // the view may still have another parent, so remove it from the old parent before adding it to the new one
        ViewGroup parent = (ViewGroup)view.getParent();
        if (parent != null) {
        	parent.removeView(view);
        }
        parentView.addView(view, params);
        
		// Any "visible" value other than 1 hides the view while keeping its space (INVISIBLE); an
		// absent key counts as 1.
		int visible = mElementJson.optInt("visible", 1);
		boolean visibility = visible == 1 ? true : false;
		if (! visibility) { 
			view.setVisibility(View.INVISIBLE);
		}
		
    	// set enabled state on the view
    	this.mView.setEnabled(this.isEnabled);
    }
    protected void setMaxHeight(int height) {
        // Trims the height so the element ends at the given limit; for example, y 400, height 300
        // and limit 600 give height 200.
        if (y + this.height > height) {
            this.height = height - y;
        }
    }
    protected void setHorizontalAlignment() {
        String alignmentStr = mElementJson.optString("alignment");
        if (! MagicUtils.isStringNullOrEmpty(alignmentStr)) {
            if ("center".equals(alignmentStr)) {
                gravity = Gravity.CENTER_HORIZONTAL;
            } else if ("right".equals(alignmentStr)) {
                gravity = Gravity.RIGHT;
            }
        }
    }
    
    public void updateData(JSONObject data) {
    	// The reset must come first, so that properties whose conditions no longer hold return to
    	// their stored values before the matching ones are applied.
    	resetConditionalProperties();
    	getConditionalProperties().applyProperties(data, getActivity().getScreenData());
    }

    protected ConditionalProperties getConditionalProperties() {
    	// Built on first use and cached; setConditionChecker clears the cache so the next call
    	// builds it with the new checker.
    	if (conditionalProperties == null) {
    		JSONObject json = mElementJson.optJSONObject("conditionalProperties");
    		conditionalProperties = new ConditionalProperties(json, resolveConditionChecker(), this);
    	}
    	return conditionalProperties;
    }
    
    private ConditionChecker resolveConditionChecker() {
    	// An explicitly set checker wins; otherwise the activity's checker is used, which requires
    	// the context to be a MagicActivity.
    	if(conditionChecker != null) return conditionChecker;
    	return getActivity().getConditionChecker();
    }

    public void setConditionChecker(ConditionChecker conditionChecker) {
    	this.conditionChecker = conditionChecker;
    	this.conditionalProperties = null;
    }

    public static JSONObject getInfoFromTag(View view, String key) {
        // Returns null when the view is null, has a tag that is not a JSONObject, or has no object
        // under the key.
        if (view != null && view.getTag() instanceof JSONObject) {
            JSONObject tag = (JSONObject) view.getTag();
            return tag.optJSONObject(key);
        } else {
            return null;
        }
    }
    
    protected Properties getProperties() {
    	return properties;
    }
    
    public void checkElement(boolean checked) {
    	// A non-checkable element is forced to unchecked, whatever is passed.
    	if(!isCheckable) {
    		isChecked = false;
    		return;
    	}
    	isChecked = checked;
    }
    protected Rect getImageCap(JSONObject element) {

        if (element == null) return null;

        JSONObject jsonImageCap = element.optJSONObject("imageCap");
        if (jsonImageCap == null) return null;

        int imageCapLeft   = jsonImageCap.optInt("left");
        int imageCapRight  = jsonImageCap.optInt("right");
        int imageCapTop    = jsonImageCap.optInt("top");
        int imageCapBottom = jsonImageCap.optInt("bottom");

        // Rect takes left, top, right and bottom in that order; the values are not scaled.
        Rect imageCap = new Rect(imageCapLeft, imageCapTop, imageCapRight, imageCapBottom);

        return imageCap;
    }

  
    public String getDataField() {
    	if (mElementJson != null) {
    		return mElementJson.optString("dataField");
    	} else {
    		return null;
    	}
    }
    
    public View getView() {
    	return this.mView;
    }
    
    public JSONObject getElementJson() {
    	return this.mElementJson;
    }

    //
    // Re-applies the stored position and gravity to the view's layout params
    //
    public void repositionView() {
    	if (mView == null) {
    		return;
    	}
     	if (mView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
     		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();
     		params.leftMargin = x;
            // As in show(): a missing "y" gives no top margin, and "bottom" then anchors to the bottom.
            params.topMargin = mElementJson.has("y") ? y : 0;
            params.gravity = gravity | (! mElementJson.has("y") && mElementJson.has("bottom") ? Gravity.BOTTOM : Gravity.TOP);
            if (mView != null) {
            	mView.setLayoutParams(params);
            }
     	}
     	
     	return;
    }
    
    public void bringViewToFront() {
    	if (mView != null) {
    		mView.bringToFront();
    	}    	
    }

    //
    // return the contentPadding values
    //
    protected Rect getContentPadding(JSONObject definition, double screenScale) {
    	
    	Rect tmpContentPadding = new Rect();
    	
        // "contentPadding" takes precedence over "padding"; with neither, all four sides are 0.
        // For example, contentPaddingTop 10 at scale 1.5 gives 15.
        JSONObject jsonContentPadding = definition.optJSONObject("contentPadding");
        if (jsonContentPadding != null) {
        	tmpContentPadding.top = (int)(jsonContentPadding.optInt("contentPaddingTop")*screenScale);
        	tmpContentPadding.left = (int)(jsonContentPadding.optInt("contentPaddingLeft")*screenScale);
        	tmpContentPadding.bottom = (int)(jsonContentPadding.optInt("contentPaddingBottom")*screenScale);
        	tmpContentPadding.right = (int)(jsonContentPadding.optInt("contentPaddingRight")*screenScale);
        } else {
        	JSONObject jsonPadding = definition.optJSONObject("padding");
        	if (jsonPadding != null) {
        		tmpContentPadding.top = (int)(jsonPadding.optInt("paddingTop")*screenScale);
            	tmpContentPadding.left = (int)(jsonPadding.optInt("paddingLeft")*screenScale);
            	tmpContentPadding.bottom = (int)(jsonPadding.optInt("paddingBottom")*screenScale);
            	tmpContentPadding.right = (int)(jsonPadding.optInt("paddingRight")*screenScale);
        	}
        }
        return tmpContentPadding;
    }
    
    public void setPropertyValue(String propertyName, String propertyValue) {
    	if ("visible".equals(propertyName)) {
    		// A non-numeric value throws NumberFormatException; values other than 0 and 1 leave
    		// visibility as it is, and names other than "visible" are ignored.
    		int value = Integer.parseInt(propertyValue);
    		if (value == 0) {
        		mView.setVisibility(View.INVISIBLE);
    		} else if (value == 1) {
    			mView.setVisibility(View.VISIBLE);
    		}
    	} 
    }
    
    protected void resetConditionalProperties() {
    	
    	// Each property that a setter marked as conditional is written back with its stored value
    	// and unmarked; unmarked properties are left alone.
    	for (String key : properties.getAll().keySet()) {
    	
    		Property property = properties.getAndAddIfNeeded(key, null);
    		
    		if (property.isConditionSet()) {
    			properties.setProperty(key, property.getValue().toString());
    			property.setCondition(false);
    			MagicUtils.log("PROPERTY_RESET", "Resetting property " + key + " on element " + this.elementName);
    		}
    	}
    }
    
    //
    //	Set properties on the elements
    //
    
    @Override
    public void setBackgroundColor(String value) {
    	
    }
    
    @Override
    public void setColor(String value) {

    }
    
    @Override
    public void setImageNormal(String value) {
    	
    }
    
    @Override
    public void setImagePressed(String value) {
    	
    }
    
    @Override
    public void setTitle(String value) {
    	
    }
    
    @Override
    public void setEnable(String value) {
    	// Records the current enabled state as "1" or "0" and marks it conditional, so the reset
    	// in updateData can restore it; only "1" enables.
    	String oldValue = mView.isEnabled() ? "1" : "0";
    	getProperties().getAndAddIfNeeded("enabled", oldValue).setCondition(true);
    	mView.setEnabled("1".equals(value));
    }
      
    @Override
    public void setHeight(int value) {
        // -1 (an absent height) is kept as -1; any other value is scaled.
        if (value != -1) {
            // For example, value 10 at screenScale 1.5 with no flex gives 15. Value 1 at
            // screenScale 0.4 rounds to 0 and is raised to 1, so a nonzero size never vanishes.
            double scale = flexibleProperties.isHeightFlexible() ? flexScale : 1;
            height = (int) Math.round(value * _screenScale * scale);
            if (height == 0 && value > 0) {
                height = 1;
            }
        } else {
            height = -1;
        }
    	if (mView != null) {
    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();
    		if (params != null) {
                // Records the params' current height before overwriting it.
                getProperties().getAndAddIfNeeded("height", params.height).setCondition(true);
    			params.height = height;
    			mView.setLayoutParams(params);
    		}
        }
    }
    
    @Override
    public void setLeft(String value) {
    	// Records "0" rather than the current margin as the value to restore; the new value is
    	// scaled by the screen scale only.
    	getProperties().getAndAddIfNeeded("x", "0").setCondition(true);
    	int left = Integer.parseInt(value);
    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();
    	params.leftMargin = (int)(left * _screenScale);
    	mView.setLayoutParams(params);
    }
    
    @Override
    public void setTop(String value) {
    	getProperties().getAndAddIfNeeded("y", "0").setCondition(true);
    	int top = Integer.parseInt(value);
    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();
    	params.topMargin = (int)(top * _screenScale);
    	mView.setLayoutParams(params);
    }
    
    @Override
    public void setVisible(String value) {
    	// Hides with GONE, which also frees the layout space, unlike the INVISIBLE used by show
    	// and setPropertyValue.
    	String oldValue = mView.getVisibility() == View.VISIBLE ? "1" : "0";
    	getProperties().getAndAddIfNeeded("visible", oldValue).setCondition(true);
        mView.setVisibility("1".equals(value) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setWidth(int value) {
        // Truncates rather than rounds: for example, 1 at scale 0.5 gives 0, which is raised to 1.
        // An absent width (0) stays 0.
        this.width = (int)(value * _screenScale);
        if (width == 0 && value > 0) {
            width = 1;
        }
        if (mView != null) {
    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mView.getLayoutParams();
    		if (params != null) {
    			params.width = width;
    			mView.setLayoutParams(params);
    		}
    	}
    }
      
	protected MagicActivity getActivity() {
    	// Throws ClassCastException when the context is not a MagicActivity; updateData and
    	// getScreenData depend on this cast.
    	return (MagicActivity)mContext;
    }

    public void updateTranslations() {
    }      
    
    protected JSONObject getScreenData() {
    	return getActivity().getScreenData();
    }

    protected JSONObject getUserChangedScreenData() {
    	return getActivity().getMagicData().getUserChangedDataJson();
    }
    
    @Override 
    public String toString () {
    	return this.getClass().getSimpleName() + " (" + this.elementName + ") @" + Integer.toHexString(this.hashCode());
    }
    
    protected int getStateIndex(String stateName) {
    	return getStateIndex(mElementJson, stateName);
    }
    
    /**
     * Returns the index of the first state whose "stateID" matches, or -1; an entry may wrap its
     * fields in a "state" object. In a comma list any name may match, so "a,b" matches "b". An ID
     * starting with "!" matches every name except the one after it, so "!a" matches "b" but not
     * "a".
     */
    public static int getStateIndex(JSONObject elementJson, String stateName) {
        
    	JSONArray statesArray = elementJson.optJSONArray("states");
        if (statesArray == null) return -1;
        
        int stateIndex = -1;
        
        for (int i = 0; i < statesArray.length(); i++) {
                      
            JSONObject stateJson = statesArray.optJSONObject(i);
            if (stateJson.optJSONObject("state") != null) {
            	stateJson = stateJson.optJSONObject("state");
            }
            
            // the stateID may contain a comma separated set of names
            String[] tempStateStrs = stateJson.optString("stateID").split(",");
            // Single names skip this loop and are compared whole below.
            if (tempStateStrs.length > 1) {
            	for (int j = 0; j < tempStateStrs.length; j++) {
            		if (tempStateStrs[j].equals(stateName)) {
            			stateIndex = i;
            			break;
            		}
            	}
            	if (stateIndex != -1) {
            		break;
            	}
            }

            String stateId = stateJson.optString("stateID");
            if (stateId.startsWith("!")) {
            	if (!stateId.substring(1).equals(stateName)) {
            		stateIndex = i;
            		break;
            	}
            } else if (stateId.equals(stateName)){
                stateIndex = i;
                break;
            }
        }
        
        return stateIndex;
	}
    
    protected static boolean getVisibilityForState(JSONObject elementJson, int stateIndex) {
    	
    	JSONArray statesArray = elementJson.optJSONArray("states");
        if (statesArray == null) return true;
        
        // Missing states or an out-of-range index, including the -1 from getStateIndex, count as
        // visible; otherwise "visibility" defaults to 1.
        if (stateIndex < 0 || stateIndex >= statesArray.length()) return true;
        
        JSONObject stateJson = statesArray.optJSONObject(stateIndex);
        if (stateJson.optJSONObject("state") != null) stateJson = stateJson.optJSONObject("state");
        
        int visibility = stateJson.optInt("visibility", 1);
        return visibility == 1;
    }
}
