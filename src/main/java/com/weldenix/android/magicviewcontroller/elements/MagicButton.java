/*
 * Builds a button element from its JSON settings and shows it as a Fresco-backed Android button.
 * The constructor reads colours, font, border, padding, image settings and event lists. show
 * creates the inner DimmedTextButton view. updateData turns bound data into a state index and
 * applies that state's title, enabled flag, images, animation and background colours. The inner
 * view swaps pressed colours and images on touch and posts touch-down and touch-up event actions.
 * onClick runs the configured OnClick event actions first and otherwise builds a MagicAction from
 * the JSON kept in the view tag. The setters and most of updateData use the button field that show
 * creates.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.JSONAdapter;
import com.weldenix.android.magicviewcontroller.MagicAction;
import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicAnalytics;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.actions.Events;
import com.weldenix.android.magicviewcontroller.cache.ImageFetcher;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.DraweeHolder;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed settings in mutable fields that both this element and the inner view read
 * directly. Each public setter first records the old value through getProperties and only then
 * overwrites it.
 */
public class MagicButton extends MagicElement implements View.OnClickListener  {

    /**
     * toImagePath adds this prefix to any image name that does not start with "http". toUri treats
     * the bare prefix, which is what an empty name turns into, as no image at all.
     */
    private static final String assetPrefix = "asset:///";

    private String title;
    private JSONObject imageJson = null;
    private double fontSize;
    private String backgroundColor;
    private String backgroundColorPressed;
    private String borderColor;
    private double borderWidth;
    private String contentMode;
    private String color;
    private String colorPressed;
    /**
     * Number of seconds that onClick keeps the view disabled after a click. optInt gives 0 when
     * the key is absent, and 0 turns the lock off.
     */
    private final int disableSecondsOnClick;

    /**
     * These image colours are filled only when the JSON has an image object. updateData clears
     * both as soon as a state matches.
     */
    private String imagePressedColor;
    private double imagePressedColorRadius;

    private String imageDisabledColor;
    private double imageDisabledColorRadius;

    private double cornerRadius;

    private String alignment;
    /**
     * Holds the asset name from the first setImageNormal call that passes an asset path. Later
     * calls leave it as it is, so setImageNormal on the element always records this first name as
     * the old value.
     */
    private String normalImage = "";
    private String pressedImage = "";

    private DimmedTextButton button;

    /**
     * Parsed in the constructor; show later reads its gravity and padding.
     */
    private LabelLayout labelLayout = new LabelLayout();
    private Typeface font = null;
    private final Events events;


    /**
     * Reads every setting up front and multiplies each size by interfaceScale. For example, a
     * fontSize of 14 with interfaceScale 1.5 becomes 21, which show applies in pixels. Missing
     * string keys become empty strings through optString, and later code tests for that with
     * matches("") or equals(""). flexScale is only passed on to the superclass.
     */
    public MagicButton(Context context, JSONObject buttonJson, View.OnClickListener clickListener, double interfaceScale, double flexScale) {
        super(context, buttonJson, interfaceScale, flexScale);

        title = getTranslatedTitle(buttonJson);
        imageJson = buttonJson.optJSONObject("image");

        fontSize = buttonJson.optDouble("fontSize", 0) * interfaceScale;
        font = MagicApplicationSettings.getInstance(mContext).getFont(buttonJson.optString("fontName"));
        backgroundColor = buttonJson.optString("backgroundColor");
        backgroundColorPressed = buttonJson.optString("backgroundColorPressed");
        // The border keys are read with a capital first letter, unlike the other keys read here.
        borderColor = buttonJson.optString("BorderColor");
        borderWidth = buttonJson.optDouble("BorderWidth", 0) * interfaceScale;
        contentMode = buttonJson.optString("contentMode");
        color = buttonJson.optString("color");
        colorPressed = buttonJson.optString("colorPressed");
        disableSecondsOnClick = buttonJson.optInt("disableForNSecondsOnClick");

        // Without an image object, the pressed and disabled image colours and radii keep their
        // default values.
        if (imageJson != null) {
            imagePressedColor = imageJson.optString("imagePressedColor");
            imagePressedColorRadius = imageJson.optDouble("imagePressedColorRadius", 0) * interfaceScale;

            imageDisabledColor = imageJson.optString("imageDisabledColor");
            imageDisabledColorRadius = imageJson.optDouble("imageDisabledColorRadius", 0) * interfaceScale;
        }
        cornerRadius = buttonJson.optDouble("cornerRadius", 0) * interfaceScale;
        alignment = buttonJson.optString("alignment");

        // A missing buttonLabel object leaves centred gravity and zero padding.
        labelLayout.applyLayout(buttonJson.optJSONObject("buttonLabel"), interfaceScale);

        // Only the value 1 makes the button checkable; checkElement swaps images only when this
        // flag is set.
        isCheckable = buttonJson.optInt("checkable") == 1;
        events = new Events(buttonJson.optJSONObject("events"));
    }

