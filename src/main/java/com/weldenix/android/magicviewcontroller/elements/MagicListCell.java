/*
 * A list row view that reads its padding from JSON and handles touches itself. It shows a pressed
 * background during a held touch and reports a tap to its parent ListView as an item click, unless
 * the finger moved far enough to count as a scroll. Static and tag helpers read the row's JSON
 * data and state actions. rowNumber has to be assigned and the cell has to sit directly in a
 * ListView for a click to be reported.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ListView;

import com.weldenix.android.magicviewcontroller.JSONAdapter;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicListCell extends MagicView {

	private Rect paddingRect = new Rect();
	/**
	 * -1 means no row has been assigned, and then touches never produce a click.
	 */
	public int rowNumber = -1;
	public Drawable normalDrawable = null;
	public Drawable pressedDrawable = null;
	/**
	 * Held weakly, so this cell does not keep the adapter alive.
	 */
	public WeakReference<JSONAdapter> adapterReference = null;
	/**
	 * The Y position where the current touch began. -1 marks that no touch has begun yet or that
	 * the touch has moved far enough to count as a scroll.
	 */
	float downY  = -1;

	
	public MagicListCell(Context context) {
		this(context, null);
	}

	public MagicListCell(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MagicListCell(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Outer padding is applied to the view, while content padding is only stored in
	 * contentPaddingRect. Values are scaled and truncated, e.g. paddingTop 10 at scale 1.5 gives
	 * 15 px.
	 */
	public void setCellPadding(JSONObject elementJson, double screenScale) {
		mScreenScale = screenScale;
		JSONObject paddingJson = elementJson.optJSONObject("padding");
		JSONObject contentPaddingJson = elementJson.optJSONObject("contentPadding");

		if (paddingJson != null) {
			paddingRect.top = (int) (paddingJson.optInt("paddingTop") * screenScale);
			paddingRect.left = (int) (paddingJson.optInt("paddingLeft") * screenScale);
			paddingRect.bottom = (int) (paddingJson.optInt("paddingBottom") * screenScale);
			paddingRect.right = (int) (paddingJson.optInt("paddingRight") * screenScale);

			setPadding(paddingRect.left, paddingRect.top, paddingRect.right, paddingRect.bottom);
		}

		if (contentPaddingJson != null) {
			contentPaddingRect.top = (int) (contentPaddingJson.optInt("contentPaddingTop") * screenScale);
			contentPaddingRect.left = (int) (contentPaddingJson.optInt("contentPaddingLeft") * screenScale);
			contentPaddingRect.bottom = (int) (contentPaddingJson.optInt("contentPaddingBottom") * screenScale);
			contentPaddingRect.right = (int) (contentPaddingJson.optInt("contentPaddingRight") * screenScale);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.i("MagicCell", "UP");
			
			setBackgroundImage(normalDrawable);
			// A click fires only when the touch was not taken as a scroll (downY is then -1), the
			// cell sits directly in a ListView and has been given a row.
			if (downY != -1 && getParent() instanceof ListView && rowNumber != -1) {
				ListView list = (ListView)getParent();
				list.performItemClick(this, rowNumber, rowNumber);
				Log.i("MagicCell", "Clicked: " + rowNumber);
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// The pressed background only appears once the touch has lasted more than 70 ms.
			if (event.getEventTime() - event.getDownTime() > 70 && pressedDrawable != null) {
				setBackgroundImage(pressedDrawable);
			}
			
			if (downY != -1) {
				float y = event.getY();
				Log.i("MagicCell", "MOVE n: " + y + " s: " + downY);
				float dy = Math.abs(y - downY);

				// Moving more than 5 px from the start cancels the tap: the normal background
				// comes back and downY is cleared so that UP does not click.
				if (dy > 5) {
					setBackgroundImage(normalDrawable);
					downY = -1;
				}
			} else {
				setBackgroundImage(normalDrawable);
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			Log.i("MagicCell", "DOWN: " + downY);

		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			setBackgroundImage(normalDrawable);
		}

		// Claiming every event keeps MOVE and UP coming to this cell, which is why the click has
		// to be sent by hand through performItemClick.
		return true;
	}

	/**
	 * Returns null for a null key, for a tag that is not a JSONObject, or when the key is missing
	 * or not an object.
	 */
	public JSONObject getDataFromTag(String dataKey) {
		if (dataKey != null) {
			Object tag = getTag();
			if (tag instanceof JSONObject) {
				JSONObject tagDataJson = ((JSONObject) tag).optJSONObject(dataKey);
				return tagDataJson;
			}
		}
		return null;
	}
	
	/**
	 * Gives an empty string unless the parent is a MagicListView. Otherwise it looks up that
	 * list's "multipleSelectField" in the tag's "CELL_DATA" object.
	 */
	public String getMultiselectFieldValue() {
		String multiSelectFieldValue = "";
		if (getParent() instanceof MagicList.MagicListView) {
			MagicList.MagicListView listView = (MagicList.MagicListView) getParent();
			String multiselectField = listView.getMultiselectField();
			JSONObject dataFromTag = getDataFromTag("CELL_DATA");
			multiSelectFieldValue = JSONUtils.getValueForField(dataFromTag, multiselectField);
		}
		return multiSelectFieldValue;
	}

	/**
	 * Unwraps a nested "state" object the same way MagicLabel.getStateTitle does. Returns null
	 * when the index is out of range or when there is no "stateAction" object.
	 */
	public static JSONObject getActionForState(JSONObject elementJson, int stateIndex) {
		JSONObject action = null;
		JSONArray states = elementJson.optJSONArray("states");
		if (states != null && stateIndex >= 0 && stateIndex < states.length()) {
			JSONObject state = states.optJSONObject(stateIndex);
			if (state.optJSONObject("state") != null) {
				state = state.optJSONObject("state");
			}
			action = state.optJSONObject("stateAction");
		}
		return action;
	}

}
