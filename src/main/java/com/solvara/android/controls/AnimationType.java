package com.solvara.android.controls;

/**
 * How PageIndicatorView animates a change of page. FILL, COLOR, WORM and THIN_WORM animate; the
 * others switch at once.
 */
public enum AnimationType {
    NONE,
    COLOR,
    SCALE,
    WORM, SLIDE, FILL, THIN_WORM,
}
