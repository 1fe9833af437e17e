/*
 * A panel that builds its child elements from a JSON description and fills them with data source
 * values.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;

import org.json.JSONObject;

public class MagicInfoPanel extends MagicView{
	
	public static final String INFO_ERROR = "InfoError";
	public static final String INFO_ACHIEVEMENT = "InfoAchievement";

	public MagicInfoPanel(Context context) {
		super(context);	
	}
	
	/**
	 * Does nothing for null jData. Otherwise it sets the background color, builds the elements
	 * from jData within maxHeight at the given scale, and then updates them with
	 * jDataSourceValues, so the elements exist before data is applied.
	 */
	public void setInfoView(JSONObject jData, JSONObject jDataSourceValues, int maxHeight, double screenScale) {
		if (jData == null)
			return;
		String backGroundColor = jData.optString("backgroundColor");
		this.setBackgroundColor(backGroundColor);
		super.showElements(jData, null, null, null, maxHeight, screenScale, null, null);
		super.updateElements(jDataSourceValues);		
	}
}
