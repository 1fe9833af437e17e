package com.solvara.android.controls.animations;

// SKELETON placeholder: replaced by the controls helper.
public class ValueAnimation {
    public interface UpdateListener {
        void onWormAnimationUpdated(int leftX, int rightX);

        void onThinWormAnimationUpdated(int leftX, int rightX, int thickness);
    }
}
