package com.solvara.android.controls.animations;

/**
 * Holds the page indicator's animations, each made on first use, all reporting to one listener.
 */
public class ValueAnimation {
    private UpdateListener updateListener;
    private WormAnimation wormAnimation;
    private ThinWormAnimation thinWormAnimation;

    public ValueAnimation(UpdateListener listener) {
        this.updateListener = listener;
    }

    public WormAnimation worm() {
        // Made once and reused for every selection, so the duration is set on the same instance
        // each time.
        if (wormAnimation == null) {
            wormAnimation = new WormAnimation(updateListener);
        }
        return wormAnimation;
    }

    public ThinWormAnimation thinWorm() {
        if (thinWormAnimation == null) {
            thinWormAnimation = new ThinWormAnimation(updateListener);
        }
        return thinWormAnimation;
    }

    /**
     * Ends whichever animation is running, leaving its end values reported.
     */
    public void end() {
        // A kind that was never used has nothing to end.
        if (wormAnimation != null) {
            wormAnimation.end();
        }
        if (thinWormAnimation != null) {
            thinWormAnimation.end();
        }
    }

    /**
     * Receives the animated values; positions are x coordinates in the indicator's pixels.
     */
    public interface UpdateListener {
        void onWormAnimationUpdated(int leftX, int rightX);

        void onThinWormAnimationUpdated(int leftX, int rightX, int thickness);
    }
}
