/*
 * Animates a two-edge worm indicator between positions: one edge moves first, then the other, each
 * over half the duration. with() stores its inputs, derives the edge ranges with computeBounds and
 * rebuilds the AnimatorSet only when an input changed. progress() spreads a fraction of the total
 * time across the children in order. Every update listener writes the shared edge fields and
 * reports both edges.
 */
package com.solvara.android.controls.animations;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.view.animation.AccelerateDecelerateInterpolator;

public class WormAnimation extends AbsAnimation<AnimatorSet> {

    /**
     * Inputs of the last rebuild, compared by hasChanged; before any with() they hold 0 and false,
     * so with(0, 0, 0, false) builds nothing.
     */
    int fromPosition;
    int toPosition;
    int radius;
    boolean reverse;
    /**
     * Live edge positions in pixels, reset around fromPosition by with() and moved by the update
     * listeners.
     */
    int leftEdge;
    int rightEdge;

    public WormAnimation(@NonNull ValueAnimation.UpdateListener listener) {
        super(listener);
    }

    @NonNull
    @Override
    public AnimatorSet createAnimator() {
        AnimatorSet animator = new AnimatorSet();
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    public WormAnimation with(int fromPos, int toPos, int radius, boolean reverse) {

        // Calling again with the same four values keeps the existing animator object.
        if (hasChanged(fromPos, toPos, radius, reverse)) {
            animator = createAnimator();

            fromPosition = fromPos;
            toPosition = toPos;
            this.radius = radius;
            this.reverse = reverse;
            leftEdge = fromPos - radius;
            rightEdge = fromPos + radius;
            // computeBounds reads the fields just set, so it must come after them.
            Bounds bounds = computeBounds(reverse);
            long duration = animationDuration / 2;

            // Example forward from 100 to 200 with radius 10: leftEdge runs from 90 to 190, then
            // rightEdge runs from 110 to 210.
            ValueAnimator firstAnimation = createValueAnimator(bounds.firstStart, bounds.firstEnd, duration, false);
            ValueAnimator secondAnimation = createValueAnimator(bounds.secondStart, bounds.secondEnd, duration, true);

            animator.playSequentially(firstAnimation, secondAnimation);
        }

        return this;
    }

    @Override
    public WormAnimation progress(float progress) {
        if (animator != null) {
            // Example at 1000 ms and progress 0.7: the first child gets its full 500 ms and the
            // second the remaining 200; at 0.3 the first gets 300 and the second 0.
            long injectedPlayTime = (long) (progress * animationDuration);
            for (Animator anim : animator.getChildAnimations()) {
                ValueAnimator valueAnim = (ValueAnimator) anim;
                long duration = valueAnim.getDuration();
                long playTime = injectedPlayTime;

                // A negative total is clamped to zero for every child.
                if (injectedPlayTime < 0) playTime = 0;
                if (playTime < duration) duration = playTime;

                if (valueAnim.getValues() != null && valueAnim.getValues().length > 0) {
                    valueAnim.setCurrentPlayTime(duration);
                }

                // Subtracting what this child consumed leaves the budget for the next one.
                injectedPlayTime -= duration;
            }
        }
        return this;
    }

    ValueAnimator createValueAnimator(int fromPos, int toPos, long duration, final boolean isSecondPhase) {
        ValueAnimator animator = ValueAnimator.ofInt(fromPos, toPos);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                // isSecondPhase picks the edge: the first phase moves leftEdge, or rightEdge when
                // reversed, and the second phase moves the other one.
                if (!isSecondPhase) {
                    if (reverse) rightEdge = value;
                    else leftEdge = value;
                } else {
                    if (reverse) leftEdge = value;
                    else rightEdge = value;
                }
                // Both edges are reported, so the edge not being animated keeps its last value.
                listener.onWormAnimationUpdated(leftEdge, rightEdge);
            }
        });

        return animator;
    }

    boolean hasChanged(int fromPos, int toPos, int radius, boolean reverse) {
        if (fromPosition != fromPos) {
            return true;
        }

        if (toPosition != toPos) {
            return true;
        }

        if (this.radius != radius) {
            return true;
        }

        return this.reverse != reverse;
    }

    @NonNull
    Bounds computeBounds(boolean reverse) {
        // Each range is offset by the radius from the two centres, on the side chosen by reverse:
        // forward puts the first range on the minus side and the second on the plus side.
        int segmentLength = radius;

        int firstStart;
        int firstEnd;
        int secondStart;
        int secondEnd;

        if (reverse) {
            firstStart = fromPosition + segmentLength;
            firstEnd = toPosition + segmentLength;
            secondStart = fromPosition - segmentLength;
            secondEnd = toPosition - segmentLength;
        } else {
            firstStart = fromPosition - segmentLength;
            firstEnd = toPosition - segmentLength;
            secondStart = fromPosition + segmentLength;
            secondEnd = toPosition + segmentLength;
        }

        return new Bounds(firstStart, firstEnd, secondStart, secondEnd);
    }

    /**
     * Start and end values of the worm's two edge animations.
     */
    class Bounds {
        final int firstStart;
        final int firstEnd;
        final int secondStart;
        final int secondEnd;

        Bounds(int firstStart, int firstEnd, int secondStart, int secondEnd) {
            this.firstStart = firstStart;
            this.firstEnd = firstEnd;
            this.secondStart = secondStart;
            this.secondEnd = secondEnd;
        }
    }
}
