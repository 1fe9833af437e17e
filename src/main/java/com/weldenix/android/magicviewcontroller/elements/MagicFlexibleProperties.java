/*
 * Reads from the "flexibleProperties" object of an element's settings whether its top position and
 * its height may flex. The constructor treats missing settings or keys as flexible, while
 * setHeightFlexible with settings treats them as fixed.
 */
package com.weldenix.android.magicviewcontroller.elements;

import org.json.JSONObject;

public class MagicFlexibleProperties {

	private boolean topFlexible = true;
	private boolean heightFlexible = true;

	public MagicFlexibleProperties(JSONObject jSettings) {
		if (jSettings != null) {
			JSONObject jFlexibleProperties = jSettings.optJSONObject("flexibleProperties");
			if (jFlexibleProperties != null) {
				topFlexible = jFlexibleProperties.optInt("flexibleY", 1) == 1;
				heightFlexible = jFlexibleProperties.optInt("flexibleHeight", 1) == 1;
			}
		}
	}

	public boolean isTopFlexible() {
		return topFlexible;
	}

	/**
	 * Unlike the constructor, this defaults to false: missing settings, a missing object or a
	 * missing key all make the height fixed, and only a value of 1 turns it on.
	 */
	public void setHeightFlexible(JSONObject jSettings) {
		heightFlexible = false;
		if (jSettings != null) {
			JSONObject jFlexibleProperties = jSettings.optJSONObject("flexibleProperties");
			if (jFlexibleProperties != null) {
				heightFlexible = jFlexibleProperties.optInt("flexibleHeight", 0) == 1;
			}
		}
	}

	public void setHeightFlexible(boolean heightFlexible) {
		this.heightFlexible = heightFlexible;
	}

	public boolean isHeightFlexible() {
		return heightFlexible;
	}
}
