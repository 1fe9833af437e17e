/*
 * Shows a dialog listing the given control types as icon-and-name rows and reports the user's
 * choice through SelectionListener. Rows are built in onCreate from the array passed to the
 * constructor, each tagged with its ControlType so the shared click handler can read it back.
 * Closing through the close button or cancel reports onCancel, while a pick reports
 * onControlSelected and dismisses.
 */
package com.solvara.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvara.android.R;
import com.solvara.android.helpers.ControlType;

public class SelectCustomControlDialog extends Dialog implements View.OnClickListener {

    SelectionListener listener;
    private ControlType[] controlTypes;
    private Activity ownerActivity;
    private LinearLayout controlsContainer;

    public SelectCustomControlDialog(Activity controller, ControlType[] controlTypes, SelectionListener listener) {
        super(controller);
        this.ownerActivity = controller;
        this.controlTypes = controlTypes;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_custom_control);
        ImageView closeButton = (ImageView) findViewById(R.id.button_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button notifies onCancel itself, because dismiss does not go through
                // cancel.
                listener.onCancel();
                dismiss();
            }
        });

        DisplayMetrics metrics = new DisplayMetrics();
        ownerActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Widens the dialog to at least 90% of the owner's display width; e.g. 1080 px gives 972.
        getWindow().getDecorView().setMinimumWidth((int) (metrics.widthPixels * 0.9));
        controlsContainer = (LinearLayout) findViewById(R.id.custom_controls_container);

        populateControls();

    }

    void populateControls() {
        for (ControlType controlType : controlTypes) {
            // Each row is inflated without attaching and added explicitly; its tag holds the
            // ControlType that onClick passes on.
            LinearLayout container = (LinearLayout) getLayoutInflater().inflate(R.layout.element_available_control, controlsContainer, false);
            ImageView controlIcon = (ImageView) container.findViewById(R.id.control_icon);
            controlIcon.setImageDrawable(ContextCompat.getDrawable(ownerActivity, controlType.icon));
            TextView controlName = (TextView) container.findViewById(R.id.control_name);
            controlName.setText(controlType.name);
            controlsContainer.addView(container);
            container.setOnClickListener(this);
            container.setTag(controlType);
        }
    }

    /**
     * The back key and a touch outside the dialog close it without a selection too.
     */
    @Override
    public void cancel() {
        listener.onCancel();
        super.cancel();
    }

    @Override
    public void onClick(View view) {
        // A pick ends with dismiss, not cancel, so onCancel is not also reported.
        listener.onControlSelected((ControlType) view.getTag());
        dismiss();
    }

    /**
     * Callbacks the owning activity implements to receive a pick or a close without one.
     */
    interface SelectionListener {
        void onControlSelected(ControlType controlType);

        void onCancel();
    }
}
