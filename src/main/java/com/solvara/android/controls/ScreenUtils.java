package com.solvara.android.controls;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;

/** Sizes in the UI definition's design units, scaled to this screen. */
class ScreenUtils {
    static int scaleSize(int size) {
        // Truncates: 45 units at a scale of 1.5 give 67 pixels.
        return (int) (size * MagicApplicationSettings.getInstance(null).getScreenScale());
    }
}
