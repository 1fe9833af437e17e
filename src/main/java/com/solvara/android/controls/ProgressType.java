package com.solvara.android.controls;

/** The kinds of progress view; CircleSegmentBar is the segmented ring. */
public enum ProgressType {
    /**
     * The only constant, so a switch over ProgressType needs no other case.
     */
    SEGMENT_CIRCLE
}
