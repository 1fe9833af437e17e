/*
 * Lets the user lay out controls on a screen. It reads JSON arrays of available control types and
 * placed controls from the launching intent, shows each placed control as a FrameLayout inside
 * controlsRoot, and returns the edited list as JSON in the result intent. The controlViews map
 * ties each layout to its CurrentControl, and adds, moves and deletes all go through it, so the
 * numbering badges and the final result are computed from it. A long press arms dragging through
 * onTouch until the finger lifts, and a tap asks to delete. New controls come from
 * SelectCustomControlDialog and are placed along a diagonal cascade held in placementPosition.
 */
package com.solvara.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.solvara.android.R;
import com.solvara.android.helpers.ControlImages;
import com.solvara.android.helpers.ControlType;
import com.solvara.android.helpers.ControlTypes;
import com.solvara.android.helpers.ControlsHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DriveScreenEditorActivity extends AppCompatActivity implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener, SelectCustomControlDialog.SelectionListener {

    public static final int CUSTOM_CONTROL_RESULT = 1;
    /**
     * Id given to each control's indicator TextView so updateIndicator can find it with
     * findViewById inside that control's own layout; each layout holds one indicator, so the id
     * only needs to be unique within that subtree.
     */
    public static final int INDICATOR_ID = 1;
    public static String AVAILABLE_CONTROLS_KEY = "availableControls";
    public static String CURRENT_CONTROLS_KEY = "currentControls";
    Gson gson;
    /**
     * Holds the editor state: keys are the on-screen layouts, values the controls they show;
     * finishSelection serializes the values, so a control removed from this map is dropped from
     * the result.
     */
    HashMap<FrameLayout, CurrentControl> controlViews = new HashMap<>();
    RelativeLayout controlsRoot;
    Animation shakeAnimation;
    /**
     * Offset from the finger's raw position to the dragged layout's origin; null means the next
     * ACTION_MOVE starts a new drag and only records the offset.
     */
    float[] dragOffset;
    /**
     * Translation in pixels for the next added control; it starts at 30dp,30dp and steps 30dp
     * diagonally per addition.
     */
    Float[] placementPosition;
    SelectCustomControlDialog selectDialog;
    /**
     * Snap grid step in pixels, set to 5dp in onCreate.
     */
    int gridStepX;
    int gridStepY;
    boolean gridSnapEnabled = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_control);

        controlsRoot = (RelativeLayout) findViewById(R.id.controls_root);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
        gson = new GsonBuilder().create();
        // Both extras are expected as JSON arrays; Gson returns null for a null string, and the
        // loops over the arrays would then throw.
        ControlType[] availableControls = gson.fromJson(getIntent().getStringExtra(AVAILABLE_CONTROLS_KEY), ControlType[].class);
        selectDialog = new SelectCustomControlDialog(this, availableControls, this);
        CurrentControl[] currentControls = gson.fromJson(getIntent().getStringExtra(CURRENT_CONTROLS_KEY), CurrentControl[].class);
        // Types must be attached before views are created, because createControlView sizes and
        // draws each control from its type.
        assignControlTypes(currentControls);
        addControlViews(currentControls);
        // Runs after all loaded views exist so the badges reflect the whole loaded set.
        updateIndicators();

        gridStepX = ControlsHelper.pxFromDp(5);
        gridStepY = ControlsHelper.pxFromDp(5);
        resetPlacementPosition();
    }

    private void assignControlTypes(CurrentControl[] currentControls) {
        Map<String, ControlType> types = ControlTypes.get();
        for (CurrentControl currentControl : currentControls) {
            // Looks up the shared type by controlId; an id missing from the registry leaves type
            // null, which addIndicator handles by centring the badge.
            currentControl.type = types.get(currentControl.controlId);
        }


    }

    private void resetPlacementPosition() {
        placementPosition = new Float[]{(float) ControlsHelper.pxFromDp(30), (float) ControlsHelper.pxFromDp(30)};
    }

    private void advancePlacementPosition() {
        // Shifts the next spot 30dp right and 30dp down so successive additions cascade instead of
        // landing exactly on top of each other.
        placementPosition[0] += ControlsHelper.pxFromDp(30);
        placementPosition[1] += ControlsHelper.pxFromDp(30);
    }

    /**
     * True when a control of this pixel size at placementPosition would cross the right or bottom
     * screen edge; e.g. on a 1080 px wide screen, x 1000 plus width 120 gives 1120 > 1080, so
     * true.
     */
    private boolean isOutOfScreen(int width, int height) {
        return placementPosition[0] + width > ControlsHelper.getScreenWidth()
                || placementPosition[1] + height > ControlsHelper.getScreenHeight();
    }

    private void addControlViews(CurrentControl[] currentControls) {
        for (CurrentControl currentControl : currentControls) {
            createControlView(currentControl);
        }
    }

    /**
     * Builds a fixed-size frame with the image as child 0 and the indicator after it; onLongClick
     * and onTouch rely on the image being child 0. The frame is registered in controlViews here,
     * so callers only set the position and refresh indicators.
     */
    private FrameLayout createControlView(CurrentControl control) {
        FrameLayout controlLayout = new FrameLayout(this);

        controlLayout.setLayoutParams(new RelativeLayout.LayoutParams(control.getWidth(), control.getHeight()));
        ImageView controlImage = new ImageView(this);
        controlImage.setImageDrawable(ControlImages.get(this,control.type));
        controlImage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        controlImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The image stays non-clickable so taps and long presses reach the frame's listeners.
        controlImage.setClickable(false);
        controlImage.setFocusable(false);
        // Frames are placed by translation rather than layout margins; onTouch edits the same
        // translation and reads it back into the model.
        controlLayout.setTranslationX(control.position.x);
        controlLayout.setTranslationY(control.position.y);
        controlLayout.addView(controlImage);
        // Added after the image so the badge draws on top of it.
        addIndicator(controlLayout, control);

        controlsRoot.addView(controlLayout);
        controlLayout.setOnLongClickListener(this);
        controlLayout.setOnClickListener(this);
        controlViews.put(controlLayout, control);
        return controlLayout;
    }

    @SuppressWarnings("unused")
    private void addLabel(FrameLayout controlLayout, CurrentControl control) {
        TextView label = new TextView(this);
        label.setTextColor(Color.parseColor("#bebebe"));
        label.setTextSize(10);
        label.setText(control.controlId + ": " + control.id);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
        label.setLayoutParams(params);
        controlLayout.addView(label);
    }

    private void addIndicator(FrameLayout controlLayout, CurrentControl control) {
        TextView indicator = new TextView(this);
        indicator.setId(INDICATOR_ID);
        // Starts hidden; updateIndicators sets text and visibility once the set of controls is
        // known.
        indicator.setVisibility(View.INVISIBLE);
        indicator.setTextColor(Color.parseColor("#fefefe"));
        indicator.setBackgroundResource(R.drawable.circle);
        indicator.setTextSize(14);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = control.type != null ? control.type.indicatorGravity : Gravity.CENTER;
        indicator.setLayoutParams(params);
        controlLayout.addView(indicator);
    }

    @Override
    public void onClick(View controlLayout) {

        // A single tap on a control asks whether to delete it.
        confirmDelete((FrameLayout) controlLayout);

    }

    @Override
    public boolean onLongClick(View controlLayout) {
        // Attaching this activity as the touch listener lets the rest of the same gesture move the
        // frame; returning true consumes the long press so no click follows it.
        FrameLayout layout = (FrameLayout) controlLayout;
        layout.setOnTouchListener(this);

        layout.getChildAt(0).startAnimation(shakeAnimation);
        // Keeps the dragged frame drawn above the other controls.
        layout.bringToFront();
        return true;
    }

    @Override
    public boolean onTouch(View controlLayout, MotionEvent event) {
        FrameLayout layout = (FrameLayout) controlLayout;
        final ImageView controlImage = (ImageView) layout.getChildAt(0);
        // Masking strips the pointer index so multi-touch actions still match these cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_UP:
                // Finger lifted: disarm the drag so the next move needs a new long press, stop the
                // shake, and store the final translation, truncated to whole pixels, in the model.
                dragOffset = null;
                layout.setOnTouchListener(null);
                controlImage.clearAnimation();
                controlViews.get(layout).setPosition((int) layout.getTranslationX(), (int) layout.getTranslationY());
                // Restarts the cascade so later additions begin from the corner again.
                resetPlacementPosition();
                break;

            case MotionEvent.ACTION_MOVE:
                // The first move only records the offset: with snapping the frame's centre is
                // pinned to the finger, otherwise the grabbed point stays under the finger.
                if (dragOffset == null) {
                    if (gridSnapEnabled) {
                        dragOffset = new float[]{layout.getWidth() / 2, layout.getHeight() / 2};
                    } else {
                        dragOffset = new float[]{event.getRawX() - controlLayout.getX(), event.getRawY() - controlLayout.getY()};
                    }
                } else {
                    float newX = event.getRawX();
                    float newY = event.getRawY();
                    if (gridSnapEnabled) {
                        // Rounds down to a multiple of the step; e.g. with a 10 px step, raw x 137
                        // becomes 130, and subtracting a half-width of 60 gives translation 70.
                        newX -= newX % gridStepX;
                        newY -= newY % gridStepY;
                    }
                    layout.setTranslationX(newX - dragOffset[0]);
                    layout.setTranslationY(newY - dragOffset[1]);
                }
                break;
        }

        // Consumes every event so the frame receives the whole gesture.
        return true;
    }

    @Override
    public void onControlSelected(ControlType selectedControl) {
        // The new control gets the next free index and is moved to the cascade spot, restarting
        // from the corner first if it would overrun the screen.
        CurrentControl control = new CurrentControl(selectedControl);
        assignIndex(control);
        FrameLayout newViewLayout = createControlView(control);
        if (isOutOfScreen(control.getWidth(), control.getHeight())) {
            resetPlacementPosition();
        }
        // Refreshed after the control joins controlViews, so adding a second control of a type
        // makes both badges visible.
        updateIndicators();
        newViewLayout.setTranslationX(placementPosition[0]);
        newViewLayout.setTranslationY(placementPosition[1]);
        // The model must match the translation, because finishSelection serializes only the model.
        control.setPosition(placementPosition[0].intValue(), placementPosition[1].intValue());
        advancePlacementPosition();
    }

    /**
     * Picks the smallest positive index not used by another control with the same controlId, so
     * deleted numbers are reused; e.g. existing indexes 1 and 3 give 2. It runs before the new
     * control is put into controlViews, and the index is also appended to the display id.
     */
    private void assignIndex(CurrentControl control) {
        Collection<CurrentControl> currentControls = controlViews.values();
        Set<Integer> indexes = new HashSet<>();
        for (CurrentControl currentControl : currentControls) {
            if (currentControl.controlId.equals(control.controlId)) {
                indexes.add(currentControl.index);
            }
        }
        int newIndex = 1;
        while (indexes.contains(newIndex)) {
            newIndex++;
        }
        control.id = control.id + " " + newIndex;
        control.index = newIndex;
    }

    /**
     * Badges show only when a type has two or more controls; a lone control (count 1) keeps its
     * badge hidden.
     */
    private void updateIndicators() {
        Set<String> controlIds = ControlTypes.get().keySet();
        for (String controlId : controlIds) {
            int count = countControls(controlId);
            updateIndicator(controlId, count == 1);
        }
    }

    private int countControls(String controlId) {
        int count = 0;
        for (CurrentControl control : controlViews.values()) {
            if (control.controlId.equals(controlId)) {
                count++;
            }
        }
        return count;

    }

    private void updateIndicator(String controlId, boolean hidden) {
        for (FrameLayout view : controlViews.keySet()) {
            CurrentControl control = controlViews.get(view);
            // Controls with a null index are left unchanged.
            if (control.controlId.equals(controlId) && control.index != null) {
                TextView indicator = (TextView) view.findViewById(INDICATOR_ID);
                if (indicator != null) {
                    indicator.setText(control.index.toString());
                    indicator.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                    frameParams.gravity = control.type.indicatorGravity;
                }
            }
        }
    }

    @Override
    public void onCancel() {
        resetPlacementPosition();
    }


    /**
     * This method shows confirmation dialog when user decides that he wants to delete control on
     * designer from view mode.
     */
    private void confirmDelete(final FrameLayout layout) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.delete_custom_control_prompt));
        // Not cancelable, so the user must answer yes or no.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Removal from the map drops the control from the returned result; indicators are
                // recomputed so a type left with one control hides its badge.
                controlViews.remove(layout);
                controlsRoot.removeView(layout);
                updateIndicators();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Action for 'NO' Button
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Serializes the map's values as a JSON array under the same key onCreate reads and ends with
     * RESULT_OK; the order follows HashMap iteration, not screen order.
     */
    public void finishSelection(View view) {
        Intent data = new Intent();
        data.putExtra(CURRENT_CONTROLS_KEY, gson.toJson(controlViews.values()));
        setResult(RESULT_OK, data);
        finish();
    }

    public void openAddDialog(View view) {
        selectDialog.show();
    }

    public void onGridChange(View view) {
        CheckBox checkBox = (CheckBox) view;
        // Read on every drag move; it decides how the drag offset is chosen and whether positions
        // snap.
        gridSnapEnabled = checkBox.isChecked();
    }

    /**
     * Model of one placed control that Gson reads and writes, including the nested size and
     * position.
     */
    class CurrentControl {
        String id;
        String originalName;
        Position position;
        Integer icon;
        Integer image;
        Size size;
        String description;
        String controlId;
        ControlType type;
        Integer index;

        /**
         * Copies identity and images from the chosen type; size stays null until first requested,
         * and position starts at 0,0 until the caller sets it.
         */
        public CurrentControl(ControlType controlType) {
            this.id = controlType.name;
            this.controlId = controlType.id;
            this.icon = controlType.icon;
            this.image = controlType.image;
            this.type = controlType;

            setInitialPosition();

        }

        /**
         * Size is computed lazily from the type on first use, so type must be set whenever no size
         * was loaded.
         */
        int getWidth() {
            if (size == null) {
                setSize();
            }
            return size.width;
        }

        int getHeight() {
            if (size == null) {
                setSize();
            }
            return size.height;
        }

        private void setSize() {
            // Scales the type's base dimensions by the app-wide screen scale and truncates; e.g.
            // width 100 at scale 1.5 gives 150.
            double screenScale = MagicApplicationSettings.getInstance(null).getScreenScale();
            size = new Size();
            size.width = (int) (type.width * screenScale);
            size.height = (int) (type.height * screenScale);
        }

        private void setInitialPosition() {
            position = new Position();
            position.x = 0;
            position.y = 0;
        }

        /**
         * Writes into the existing Position object, so position must not be null.
         */
        void setPosition(int x, int y) {
            this.position.x = x;
            this.position.y = y;
        }

        class Size {
            Integer width;
            Integer height;
        }

        class Position {
            Integer x;
            Integer y;
        }


    }


}
