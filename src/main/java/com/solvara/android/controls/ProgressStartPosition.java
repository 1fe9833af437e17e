package com.solvara.android.controls;

/** Where a ring's progress starts, in the degrees that Canvas arcs use (0 = 3 o'clock). */
public enum ProgressStartPosition {
    /**
     * 270 is 12 o'clock, since Canvas angles grow clockwise.
     */
    DEFAULT(270);

    private final int degrees;

    ProgressStartPosition(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}
