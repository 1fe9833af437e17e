package com.solvara.android.controls.animations;

import android.animation.Animator;

/**
 * Base of the page indicator's animations. A subclass builds its animator and reports the
 * animated values to the listener; the indicator starts, ends or seeks it.
 */
public abstract class AbsAnimation<T extends Animator> {
    public static final int DEFAULT_ANIMATION_TIME = 350;

    protected long animationDuration = DEFAULT_ANIMATION_TIME;
    protected ValueAnimation.UpdateListener listener;
    protected T animator;

    public AbsAnimation(ValueAnimation.UpdateListener listener) {
        this.listener = listener;
        // Runs before a subclass's own field initializers, so createAnimator can only rely on
        // fields of this class.
        animator = createAnimator();
    }

    public abstract T createAnimator();

    /**
     * Takes effect when the subclass next builds its animator.
     */
    public AbsAnimation duration(long duration) {
        animationDuration = duration;
        return this;
    }

    /**
     * Runs the animator from its start, unless it is running already.
     */
    public void start() {
        // A running animator is left alone rather than restarted.
        if (animator != null && !animator.isRunning()) {
            animator.start();
        }
    }

    /**
     * Jumps a started animator to its end values.
     */
    public void end() {
        // The guard stops an animator that was never started from jumping to its end values and
        // reporting them.
        if (animator != null && animator.isStarted()) {
            animator.end();
        }
    }

    /**
     * Seeks the animation to a fraction of its duration, from 0 to 1.
     */
    public abstract AbsAnimation progress(float progress);
}
