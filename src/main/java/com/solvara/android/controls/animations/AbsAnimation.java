package com.solvara.android.controls.animations;

import android.animation.Animator;

// SKELETON placeholder: replaced by the controls helper.
public abstract class AbsAnimation<T extends Animator> {
    public static final int DEFAULT_ANIMATION_TIME = 350;

    protected long animationDuration = DEFAULT_ANIMATION_TIME;
    protected ValueAnimation.UpdateListener listener;
    protected T animator;

    public AbsAnimation(ValueAnimation.UpdateListener listener) {
        this.listener = listener;
        animator = createAnimator();
    }

    public abstract T createAnimator();

    public AbsAnimation duration(long duration) {
        animationDuration = duration;
        return this;
    }

    public abstract AbsAnimation progress(float progress);
}
