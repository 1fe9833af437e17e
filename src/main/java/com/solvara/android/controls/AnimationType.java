package com.solvara.android.controls;

/**
 * Constant names only; the shown files never read them, so their effect is unseen here.
 */
public enum AnimationType {
    NONE,
    COLOR,
    SCALE,
    WORM, SLIDE, FILL, THIN_WORM,
}
