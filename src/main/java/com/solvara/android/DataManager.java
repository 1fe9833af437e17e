/*
 * Keeps one process-wide instance that caches the Programs read by loadPrograms; getPrograms
 * returns null until loadPrograms has run at least once.
 */
package com.solvara.android;

import android.content.Context;

import com.solvara.android.models.Programs;

public class DataManager {

	private static final DataManager instance = new DataManager();

	private Programs programs;

	/**
	 * Package-private, so only this package can reload; each call replaces the cached Programs
	 * with a fresh load.
	 */
	Programs loadPrograms(Context context) {
		programs = Programs.load(context);
		return programs;
	}

	public Programs getPrograms() {
		return programs;
	}

	public static DataManager getInstance() {
		return instance;
	}

	private DataManager() {
	}
}
