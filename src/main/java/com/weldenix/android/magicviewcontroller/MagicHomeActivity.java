/*
 * Activity subclass whose onCreate only defers to MagicActivity, adding nothing of its own.
 */
package com.weldenix.android.magicviewcontroller;

import android.os.Bundle;

public class MagicHomeActivity extends MagicActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
