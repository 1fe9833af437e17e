/*
 * Round start button drawn as three stacked layers: a base image, a circular segmented progress
 * ring, and a press image inset on top. The ring starts full. animateButtonProgress starts its
 * indeterminate animation for a given duration, and resetProgress cancels it and refills the ring.
 * onClickStartEngineButton swaps the top image for its pressed artwork.
 */
package com.solvara.android.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;

public class StartEngineButton extends RelativeLayout {
    private ImageView baseImageView;
    private ImageView pressImageView;
    private CircleSegmentBar progressBar;
    Context context;

    public StartEngineButton(Context context) {
        super(context);
        this.context = context;
        initLayout();
    }

    public static StartEngineButton create(Context context) {
        return new StartEngineButton(context);
    }

    public ImageView setView(String imageName) {
        ImageView view = new ImageView(context);
        // Try-with-resources closes the asset stream; if the asset cannot be opened, the ImageView
        // is returned with no drawable.
        try (InputStream stream = getContext().getAssets().open(imageName)) {
            view.setImageDrawable(Drawable.createFromStream(stream, null));
        }
        catch (IOException e) {
        }
        return view;
    }

    private void initLayout() {
        progressBar = new CircleSegmentBar(context);
        LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        // Margins are in pixels and keep the ring 6 px inside the base's edge.
        layoutParams.setMargins(6, 6, 6, 6);

        progressBar.setProgress(1f);
        progressBar.setWidthProgressBarLine(16f);
        progressBar.setSegmentWidth(1f);
        progressBar.setBackgroundColor(Color.parseColor("#3b3b3b"));
        progressBar.setProgressColor(Color.parseColor("#ececec"));
        progressBar.setLayoutParams(layoutParams);

        baseImageView = setView("start_engine_base@3x.png");

        LayoutParams startImageLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseImageView.setLayoutParams(startImageLayoutParams);

        pressImageView = setView("start_engine@3x.png");
        LayoutParams buttonLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonLayoutParams.addRule(CENTER_IN_PARENT);
        // 30 px margins inset the press image inside the ring.
        buttonLayoutParams.setMargins(30, 30, 30, 30);
        pressImageView.setLayoutParams(buttonLayoutParams);

        // Add order sets the drawing order: base at the bottom, then the ring, then the press
        // image on top.
        this.addView(baseImageView);
        this.addView(progressBar);
        this.addView(pressImageView);
    }

    public void resetProgress(){
        // Stops the animation first, then shows a full ring again.
        progressBar.cancelAnimation();
        progressBar.setProgress(1f);
    }

    public void onClickStartEngineButton() {
        // If the pressed asset fails to load, the current image stays in place.
        try (InputStream stream = getContext().getAssets().open("start_engine_press@3x.png")) {
            Drawable d = Drawable.createFromStream(stream, null);
            pressImageView.setImageDrawable(d);
        }
        catch (IOException e) {
        }
    }

    public void animateButtonProgress(int durationInMillis) {
        progressBar.setProgressIndeterminateAnimation(durationInMillis);
    }

}
