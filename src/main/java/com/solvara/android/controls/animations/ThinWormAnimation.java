/*
 * Animates a worm indicator whose edges slide to a target while its thickness dips to half and
 * recovers. with() builds one AnimatorSet holding two edge animators and two thickness animators
 * that play together, and progress() sets each child's play time from a 0..1 fraction.
 */
package com.solvara.android.controls.animations;

import android.animation.ValueAnimator;
import android.support.annotation.NonNull;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ThinWormAnimation extends WormAnimation {

    /**
     * With a duration of 1000 ms the first edge moves for 700 ms, while the second edge uses the
     * full 1000 ms.
     */
    private static final float FIRST_PHASE_RATIO = 0.7f;
    /**
     * Start delay of the thickness recovery, e.g. 650 ms of 1000; progress() subtracts the same
     * amount for that child.
     */
    private static final float SECOND_PHASE_RATIO = 0.65f;
    /**
     * Each thickness change lasts a quarter of the duration, 250 ms of 1000.
     */
    private static final float DURATION_RATIO = 0.25f;

    /**
     * Current thickness in pixels; with() sets it to twice the radius and the width animators
     * overwrite it as they run.
     */
    private int thickness;

    public ThinWormAnimation(@NonNull ValueAnimation.UpdateListener listener) {
        super(listener);
    }

    @Override
    public ThinWormAnimation duration(long duration) {
        super.duration(duration);
        return this;
    }

    @Override
    public WormAnimation with(int fromPos, int toPos, int radius, boolean reverse) {

        if (hasChanged(fromPos, toPos, radius, reverse)) {
            animator = createAnimator();

            fromPosition = fromPos;
            toPosition = toPos;
            this.radius = radius;
            this.reverse = reverse;
            // For radius 10 the worm starts 20 thick, thins to 10 from time zero and grows back to
            // 20 after the delay.
            thickness = radius * 2;
            leftEdge = fromPos - radius;
            rightEdge = fromPos + radius;

            long firstWidthAnimAndScaleStart = (long) (animationDuration * FIRST_PHASE_RATIO);
            long xAnimDuration = animationDuration;
            long backWidthAnimAndScaleStart = (long) (animationDuration * SECOND_PHASE_RATIO);

            Bounds bounds = computeBounds(reverse);
            ValueAnimator width = createValueAnimator(bounds.firstStart, bounds.firstEnd, firstWidthAnimAndScaleStart, false);
            ValueAnimator scaleRect1 = createWidthAnimator(thickness, thickness / 2, 0);

            ValueAnimator xAnim1 = createValueAnimator(bounds.secondStart, bounds.secondEnd, xAnimDuration, true);


            ValueAnimator scaleRect2 = createWidthAnimator(thickness / 2, thickness, backWidthAnimAndScaleStart);

            // Child order matters: progress() treats the child at index 3 as the delayed recovery
            // animator.
            animator.playTogether(width, xAnim1, scaleRect1, scaleRect2);
        }

        return this;
    }

    private ValueAnimator createWidthAnimator(int fromWidth, int toWidth, long delay) {
        ValueAnimator animator = ValueAnimator.ofInt(fromWidth, toWidth);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration((long) (animationDuration * DURATION_RATIO));
        animator.setStartDelay(delay);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                thickness = (int) animator.getAnimatedValue();
                listener.onThinWormAnimationUpdated(leftEdge, rightEdge, thickness);
            }
        });

        return animator;
    }

    @Override
    public ThinWormAnimation progress(float progress) {
        if (animator != null) {
            // Example at 1000 ms and progress 0.8: the first three children get 700, 800 and 250
            // ms after clamping, and the recovery child gets 800 - 650 = 150 ms.
            long playTime = (long) (progress * animationDuration);
            int children = animator.getChildAnimations().size();
            long w = (long) (animationDuration * SECOND_PHASE_RATIO);

            for (int i = 0; i < children; i++) {
                ValueAnimator child = (ValueAnimator) animator.getChildAnimations().get(i);

                // Below 650 ms the recovery has not started, so the loop stops and leaves that
                // child as it was.
                if (i == 3) {
                    if (playTime >= w) {
                        playTime -= w;
                    } else {
                        break;
                    }
                }

                long childPlayTime = playTime;
                if (playTime >= child.getDuration()) {
                    childPlayTime = child.getDuration();
                }

                if (child.getValues() != null && child.getValues().length > 0) {
                    child.setCurrentPlayTime(childPlayTime);
                }
            }
        }
        return this;
    }
}
