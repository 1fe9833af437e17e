/*
 * A text input element built from a JSON description. The constructor reads the settings and wires
 * a MagicObservable to an optional observer. show() builds a BorderEditText, configures its input
 * type, colours, border, IME action and listeners, and then sets the initial text; updateData()
 * later refreshes the text and hint from a data object. User edits are pushed to the observable,
 * as an HMAC for secure fields, and raise a TEXT_FIELD_CHANGED callback. Programmatic text changes
 * clear the observable for the duration of setText so the text watcher does not report them, and
 * the view's tag carries the element JSON and latest data back to that watcher.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.actions.Events;
import com.weldenix.android.magicviewcontroller.cache.ImageUtils;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;
import com.weldenix.android.magicviewcontroller.util.MagicUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MagicTextField extends MagicElement {

    private BorderEditText editText;
    private JSONObject imageObject = null;
    private Rect imageCap = null;
    private String text;
    private String textAlignment;
    private boolean multiLine;
    private String hint;
    private String hintDataField;
    private double fontSize;
    private boolean bold;
    private String textColor;
    private String backgroundColor;
    private String borderColor;
    private double borderWidth;
    private boolean secureEntry;
    private String keyboardType;
    private String capitalizationType;
    private String keyboardDoneLabel;
    private boolean focusOnLoad;
    private String dataField;
    private String resultField;
    private String resultFieldId;
    /**
     * Becomes true once an edit has been reported to the observable and is never reset here; while
     * true, every blur pushes the final text again.
     */
    private boolean textChanged = false;
    /**
     * Null only while text is set programmatically, so the text watcher and focus listener must
     * check it before use.
     */
    private MagicObservable observable;

    private TextView.OnEditorActionListener editorActionListener;

    private final Events events;

    public MagicTextField(Context context, JSONObject elementJson, double screenScale,
                          double flexScale, Observer observer, TextView.OnEditorActionListener editorActionListener)
    {
        super(context, elementJson, screenScale, flexScale);
        focusOnLoad = true;

        MagicActivity parent = (MagicActivity) context;
        // Null when the key is absent, which lets show() tell "no initial text" apart from an
        // explicit empty string.
        text = elementJson.optString("text", null);
        textAlignment = elementJson.optString("textAlignment");
        multiLine = elementJson.optInt("multiLine") == 1;

        // Hint could be a simple text or a dictionary to specify the datafield
        JSONObject hintJson = elementJson.optJSONObject("hint");
        // With an object hint the visible hint starts empty and is filled from hintDataField in
        // updateData.
        if(hintJson != null)
        {
            hint = "";
            hintDataField = hintJson.optString("dataField");
        }
        else
        {
            String jsonHint = elementJson.optString("hint");
            String fieldName = elementJson.optString("name");

            // A non-empty translation for this field's name wins over the literal hint from the
            // JSON.
            String translatedHint = parent.getTranslationFor(fieldName, "hint");
            hint = MagicUtils.isStringNullOrEmpty(translatedHint) ? jsonHint : translatedHint;
        }
        // Stored in pixels and later applied with COMPLEX_UNIT_PX, so no further density scaling
        // happens; for example 14 at scale 2.0 gives 28 px, and a missing value gives 0.
        fontSize = elementJson.optDouble("fontSize", 0) * screenScale;
        bold = elementJson.optInt("bold") == 1;
        textColor = elementJson.optString("color");
        backgroundColor = elementJson.optString("backgroundColor");
        borderColor = elementJson.optString("BorderColor");
        // Rounded to whole pixels, for example 1.5 at scale 3.0 gives 4.5, which rounds to 5.
        borderWidth = Math.round(elementJson.optDouble("BorderWidth", 0) * screenScale);
        secureEntry = elementJson.optInt("secureEntry") == 1;
        keyboardType = elementJson.optString("keyboardType");
        capitalizationType = elementJson.optString("capitalizationType");
        // Defaults to "Done"; show() compares it case-insensitively against "Search" and "Next",
        // and any other value maps to the done action.
        keyboardDoneLabel = elementJson.optString("keyboardDone", "Done");
        focusOnLoad = elementJson.optInt("focusOnLoad", 1) == 1;
        dataField = elementJson.optString("dataField");
        resultField = elementJson.optString("resultField");
        resultFieldId = elementJson.optString("resultFieldId");
        // The data field and base result field are fixed here; the result field may be re-pointed
        // per edit when resultFieldId is set.
        observable = new MagicObservable(MagicObservable.TYPE_DATA);
        observable.setDataField(dataField);
        observable.setResultField(resultField);
        if(observer != null)
            observable.addObserver(observer);
        this.editorActionListener = editorActionListener;

        imageObject = elementJson.optJSONObject("image");
        // The cap rectangle is passed to the asset loader when the background image is built in
        // show().
        imageCap = getImageCap(imageObject);

        // Kept so BorderEditText.getActionsForEvent can look up the action names for an event
        // type.
        events = new Events(elementJson.optJSONObject("events"));
    }

    /**
     * Maps textAlignment to a horizontal gravity and vertically centres single-line fields; for
     * example "center" with multiLine off gives CENTER_HORIZONTAL | CENTER_VERTICAL.
     */
    private int resolveGravity()
    {
        int gravity = Gravity.LEFT;

        // matches() requires the whole string to match, so "Right" or " right" fall back to LEFT,
        // as does a missing value, which optString returns as "".
        if(textAlignment.matches("right"))
            gravity = Gravity.RIGHT;
        else if(textAlignment.matches("center"))
            gravity = Gravity.CENTER_HORIZONTAL;

        if(!multiLine)
            gravity |= Gravity.CENTER_VERTICAL;

        return gravity;
    }

    @Override
    public void show(FrameLayout layout){
        // A new view is created on each show() and also becomes mView for the base element.
        editText = new BorderEditText(mContext);
        editText.setOwner(this);
        mView = editText;

        editText.setGravity(resolveGravity());
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) fontSize);
        if(imageObject != null)
        {
            String imageName = imageObject.optString("imageNormal");
            // An empty imageNormal leaves the EditText's default background in place; setting the
            // background to null happens only when no image object exists.
            if(!imageName.matches(""))
            {
                Drawable image = ImageUtils.loadImageFromAssets(mContext, imageName, imageCap);
                editText.setBackgroundDrawable(image);
            }
        }
        else
            editText.setBackgroundDrawable(null);
        // Padding is applied after the background because a background drawable can supply its own
        // padding.
        editText.setPadding(_contentPaddingRect.left, _contentPaddingRect.top, _contentPaddingRect.right, _contentPaddingRect.bottom);

        // Starts from the EditText's default input type and adds or removes flags, so unrelated
        // default bits survive.
        int inputType = editText.getInputType();
        if(multiLine)
            inputType = inputType | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        else
            inputType = inputType & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;

        // Only the exact value "words" enables word capitalisation; other values change nothing.
        if(!MagicUtils.isStringNullOrEmpty(capitalizationType) && capitalizationType.equals("words"))
            inputType = inputType | InputType.TYPE_TEXT_FLAG_CAP_WORDS;

        if(secureEntry)
            inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;

        if(bold)
            editText.setTypeface(null, android.graphics.Typeface.BOLD);

        if(!textColor.matches(""))
            editText.setTextColor(Color.parseColor(textColor));
        editText.setHintTextColor(Color.parseColor("#d8d8d8"));
        // Set after the image background, so a background colour replaces any image drawable.
        if(!backgroundColor.matches(""))
            editText.setBackgroundColor(Color.parseColor(backgroundColor));

        // Colour first, then width: each setter rewrites hasBorder, so the width call decides
        // whether a border is drawn, and a width of 0 disables it even when a colour is given.
        editText.setBorderColor(borderColor);
        editText.setBorderWidth((float) borderWidth);

        if(!MagicUtils.isStringNullOrEmpty(keyboardType))
        {
            if(keyboardType.equals("email"))
                inputType = inputType | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
            else if(keyboardType.equals("phone"))
                inputType = inputType | InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE;
            else if(keyboardType.equals("numeric"))
                inputType = (inputType & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_NUMBER;
        }

        if(!MagicUtils.isStringNullOrEmpty(hint))
            editText.setHint(hint);
        // Applied once, after multiline, capitalisation, secure and keyboard bits have all been
        // combined.
        editText.setInputType(inputType);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For secure fields only the HMAC of the typed text leaves this method; the plain
                // text is not passed to the observable or the callback.
                String value = s.toString();
                if(secureEntry)
                    value = MagicUtils.calcHmac(mContext, value);

                if(!MagicUtils.isStringNullOrEmpty(resultFieldId))
                {
                    // TEXT_DATA is the data object that storeTagData last put on the tag; after
                    // show() and before any updateData call it is not present.
                    JSONObject tagData = getInfoFromTag(editText, "TEXT_DATA");
                    String key = JSONUtils.getValueForField(tagData, resultFieldId);
                    if(!MagicUtils.isStringNullOrEmpty(key) && observable != null)
                    {
                        // Built from the original resultField each time, so keys do not pile up;
                        // for example resultField "answers" and key "42" give "answers.42".
                        String rsField = resultField + "." + key;
                        observable.setResultField(rsField);
                    }
                }
                if(!MagicUtils.isStringNullOrEmpty(resultField) && observable != null)
                {
                    // Skipped while observable is null, which is how programmatic setText calls
                    // stay out of the data model.
                    observable.changeWasMade(value);
                    textChanged = true;
                }
                // The callback fires on every text change, including programmatic ones made while
                // the observable is cleared.
                MagicActivity.triggerCallback(mContext, MagicCallback.CallbackType.TEXT_FIELD_CHANGED, MagicTextField.this, value);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Keyboard show and hide are tied to focus only when focusOnLoad is set.
                if(focusOnLoad)
                    handleFocus(hasFocus);

                ((EditText) v).setCursorVisible(hasFocus);
                if(observable != null)
                {
                    // Refresh is suppressed while the field has focus, and resumes on blur.
                    observable.setShouldRefresh(!hasFocus);
                    // On blur the final text is pushed again if the user edited it at any point;
                    // secure fields push its HMAC, as on the typing path.
                    if(!hasFocus && textChanged)
                        observable.changeWasMade(secureEntry ? MagicUtils.calcHmac(mContext, editText.getText().toString()) : editText.getText().toString());
                }
            }
        });
        // Chooses the IME action from the keyboardDone label; the shared editor action listener
        // receives the resulting action id.
        if(keyboardDoneLabel.equalsIgnoreCase("Search"))
            editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        else if(keyboardDoneLabel.equalsIgnoreCase("Next"))
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        else
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener(editorActionListener);

        // A null text is turned into an empty string after the view is set up, so later reads do
        // not see null. As in updateData, observable is cleared while the initial text is set, so
        // it is not written back as a user change.
        if(text != null)
        {
            MagicObservable tmpobservable = observable;
            observable = null;
            editText.setText(text);
            observable = tmpobservable;
        }
        else
            text = "";

        // A null argument stores no TEXT_DATA entry, so the text watcher finds no key until
        // updateData stores real data.
        storeTagData(null);

        // The cursor stays hidden until the field gains focus; the focus listener toggles it.
        editText.setCursorVisible(false);

        super.show(layout, editText);
    }

    @Override
    public void updateData(JSONObject jsonObject)
    {
        // Text comes from the data object when it holds a value for dataField; otherwise the
        // current text is set again unchanged, and the observable is cleared during setText.
        String dataField = mElementJson.optString("dataField");
        if(editText != null && !dataField.matches(""))
        {
            String text = "";
            if(jsonObject != null && JSONUtils.hasValueForField(jsonObject, dataField))
                text = JSONUtils.getValueForField(jsonObject, dataField);
            else
                text = editText.getText().toString();

            // DO NOT allow to write to the observable when this is called
            // that is done only when the user changes something through UI
            MagicObservable tmpobservable = observable;
            observable = null;
            editText.setText(text);
            observable = tmpobservable;
        }
        if(editText != null && hintDataField != null && !hintDataField.matches(""))
        {
            // The hint is re-read from the data on each update when the hint was configured as an
            // object.
            String text = JSONUtils.getValueForField(jsonObject, hintDataField);
            editText.setHint(text);
        }
        // Refreshes the tag so later edits resolve resultFieldId against this data.
        storeTagData(jsonObject);
    }

    /**
     * Stores the element JSON under TEXT_SETTINGS and the current data under TEXT_DATA in the
     * view's tag; a JSONException leaves the previous tag unchanged.
     */
    private void storeTagData(JSONObject jsonObject)
    {
        if(editText == null)
            return;

        JSONObject tagData = new JSONObject();
        try {
            tagData.put("TEXT_SETTINGS", this.mElementJson);
            tagData.put("TEXT_DATA", jsonObject);
            editText.setTag(tagData);
        } catch (JSONException e) {}
    }

    /**
     * EditText that can draw a rectangular border over its content and report the action names
     * configured for its owner element's events.
     */
    public class BorderEditText extends EditText {
        private Paint borderPaint = new Paint();
        private boolean hasBorder = false;
        /**
         * Held weakly; once the owner is collected, getOwner returns null and getActionsForEvent
         * returns an empty list.
         */
        private WeakReference<MagicTextField> owner;

        public BorderEditText(Context context) {
            super(context);
        }

        public BorderEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public BorderEditText(Context context, AttributeSet attrs, int defStyle)
        {
            super(context, attrs, defStyle);
        }

        public MagicTextField getOwner() {
            return owner != null && owner.get() != null ? owner.get() : null;
        }
        public void setOwner(MagicTextField owner) { this.owner = new WeakReference<>(owner);}

        /**
         * Looks up the owner's events for this type and returns their action names, or a new empty
         * list when there is no owner.
         */
        public List<String> getActionsForEvent(Event.Type type){
            if(getOwner() != null)
                return getOwner().events.getEvent(type).getActionNames();
            return new ArrayList<>();
        }

        /**
         * A null or empty colour turns the border off; any other value must be a string
         * Color.parseColor accepts.
         */
        public void setBorderColor(String value)
        {
            if(!MagicUtils.isStringNullOrEmpty(value))
            {
                borderPaint.setColor(Color.parseColor(value));
                hasBorder = true;
            }
            else
                hasBorder = false;
        }

        /**
         * Positive widths switch the paint to stroke style; zero or negative turns the border off.
         */
        public void setBorderWidth(float value)
        {
            if(value > 0)
            {
                borderPaint.setStyle(Paint.Style.STROKE);
                borderPaint.setStrokeWidth(value);
                hasBorder = true;
            }
            else
                hasBorder = false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if(hasBorder)
            {
                // The stroke is centred on the rectangle edges, so insetting by half its width
                // keeps it inside the view; for example a 5 px stroke gives floor(2.5) = 2.
                float inset = (float) Math.floor(borderPaint.getStrokeWidth() / 2.0f);
                canvas.drawRect(inset, inset, getWidth() - inset, getHeight() - inset, borderPaint);
            }
        }
    }

    /**
     * On focus, a pending keyboard hide in the activity is cancelled and showing the keyboard is
     * posted to the view's queue; on blur, any pending show is removed before hiding.
     */
    private void handleFocus(boolean hasFocus)
    {
        if(hasFocus)
        {
            getActivity().stopHideKeyboard();
            editText.post(showKeyboardRunnable);
        }
        else
        {
            editText.removeCallbacks(showKeyboardRunnable);
            getActivity().hideKeyboard();
        }
    }

    /**
     * Asks the input method service to show the keyboard for this field; it does nothing when the
     * service is unavailable.
     */
    private Runnable showKeyboardRunnable = new Runnable(){
        public void run()
        {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
            {
                imm.showSoftInput(editText, 0);
            }
        }
    };
}