    @Override
    public void show(FrameLayout rootLayout) {
        // A new view is created on every call. Setting its owner first matters: hasClickActions,
        // further down, reads the event lists through that owner reference.
        button = new DimmedTextButton(mContext);
        button.setOwner(this);
        mView = button;
        button.setFocusable(false);
        button.setFocusableInTouchMode(false);

        button.setText(title);
        button.below = mElementJson.optString("below");
        button.name = mElementJson.optString("name");

        // A fontSize of 0, which is the default, keeps the platform text size.
        if (fontSize > 0) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)fontSize);
        }

        button.setGravity(labelLayout.getGravity());

        // Bold is always requested. When the settings return no font, setTypeface picks the
        // default family in bold.
        button.setTypeface(font, Typeface.BOLD);

        if (!color.matches("")) {
            button.setTextColor(Color.parseColor(color));
        }

        // The image is chosen from the view's enabled flag, so a view that is disabled here shows
        // imageDisabled when one is set.
        applyImages(imageJson);
        button.setPadding(labelLayout.padding.left, labelLayout.padding.top, labelLayout.padding.right, labelLayout.padding.bottom);

        // Stores the state index and settings in the tag before any data arrives, so getSettings
        // already works in onClick. BUTTON_DATA is added only later, by updateData.
        setButtonTag(null);

        // A button with no event action, no top-level action and no state action gets no listener
        // and is marked not clickable.
        if(hasClickActions()) {
            button.setOnClickListener(this);
        } else {
            button.setOnClickListener(null);
            button.setClickable(false);
        }

        super.show(rootLayout, button);
    }

    /**
     * Resolves the normal and pressed names of an image object into paths and shows the normal
     * image. If the view is disabled and imageDisabled is set, that name becomes the normal image
     * and the pressed image is dropped. toImagePath(null) gives "", and toUri turns that into
     * null, so a touch then keeps the disabled image.
     */
    private void applyImages(JSONObject imagesJson) {
        String imageNormal = null;
        String imagePressed = null;

        if (imagesJson == null) {
            if (mElementJson.optString("dataField") == null) {
                button.setBackgroundDrawable(null);
            }
            return;
        }
        // optString gives "" for a missing name. toImagePath turns that into the bare asset
        // prefix, and toUri maps the bare prefix to a null URI, so no image is requested.
        imageNormal = imagesJson.optString("imageNormal");
        imagePressed = imagesJson.optString("imagePressed");

        if(!button.isEnabled()) {
            String imageDisabled = imagesJson.optString("imageDisabled");
            if(!MagicUtils.isStringNullOrEmpty(imageDisabled)) {
                imageNormal = imageDisabled;
                imagePressed = null;
                button.imageNormal = null;
                button.imagePressed = null;
            }
        }

        button.setImageNormal(toImagePath(imageNormal));
        button.setImagePressed(toImagePath(imagePressed));
        button.setImageURI(button.getImageNormalUri());
    }


    /**
     * Looks up a drawable resource with the given name in the app package. It keeps it as the
     * frame animation that animationBegin plays on the next click. An empty name returns early and
     * keeps the previous animation. The resource must be an AnimationDrawable for the cast to
     * succeed.
     */
    private void loadAnimation(String animationName) {
        if (animationName.matches("")) return;

        int resourceId = mContext.getResources().getIdentifier(animationName, "drawable",  mContext.getPackageName());
        button.drawableAnimation = (AnimationDrawable)mContext.getResources().getDrawable(resourceId);
    }
    /**
     * Maps bound data onto the button through the dataField key. When getStateIndex returns -1,
     * the raw value is shown as an image or as text. Otherwise the matching state controls
     * visibility, title, enabled flag, images, animation and background colours. The view tag then
     * gets the new data, and any click animation that is still running is stopped.
     */
    @Override
    public void updateData(JSONObject data) {

        String dataField = mElementJson.optString("dataField");

        if ((button != null) && (!"".equals(dataField))) {

            // Set initial state
            String initialFieldValue = resolveDataValue(dataField, data);

            // When the dotted path finds nothing, the first letter after the first dot is
            // upper-cased and the lookup is tried once more. For example, "item.title" is retried
            // as "item.Title".
            if("".equals(initialFieldValue) && dataField.contains(".")){ // Simulate auto camel case mapping
                int dotIndex = dataField.indexOf(".");
                String capitalLetter = dataField.substring(dotIndex + 1, dotIndex + 2).toUpperCase();
                dataField = dataField.substring(0, dotIndex + 1) + capitalLetter +
                        dataField.substring(dotIndex + 2);
                initialFieldValue = resolveDataValue(dataField, data);
            }

            // Kept on the element because setButtonTag and applyStateBackgroundColors both read
            // it.
            mStateIndex = getStateIndex(initialFieldValue);

            if (mStateIndex == -1) {
                applyImages(imageJson);
                applyContent(initialFieldValue);
            } else {
                boolean show = getVisibilityForState(mElementJson, mStateIndex);
                if(show){

                    // Update Images (prefetch)
                    prefetchStateImages(mElementJson);

                    button.setVisibility(View.VISIBLE);

                    // Only label
                    String labelTitle = getTitleForState(mContext, mElementJson, mStateIndex);
                    button.setText(labelTitle);

                    // Once a state matches, both image colours stay empty for all later updates.
                    imagePressedColor = "";
                    imageDisabledColor = "";

                    // Update Enable/Disable
                    boolean enabled = isEnabledForState(mElementJson, mStateIndex);
                    // Must run before applyImages, which reads isEnabled to decide whether to show
                    // imageDisabled.
                    button.setEnabled(enabled);

                    // Update Images
                    JSONObject image = getImageForState(mElementJson, mStateIndex);
                    // A state without a stateImage falls back to the element's own image object.
                    if(image == null){
                        image = imageJson;
                    }
                    applyImages(image);

                    // Update Animation
                    String animation = getAnimationForState(mElementJson, mStateIndex);
                    loadAnimation(animation);

                    // Runs after setEnabled so that a disabled state gets the lightened
                    // background.
                    applyStateBackgroundColors();

                } else {
                    button.setVisibility(View.GONE);
                }
            }
        }

        setButtonTag(data);

        button.animationEnd();

        super.updateData(data);
    }

    /**
     * Paints the state's background colour, passing brightness 0.7 instead of 1 when the view is
     * disabled. It also stores the state's colours in the element fields so later touch resets use
     * them. An empty state colour leaves the current colour untouched.
     */
    private void applyStateBackgroundColors(){
        String bgColor = getBackgroundColorForState(mElementJson, mStateIndex);
        String bgColorPressed = getBackgroundColorPressedForState(mElementJson, mStateIndex);

        if(!"".equals(bgColor)){
            if(!button.isEnabled()){
                button.applyColor(bgColor, 0.7f);
            } else {
                button.applyColor(bgColor, 1f);
            }

            backgroundColor = bgColor;
        }

        if(!"".equals(bgColorPressed)){
            backgroundColorPressed = bgColorPressed;
        }
    }

    /**
     * Records the previous colour as the old property value. It then rebuilds the cached normal
     * and disabled bitmaps from the new colour before painting. Because the new colour now equals
     * backgroundColor, backgroundForColor returns the freshly built normal bitmap.
     */
    @Override
    public void setBackgroundColor(String newBGColor) {
        getProperties().getAndAddIfNeeded("backgroundColor",backgroundColor).setCondition(true);

        backgroundColor = newBGColor;
        button.prepareBackgrounds();
        button.applyColor(backgroundColor, 1f);
    }

    @Override
    public void setColor(String newColor) {
        getProperties().getAndAddIfNeeded("color",color).setCondition(true);

        color = newColor;
        button.setTextColor(Color.parseColor(color));
    }

    /**
     * Switches to the cached normal or disabled bitmap after the superclass changes the enabled
     * flag. Both bitmaps stay null until prepareBackgrounds sees a non-empty background colour.
     */
    @Override
    public void setEnable(String enable) {
        super.setEnable(enable);
        button.setCurrentBackground(button.isEnabled() ? button.normalBackground : button.disabledBackground);
    }

    /**
     * Records as the old value the name saved by the first asset path, then shows the new image at
     * once.
     */
    @Override
    public void setImageNormal(String imageName) {
        getProperties().getAndAddIfNeeded("imageNormal",normalImage).setCondition(true);

        button.setImageNormal(toImagePath(imageName));
        button.setImageURI(button.getImageNormalUri());
    }

    @Override
    public void setImagePressed(String imageName) {
        getProperties().getAndAddIfNeeded("imagePressed",pressedImage).setCondition(true);

        button.setImagePressed(toImagePath(imageName));
        // The pressed image is only shown at once while the button is pressed.
        if (button.isPressed()) {
            button.setImageURI(button.getImagePressedUri());
        }
    }

    @Override
    public void setTitle(String newTitle) {
        getProperties().getAndAddIfNeeded("title",title).setCondition(true);
        button.setText(newTitle);
    }

    @Override
    public void updateTranslations() {
        title = getTranslatedTitle(mElementJson);

        button.setText(title);
    }

    /**
     * Resolves a dataField path against the data. A "LOCAL_DATA:" prefix is removed, and the value
     * found is then passed through isInLocalData. When dataFieldId is set, the value at that field
     * is added as one more path segment. For example, dataField "prices" with an id value of "42"
     * looks up "prices.42".
     */
    private String resolveDataValue(String dataField, JSONObject data){

        boolean fromLocal = false;

        if (dataField.startsWith("LOCAL_DATA:")){
            fromLocal = true;
            dataField = dataField.replace("LOCAL_DATA:", "");
        }

        String dataFieldId = mElementJson.optString("dataFieldId");
        if(!MagicUtils.isStringNullOrEmpty(dataFieldId)){
            String id = JSONUtils.getValueForField(data, dataFieldId);
            dataField = dataField + "." + id;
        }

        String fieldValue = JSONUtils.getValueForField(data, dataField);
        if(fromLocal){
            fieldValue = MagicApplicationSettings.getInstance(mContext).isInLocalData(fieldValue);
        }

        return fieldValue;
    }

    /**
     * Only a checkable button with an image object swaps images: the checked image replaces the
     * normal one. The view's isChecked flag is set here, and onClick reads it when it toggles a
     * list row.
     */
    @Override
    public void checkElement(boolean checked) {
        super.checkElement(checked);

        if(!isCheckable) return;

        if (imageJson == null) return;
        String image = checked ? imageJson.optString("imageChecked") : imageJson.optString("imageNormal");

        button.setImageNormal(toImagePath(image));

        button.setImageURI(button.getImageNormalUri());

        button.isChecked = checked;
    }

    private void applyContent(String content){

        boolean isUrl = false;
        if(content.length() > 4){
            isUrl = content.substring(0,4).matches("http");
        }
        if(isUrl){
            loadImageUrl(content);
        } else if (content.startsWith("file://")) {
            String imageNormal = content.substring(7);
            button.setImageNormal(toImagePath(imageNormal));
            button.setImageURI(button.getImageNormalUri());
        } else if (content.startsWith("document://")) {
            String fileName = content.substring("document://".length());
            File image = MagicUtils.getFileByName(mContext, fileName);
            if (image!=null) {
                Uri uriImagePath = Uri.fromFile(image);
                button.setImageURI(uriImagePath);
            }
        } else {
            button.setText(content);
        }
    }

    /**
     * The URL is used as it is, with no prefix. Because it is not an asset path, the view neither
     * prefetches it nor records it as normalImage.
     */
    private void loadImageUrl(String url) {
        button.setImageNormal(url);
        button.setImageURI(button.getImageNormalUri());
    }

    /**
     * Looks up a translation keyed by the element name and "title". It falls back to the JSON
     * title when the translation is null or empty.
     */
    public String getTranslatedTitle(JSONObject buttonJson){
        String defaultTitle = buttonJson.optString("title");
        String translatedTitle = null;
        String translationIdentifier = buttonJson.optString("name");
        translatedTitle = getActivity().getTranslationFor(translationIdentifier, "title");

        String title = MagicUtils.isStringNullOrEmpty(translatedTitle) ? defaultTitle : translatedTitle;

        return title;
    }

    /**
     * Returns false when the fetch task attached to the container holds the same data reference as
     * URL. Otherwise it cancels any such task and returns true.
     */
    private static boolean shouldStartLoad(String URL, View container) {
        ImageFetcher bitmapWorkerTask = ImageFetcher.getBitmapWorkerTask(container);
        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.data == URL) {
                return false;
            } else {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Each per-state getter below uses the same lookup. A missing states array, or an index
     * outside the array (including -1), returns the getter's default. When the entry has a nested
     * "state" object, that object is read instead of the entry itself.
     */
    public static JSONObject getFilterForState(JSONObject buttonJson, int stateIndex) {
        JSONObject filter = null;

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            filter = state.optJSONObject("stateFilter");
        }

        return filter;
    }

    public static JSONObject getActionForState(JSONObject buttonJson, int stateIndex) {
        JSONObject action = null;

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            action = state.optJSONObject("stateAction");
        }

        return action;
    }

    /**
     * An absent "enabled" key counts as 1, so a state is enabled unless it sets another value; 0
     * or 2 both disable it.
     */
    private static boolean isEnabledForState(JSONObject buttonJson, int stateIndex) {

        boolean enabled = true;

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            int enabledFlag = state.optInt("enabled", 1);
            enabled = enabledFlag == 1;
        }

        return enabled;
    }

    /**
     * The translation is keyed by the element name, "title" and the state's stateID, and it wins
     * over the state's JSON title when it is non-empty. The context must be a MagicActivity for
     * the cast to succeed.
     */
    private static String getTitleForState(Context context, JSONObject buttonJson, int stateIndex) {

        String title = "";

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            title = state.optString("title");

            String translatedTitle = null;
            String translationIdentifier = buttonJson.optString("name");
            String translationPostfix = state.optString("stateID");
            translatedTitle = ((MagicActivity) context).getTranslationFor(translationIdentifier, "title", translationPostfix);

            if (!MagicUtils.isStringNullOrEmpty(translatedTitle)) {
                title = translatedTitle;
            }
        }

        return title;
    }

    /**
     * The default "" tells applyStateBackgroundColors to keep the current colour.
     */
    private static String getBackgroundColorForState(JSONObject buttonJson, int stateIndex) {

        String colorHex = "";

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            colorHex = state.optString("backgroundColor");
        }

        return colorHex;
    }

    private static String getBackgroundColorPressedForState(JSONObject buttonJson, int stateIndex) {

        String colorHex = "";

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            colorHex = state.optString("backgroundColorPressed");
        }

        return colorHex;
    }


    /**
     * A null result makes updateData fall back to the element's own image object.
     */
    private static JSONObject getImageForState(JSONObject buttonJson, int stateIndex) {
        JSONObject image = null;

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            image = state.optJSONObject("stateImage");
        }

        return image;
    }


    /**
     * The default "" makes loadAnimation keep the animation that is already loaded.
     */
    private static String getAnimationForState(JSONObject buttonJson, int stateIndex) {

        String animationName = "";

        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null && stateIndex >=0 && stateIndex < states.length()) {
            JSONObject state = states.optJSONObject(stateIndex);

            JSONObject iphoneState = state.optJSONObject("state");

            if (iphoneState!=null) {
                state = iphoneState;
            }

            animationName = state.optString("stateAnimation");
        }

        return animationName;
    }


    /**
     * Rebuilds the view tag from the current state index, the element settings and, when given,
     * the bound data. getSettings, getData and the MagicAction built in onClick all read this tag.
     * If put throws, the previous tag stays in place.
     */
    private void setButtonTag(JSONObject buttonData) {
        if (button==null) {
            return;
        }

        JSONObject dataObject = new JSONObject();

        try {
            dataObject.put("BUTTON_STATE_INDEX", mStateIndex);
            dataObject.put("BUTTON_SETTINGS", mElementJson);
            if (buttonData!=null) {
                dataObject.put("BUTTON_DATA", buttonData);
            }
            button.setTag(dataObject);
        } catch (JSONException e) {
        }
    }

    public static JSONObject getSettings(View view){
        return getInfoFromTag(view, "BUTTON_SETTINGS");
    }

    public static JSONObject getData(View view) {
        return getInfoFromTag(view, "BUTTON_DATA");
    }

    /**
     * Returns true at the first source of an action it finds, checked in this order: OnClick,
     * OnTouchDown and OnTouchUp event actions, a top-level "action" object, then any stateAction.
     */
    private boolean hasClickActions(){
        List<String> clickActions = button.getActionsForEvent(Event.Type.OnClick);
        if(clickActions.size() > 0) { return true; }

        List<String> touchDownActions = button.getActionsForEvent(Event.Type.OnTouchDown);
        if(touchDownActions.size() > 0) { return true; }

        List<String> touchUpActions = button.getActionsForEvent(Event.Type.OnTouchUp);
        if(touchUpActions.size() > 0) { return true; }

        JSONObject clickActionJson = mElementJson.optJSONObject("action");
        if(clickActionJson != null) { return true; }

        if(hasStateActions(mElementJson)) { return true; }
        return false;
    }

    /**
     * Unlike the per-state getters, this scans every entry and returns true at the first one that
     * has a stateAction.
     */
    private boolean hasStateActions(JSONObject buttonJson){
        JSONArray states = buttonJson.optJSONArray("states");
        if (states!=null) {
            for(int stateIndex = 0; stateIndex < states.length(); stateIndex++) {
                JSONObject state = states.optJSONObject(stateIndex);

                JSONObject iphoneState = state.optJSONObject("state");

                if (iphoneState!=null) {
                    state = iphoneState;
                }

                JSONObject action = state.optJSONObject("stateAction");
                if(action != null){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the actions named for the event type. Their data merges the screen data, the button's
     * tag data and the user-changed screen data in that order. If a merge throws, data keeps the
     * result of the last merge that succeeded. onClick uses the return value to decide whether the
     * click was handled.
     */
    private boolean executeEvent(Event.Type eventType){
        MagicActivity activity = (MagicActivity) mContext;
        List<String> clickActionNames = button.getActionsForEvent(eventType);
        JSONObject data = getData(button);

        try {
            data = JSONUtils.mergeJsonObjects(getScreenData(), data);
            data = JSONUtils.mergeJsonObjects(data, getUserChangedScreenData());
        } catch (JSONException e) {
        }

        return activity.getMagicEventActions().executeActions(activity, clickActionNames, data, button);
    }

    /**
     * Handles a click in a fixed order: the optional temporary disable, focus removal, analytics,
     * the OnClick event actions and, only if those report nothing handled, the JSON action path.
     * With disableForNSecondsOnClick set to 3, the view is disabled at once and enabled again 3000
     * ms later.
     */
    @Override
    public void onClick(final View v) {

        if(v.isEnabled() && disableSecondsOnClick > 0) {
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, disableSecondsOnClick * 1000);
        }

        MagicActivity activity = (MagicActivity) mContext;
        getActivity().removeFocus();
        if (v.equals(button)) {

            DimmedTextButton clickedButton = button;
            JSONObject buttonJson = MagicButton.getSettings(clickedButton);

            // Without tag settings, both analytics and event actions are skipped and the JSON
            // action path runs directly.
            if(buttonJson != null) {
                String buttonName = buttonJson.optString("name");
                MagicAnalytics.logEvent("ButtonClicked", activity.getScreenName(), buttonName);

                if(executeEvent(Event.Type.OnClick)){
                    return;
                }
            }

            // The frame animation starts before the action runs; updateData stops it through
            // animationEnd.
            clickedButton.animationBegin();
            MagicAction action = new MagicAction(MagicAction.BUTTON, clickedButton.getTag());

            Object listCell = MagicView.getAncestorOfClass(MagicListCell.class, clickedButton);


            // Inside a list cell with a non-empty list id field, the action is run with 6 instead
            // of 0.
            if(action.mActionJson != null) {
                if (listCell!=null && !activity.getListIdField().matches("")) {
                    activity.executeAction(action, false, 6);
                } else {
                    activity.executeAction(action, false, 0);
                }
            } else if(listCell != null) {
                MagicListCell magicListCell = (MagicListCell) listCell;
                JSONAdapter listAdapter = magicListCell.adapterReference.get();
                if(listAdapter != null) {
                    boolean checked = listAdapter.checkItem(magicListCell.rowNumber, magicListCell.getMultiselectFieldValue());
                    if(checked) {
                        magicListCell.updateElements(null, !clickedButton.isChecked);
                    }
                }
            }

            // These keyboard and text-field steps run after either path, whether an action ran or
            // a row was toggled.
            if (action.shouldHideKeyboard) {
                activity.hideKeyboard();
            }

            activity.clearTextFields(action);
        }
    }

    /**
     * Logs whether the image is already in Fresco's bitmap memory cache, then requests a prefetch
     * either way. A null URI does nothing.
     */
    public static void prefetchImage(Uri uri){
        if(uri != null) {
            //  if it's fresco cached
            ImagePipeline imagePipeline = Fresco.getImagePipeline();
            ImageRequest imageRequest = ImageRequest.fromUri(uri);
            if (imagePipeline.isInBitmapMemoryCache(imageRequest)) {
                MagicUtils.log("CACHED_IMAGE_YES", uri.toString());
            } else {
                MagicUtils.log("CACHED_IMAGE_NO", uri.toString());
            }

            imagePipeline.prefetchToBitmapCache(imageRequest, null);
        }
    }

    private static String toImagePath(String path) {
        if (path == null) {
            return "";
        }
        if(path.length() > 4 && path.substring(0,4).matches("http")){
            return path;
        }
        return assetPrefix + path;
    }

    /**
     * Returns null for a null or empty reference and for the bare asset prefix, so a missing image
     * name never turns into an asset URI.
     */
    private static Uri toUri(String imageRef) {
        Uri imageUri = null;
        if (!MagicUtils.isStringNullOrEmpty(imageRef) && !assetPrefix.equals(imageRef)){
            imageUri = Uri.parse(imageRef);
        }
        return imageUri;
    }

    /**
     * Prefetches the normal and pressed images of every state that has a stateImage. Missing names
     * resolve to null URIs, which prefetchImage ignores.
     */
    private static void prefetchStateImages(JSONObject buttonJson) {

        final JSONArray states = buttonJson.optJSONArray("states");

        if(states == null){
            return; //there are no states
        }

        for (int i = 0; i < states.length(); i++) {
            JSONObject imageObject = getImageForState(buttonJson, i);
            if(imageObject != null){
                String normalImageName = toImagePath(imageObject.optString("imageNormal"));
                String pressedImageName = toImagePath(imageObject.optString("imagePressed"));

                Uri normalImage = toUri(normalImageName);
                Uri pressedImage = toUri(pressedImageName);

                prefetchImage(normalImage);
                prefetchImage(pressedImage);
            }
        }
    }

    /**
     * Holds the label gravity and padding parsed from the buttonLabel object.
     */
    private class LabelLayout {
        private int horizontalGravity = Gravity.CENTER;
        private int verticalGravity = Gravity.CENTER;
        public Rect padding = new Rect(0, 0, 0, 0);

        public LabelLayout() {
        }

        public void applyLayout(JSONObject layoutJson, double screenScale) {
            if (layoutJson == null)
                return;

            setAlignment(
                    layoutJson.optString("alignmentHorizontal"),
                    layoutJson.optString("alignmentVertical"));

            // optInt truncates each value, and the cast truncates again after scaling. For
            // example, paddingLeft 5 with screenScale 1.5 gives 7.5, which becomes 7 pixels.
            setPadding(
                    (int)(layoutJson.optInt("paddingLeft")  * screenScale),
                    (int)(layoutJson.optInt("paddingTop")   * screenScale),
                    (int)(layoutJson.optInt("paddingRight") * screenScale),
                    (int)(layoutJson.optInt("paddingBottom")* screenScale));
        }

        /**
         * Any value other than the two named ones, including an empty string, gives centring on
         * that axis.
         */
        public void setAlignment(String alignmentHorizontal, String alignmentVertical) {
            // Horizontal
            if (alignmentHorizontal.contentEquals("left"))
                horizontalGravity = Gravity.LEFT;
            else if (alignmentHorizontal.contentEquals("right"))
                horizontalGravity = Gravity.RIGHT;
            else  // this also reflects the default value
                horizontalGravity = Gravity.CENTER;

            // Vertical
            if (alignmentVertical.contentEquals("top"))
                verticalGravity = Gravity.TOP;
            else if (alignmentVertical.contentEquals("bottom"))
                verticalGravity = Gravity.BOTTOM;
            else  // this also reflects the default value
                verticalGravity = Gravity.CENTER;
        }

        public void setPadding(int left, int top, int right, int bottom) {
            padding = new Rect(left, top, right, bottom);
        }

        /**
         * Horizontal and vertical gravity are ORed. "left" with the default vertical gives LEFT |
         * CENTER, which puts the text at the left and centres it vertically.
         */
        public int getGravity() {
            return horizontalGravity | verticalGravity;
        }
    }

    /**
     * A Button whose background is the top-level drawable of one Fresco drawee hierarchy, which
     * holds both the colour layer and the image. It keeps URIs for the normal and pressed images
     * and cached solid-colour bitmaps for the normal, pressed and disabled looks. It reads the
     * outer element's colour fields directly, so changes to those fields show at the next touch or
     * reset.
     */
    public class DimmedTextButton extends Button {

        public boolean isChecked = false;
        public boolean isAnimating = false;

        public Animation animation = null;
        public AnimationDrawable drawableAnimation = null;

        public Drawable imageNormal = null;
        public Drawable imagePressed = null;

        private Uri imageNormalUri = null;
        private Uri imagePressedUri = null;
        private Uri currentUri = null;

        private BitmapDrawable normalBackground = null;
        private BitmapDrawable pressedBackground = null;
        private BitmapDrawable disabledBackground = null;

        /**
         * Multiplied by _screenScale in onTouchEvent; with a scale of 2, a move of more than 40
         * pixels on either axis drops the pressed image.
         */
        private static final int TOUCH_SLOP_DP = 20;

        private Point touchDownPoint = new Point();

        /**
         * Held weakly; when the reference is cleared, getActionsForEvent returns an empty list.
         */
        private WeakReference<MagicButton> ownerRef;
        DraweeHolder<GenericDraweeHierarchy> draweeHolder;

        public String below = "";
        public String name = "";
        private Paint borderPaint = new Paint();
        private boolean hasBorder = false;
        private boolean forceBorder = false;

        /**
         * The hierarchy is built during construction, so the border, corner radius and colours are
         * taken from the outer fields as they are when show runs.
         */
        public DimmedTextButton(Context context) {
            super(context);
            initHierarchy();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void initHierarchy() {
            initBorder();
            draweeHolder = DraweeHolder.create(getHierarchy(), MagicButton.this.mContext);
            draweeHolder.getTopLevelDrawable().setCallback(this);

            setBackground(draweeHolder.getTopLevelDrawable());
        }

        /**
         * Rounding is applied only when the corner radius is positive or a border is set. A fade
         * duration of 0 makes image swaps appear at once. The background layer is
         * normalBackground, which is null when no background colour is set.
         */
        private GenericDraweeHierarchy getHierarchy(){
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
            RoundingParams roundingParams =
                    RoundingParams.fromCornersRadius((float)cornerRadius);
            if(hasBorder) {
                roundingParams.setBorder(borderPaint.getColor(),
                        borderPaint.getStrokeWidth());
            }

            prepareBackgrounds();

            if (cornerRadius > 0 || hasBorder) {
                return builder
                        .setFadeDuration(0)
                        .setRoundingParams(roundingParams)
                        .setActualImageScaleType(getScaleType())
                        .setBackground(normalBackground)
                        .build();
            } else {
                return builder
                        .setFadeDuration(0)
                        .setActualImageScaleType(getScaleType())
                        .setBackground(normalBackground).build();
            }
        }

        /**
         * Builds the normal and disabled bitmaps only when a background colour is set, and the
         * pressed bitmap only when a pressed colour is set. Otherwise the earlier bitmaps are
         * kept.
         */
        private void prepareBackgrounds(){
            if(!TextUtils.isEmpty(backgroundColor)) {
                normalBackground = backgroundForColorString(backgroundColor);
                // A fixed 0.7 brightness is used for the disabled background, the same as in
                // applyStateBackgroundColors.
                disabledBackground = createColorBitmap(MagicUtils.lighter(backgroundColor, 0.7f));
            }
            if(!TextUtils.isEmpty(backgroundColorPressed)) {
                pressedBackground = backgroundForColorString(backgroundColorPressed);
            }
        }

        private BitmapDrawable backgroundForColor(int color){
            BitmapDrawable background;
            // Reuses the cached bitmaps when the colour equals the normal or pressed colour, and
            // makes a new one otherwise. An empty colour string has no cached bitmap.
            if(!TextUtils.isEmpty(backgroundColor) && Color.parseColor(backgroundColor) == color){
                background = normalBackground;
            } else if(!TextUtils.isEmpty(backgroundColorPressed) && Color.parseColor(backgroundColorPressed) == color) {
                background = pressedBackground;
            } else {
                background = createColorBitmap(color);
            }
            return background;
        }

        private BitmapDrawable backgroundForColorString(String strColor){
            return createColorBitmap(Color.parseColor(strColor));
        }

        /**
         * Uses 1 for any size that is not positive, because Bitmap.createBitmap rejects a zero or
         * negative width or height.
         */
        private BitmapDrawable createColorBitmap(int color) {
            Bitmap bitmap = Bitmap.createBitmap(width > 0 ? width : 1,
                    height > 0 ? height : 1,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(color);

            BitmapDrawable res = new BitmapDrawable(getResources(), bitmap);
            return res;
        }

        /**
         * Only "aspectFit" changes the scaling; every other value, including an empty one, crops
         * to fill.
         */
        private ScalingUtils.ScaleType getScaleType() {
            switch (contentMode) {
                case "aspectFill":
                    return ScalingUtils.ScaleType.CENTER_CROP;
                case "aspectFit":
                    return ScalingUtils.ScaleType.FIT_CENTER;
                default:
                    return ScalingUtils.ScaleType.CENTER_CROP;
            }
        }

        /**
         * Sets the URI for any path. Prefetching and recording the name happen only for asset
         * paths. The bare prefix gives a null URI and an empty name, so normalImage stays empty.
         */
        public void setImageNormal(String imageNormalPath){

            imageNormalUri = toUri(imageNormalPath);

            if (imageNormalPath.startsWith(assetPrefix)) {
                if(TextUtils.isEmpty(normalImage)) {
                    normalImage = imageNormalPath.substring(assetPrefix.length());
                }
                prefetchImage(imageNormalUri);
            }
        }

        public Uri getImageNormalUri(){
            return imageNormalUri;
        }

        public void setImagePressed(String imagePressedPath){

            imagePressedUri = toUri(imagePressedPath);

            if (imagePressedPath.startsWith(assetPrefix)) {
                if(TextUtils.isEmpty(pressedImage)) {
                    pressedImage = imagePressedPath.substring(assetPrefix.length());
                }
                prefetchImage(imagePressedUri);
            }
        }

        public Uri getImagePressedUri(){
            return imagePressedUri;
        }

        /**
         * A brightness below 1 is passed to MagicUtils.lighter, while 1 uses the colour exactly as
         * parsed. The drawable comes from backgroundForColor, so a cached bitmap is reused when
         * the result equals the normal or pressed colour.
         */
        private void applyColor(String colorString, float brightness){
            int color = Color.parseColor(colorString);
            if(brightness < 1f) {
                color = MagicUtils.lighter(color, brightness);
            }
            BitmapDrawable background = backgroundForColor(color);

            setCurrentBackground(background);
        }

        /**
         * Changes the drawee's background layer, not the view background, so the image layer above
         * it stays in place.
         */
        private void setCurrentBackground(Drawable background){
            draweeHolder.getHierarchy().setBackgroundImage(background);
        }

        private void setBackgroundColorIfNotEmpty(String colorString) {
            if (!"".equals(colorString)) {
                applyColor(colorString, 1f);
            }
        }

        /**
         * Puts back the text colour, normal background, pressed flag and normal image once a touch
         * ends or is cancelled.
         */
        private void resetPressedState(){
            if (!color.matches("")) {
                setTextColor(Color.parseColor(color));
                touchDownPoint = new Point(0, 0);
            }

            setBackgroundColorIfNotEmpty(backgroundColor);
            setPressed(false);
            setPressedImage(false);
        }

        /**
         * The 40 ms delay is longer than the 30 ms touch-down delay, so after a quick tap the
         * touch-down actions run before the touch-up actions.
         */
        private void scheduleTouchUpAction(){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeEvent(Event.Type.OnTouchUp);
                }
            }, 40);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean bResult = super.onTouchEvent(event);
            if(!isEnabled()) return bResult;

            if (event.getAction() == MotionEvent.ACTION_UP) {
                resetPressedState();

                scheduleTouchUpAction();
            } else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
                resetPressedState();
                scheduleTouchUpAction();
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (!color.matches("") && !isPressed()) {
                    setTextColor(Color.parseColor(color));
                    setPressedImage(false);
                    touchDownPoint = new Point(0, 0);
                }

                if (!isPressed()) {
                    setBackgroundColorIfNotEmpty(backgroundColor);
                }

                if(Math.abs(touchDownPoint.x - event.getX()) > TOUCH_SLOP_DP * _screenScale
                        || Math.abs(touchDownPoint.y - event.getY()) > TOUCH_SLOP_DP * _screenScale) {
                    setPressedImage(false);
                    touchDownPoint = new Point(0, 0);
                }
            } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!colorPressed.matches("")) {
                    setTextColor(Color.parseColor(colorPressed));
                }

                setBackgroundColorIfNotEmpty(backgroundColorPressed);
                setPressed(true);
                setPressedImage(true);

                touchDownPoint = new Point((int) event.getX(), (int) event.getY());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        executeEvent(Event.Type.OnTouchDown);
                    }
                }, 30);
            }

            return bResult;
        }

        public void animationBegin() {
            if ((!isAnimating)&&(drawableAnimation!=null)) {

                // The animation becomes the background through the view, not through the drawee,
                // so it replaces the drawee background until animationEnd.
                setBackgroundDrawable(drawableAnimation);
                isAnimating = true;

                AnimationDrawable frameAnimation = (AnimationDrawable) this.getBackground();

                frameAnimation.stop();
                // Stopping before starting makes the frame animation restart from its first frame,
                // even if it was still running.
                frameAnimation.start();
            }
        }

        public void animationEnd() {

            // Reads the outer button field rather than this view; animationBegin sets isAnimating.
            if (button.isAnimating) {

                if (button.getBackground() instanceof AnimationDrawable) {
                    ((AnimationDrawable) button.getBackground()).stop();
                }
                // The drawee background that animationBegin replaced is put back.
                button.setBackgroundDrawable(button.draweeHolder.getTopLevelDrawable());

                button.isAnimating = false;
            }
        }

        /**
         * Shows an image only once it is in the bitmap memory cache. Otherwise it prefetches the
         * image and tries again after 10 ms. currentUri keeps the same image from being set twice
         * in a row.
         */
        private void setPressedImage(final boolean isPressed){
            Uri imageUri = isPressed ? getImagePressedUri() : getImageNormalUri();

            if(imageUri != null && imageUri != currentUri) {

                if(Fresco.getImagePipeline().isInBitmapMemoryCache(ImageRequest.fromUri(imageUri))){
                    setImageURI(imageUri);
                    currentUri = imageUri;
                } else {
                    prefetchImage(imageUri);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPressedImage(isPressed);
                        }
                    }, 10);
                }
            }
        }

        /**
         * Returns null when no owner was set or the owner has been collected.
         */
        public MagicButton getOwner() {
            if (ownerRef != null && ownerRef.get() != null)
                return ownerRef.get();

            return null;
        }

        public void setOwner(MagicButton thisButton) {
            ownerRef =  new WeakReference<MagicButton>(thisButton);
        }

        public List<String> getActionsForEvent(Event.Type eventType){
            if(getOwner() != null) {
                return getOwner().events.getEvent(eventType).getActionNames();
            } else {
                return new ArrayList<>();
            }
        }

        /**
         * Writes a debug log only for the two listed button names, and only when both the tag data
         * and the settings have a name.
         */
        private void logState(String state){
            JSONObject data = getData(this);
            JSONObject settings = getSettings(this);
            if(data != null && settings != null) {
                if (!settings.isNull("name") && Arrays.asList("btnGuideImage", "btnGoToSpot").contains(settings.optString("name")) && !data.isNull("name")) {
                    MagicUtils.logd("BLABLA", new StringBuilder()
                            .append(state)
                            .append(" ")
                            .append(settings.optString("name"))
                            .append(" ")
                            .append(data.optString("name"))
                            .append(" ").append("AttachCount: ").append(getWindowAttachCount())
                            .append(" ").append(isAttachedToWindow() ? "ATTACHED" : "NOT ATTACHED")
                            .append(" ").append(Integer.toHexString(hashCode()))
                            .toString());
                }
            }
        }

        /**
         * The drawee holder must follow the view's attach and detach, including the temporary
         * detach used when views are recycled, so that Fresco can start and release the image.
         */
        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            draweeHolder.onDetach();

            logState("OFF");
        }

        @Override
        public void onStartTemporaryDetach() {
            super.onStartTemporaryDetach();
            draweeHolder.onDetach();
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            draweeHolder.onAttach();
            logState("ON");
        }

        @Override
        public void onFinishTemporaryDetach() {
            super.onFinishTemporaryDetach();
            draweeHolder.onAttach();
        }

        /**
         * Accepting the drawee's top-level drawable lets its invalidations redraw this view.
         */
        @Override
        protected boolean verifyDrawable(Drawable who) {
            return (draweeHolder != null && who == draweeHolder.getTopLevelDrawable()) ||
                    super.verifyDrawable(who);
        }

        /**
         * Passing the old controller lets Fresco reuse it. Tap-to-retry is off so that a failed
         * image does not catch the button's taps.
         */
        public void setImageURI(Uri uri){
            AbstractDraweeController draweeController =
                    Fresco.newDraweeControllerBuilder()
                            .setUri(uri)
                            .setOldController(draweeHolder.getController())
                            .setTapToRetryEnabled(false)
                            .build();
            draweeHolder.setController(draweeController);
        }

        /**
         * Because the width is applied after the colour, hasBorder ends up true only when the
         * width is positive. A colour with zero width draws no border, and a width with no colour
         * uses the paint's default colour.
         */
        private void initBorder() {
            borderPaint.setStyle(Paint.Style.STROKE);
            setBorderColor(borderColor);
            setBorderWidth((float)borderWidth);
        }

        private void drawBorder(Canvas canvas) {
            // draw border
            if(hasBorder || forceBorder) {
                float strokeAdjustment = (float)Math.floor(borderPaint.getStrokeWidth() / 2);
                canvas.drawRect(strokeAdjustment,
                        strokeAdjustment,
                        getWidth() - strokeAdjustment,
                        getHeight() - strokeAdjustment,
                        borderPaint);
            }
        }

        private void setBorderColor(String newBorderColor) {
            if(!MagicUtils.isStringNullOrEmpty(newBorderColor)) {
                int borderColor = Color.parseColor(newBorderColor);
                borderPaint.setColor(borderColor);
                hasBorder = true;
            } else {
                hasBorder = false;
            }
        }

        private void setBorderWidth(float newBorderWidth) {
            if(newBorderWidth > 0) {
                borderPaint.setStrokeWidth(newBorderWidth);
                hasBorder = true;
            } else {
                hasBorder = false;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

}
