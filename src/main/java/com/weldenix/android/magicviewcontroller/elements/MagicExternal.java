/*
 * A screen element that reports each data update to the host activity's callback as an external
 * control update, passing itself and the new screen data, before the usual MagicElement update
 * runs.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;

import com.weldenix.android.magicviewcontroller.MagicActivity;

import org.json.JSONObject;

public class MagicExternal extends MagicElement {
 
	public MagicExternal(Context context, JSONObject jSettings, double screenScale, double flexScale) {
		super(context, jSettings, screenScale, flexScale);
	}
	
	@Override
	public void updateData(JSONObject screenData) {
		MagicActivity.triggerCallback(mContext, MagicCallback.CallbackType.EXTERNAL_CONTROL_UPDATE, this, screenData);
		super.updateData(screenData);		
	}

}
