/*
 * Shows a ListView whose sections come from the element's "listGroups". Each group becomes one
 * JSONAdapter section of a MagicListAdapter. show() creates the view and, when setData was called
 * beforehand, builds a first adapter based on the link type of that data. updateData adds sections
 * filled from incoming JSON and, when an adapter already existed, refreshes it and keeps the
 * scroll position. The listeners passed to the constructor are handed to the list and to every
 * section adapter, and the Context has to implement Observer as well.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.weldenix.android.magicviewcontroller.JSONAdapter;
import com.weldenix.android.magicviewcontroller.MagicListAdapter;
import com.weldenix.android.magicviewcontroller.cache.Utils;
import com.weldenix.android.magicviewcontroller.data.MagicDataCollection;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicList extends MagicElement {

	public static final String ITEM_CAPTION = "caption";
	public static final String ITEM_TITLE = "title";

	private Object data = null;
	private ListView listView = null;
	private int listPosition = 0;
	private double scale = 1.0;
	private boolean multipleSelect = false;
	private AdapterView.OnItemClickListener itemClickListener;
	private View.OnClickListener clickListener;

	/**
	 * An inner class, so it reads mElementJson and the enclosing element's activity. Only the
	 * Context-only constructor fills listViewSettings; the other constructors leave it null, so
	 * getMultiselectField returns an empty string for them.
	 */
	public class MagicListView extends ListView {

		public JSONObject listViewSettings = null;
		public boolean isSyncing = false;

		public MagicListView(Context context) {
			super(context);
			listViewSettings = mElementJson;
		}

		public MagicListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public MagicListView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Releasing a touch moves focus to the list and hides the keyboard, and a press sets
			// the pressed state. Every event still reaches the normal ListView handling.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				this.requestFocus();
				MagicList.this.getActivity().hideKeyboard();
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

			} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setPressed(true);
			}
			return super.onTouchEvent(event);
		}

		public String getMultiselectField() {
			String multiselectField = "";
			if (listViewSettings != null) {
				multiselectField = listViewSettings.optString("multipleSelectField");
			}
			return multiselectField;
		}
	}

	public MagicList(Context c, JSONObject elementJson, int maxHeight, double screenScale, double flexScale,
			AdapterView.OnItemClickListener itemClickListener, View.OnClickListener clickListener) {
		super(c, elementJson, screenScale, flexScale);
		this.itemClickListener = itemClickListener;
		this.clickListener = clickListener;
		// screenScale is kept so it can be passed to the adapters made in show() and updateData.
		this.scale = screenScale;
		multipleSelect = (elementJson.optInt("multipleSelect") == 1);
		setMaxHeight(maxHeight);
	}

	/**
	 * Has no effect before show(), because listView is created there.
	 */
	public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
		if (listView != null) {
			listView.setOnScrollListener(onScrollListener);
		}
	}

	/**
	 * Only used by show(), so it has to be set before the view is shown.
	 */
	public void setData(Object data) {
		this.data = data;
	}

	public void setListPosition(int position) {
		listPosition = position;
	}

	@Override
	public void show(FrameLayout view) {

		listView = new MagicListView(mContext);

		String bgColor = mElementJson.optString("backgroundColor");

		// An empty "backgroundColor" removes any background drawable; otherwise the colour has to
		// be readable by Color.parseColor.
		if ("".equals(bgColor)) {
			listView.setBackgroundDrawable(null);
		} else {
			listView.setBackgroundColor(Color.parseColor(bgColor));
		}

		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setSelector(android.R.color.transparent);
		// A cache colour hint of 0 makes the hint transparent, so the list's background shows
		// while it scrolls.
		listView.setCacheColorHint(0);

		listView.setOnItemClickListener(itemClickListener);

		mView = listView;
		if (data != null) {

			MagicListAdapter adapter = new MagicListAdapter(mContext, mElementJson.optJSONArray("listGroups"), scale);
			String linkType = Utils.getLinkType(data);
			String dataUrl = Utils.getLinkData(data, linkType);

			// "loc" loads a JSON file and takes its group names, titles and items from that file,
			// while the adapter was built from the element's own "listGroups". "url" and "api" add
			// the element's groups with no items.
			if (linkType.matches("loc")) {

				JSONObject magicListJSON = jsonUtils.getJsonFromFile(dataUrl);
				JSONArray listGroups = magicListJSON.optJSONArray("listGroups");

				if (listGroups != null) {
					for (int i = 0; i < listGroups.length(); i++) {
						String name = listGroups.optJSONObject(i).optString("name");
						String title = listGroups.optJSONObject(i).optString("title");
						JSONArray items = listGroups.optJSONObject(i).optJSONArray("items");
						adapter.addSection(name, title,
								new JSONAdapter(mContext, items, listGroups.optJSONObject(i), scale, clickListener, multipleSelect, (Observer)mContext, false));
					}
				}
			} else if (linkType.matches("url")) {
				JSONArray listGroups = mElementJson.optJSONArray("listGroups");

				if (listGroups != null) {
					for (int i = 0; i < listGroups.length(); i++) {
						adapter.addSection(
								listGroups.optJSONObject(i).optString("name"),
								listGroups.optJSONObject(i).optString("title"),
								new JSONAdapter(mContext, null, listGroups.optJSONObject(i), scale,
										clickListener, multipleSelect, (Observer)mContext, false));
					}
				}

			} else if (linkType.matches("api")) {

				JSONArray listGroups = mElementJson.optJSONArray("listGroups");

				if (listGroups != null) {
					for (int i = 0; i < listGroups.length(); i++) {
						adapter.addSection(
								listGroups.optJSONObject(i).optString("name"),
								listGroups.optJSONObject(i).optString("title"),
								new JSONAdapter(mContext, null, listGroups.optJSONObject(i), scale,
										clickListener, multipleSelect, (Observer)mContext, false));
					}
				}
			}

			listView.setAdapter(adapter);
		}

		super.show(view, listView);

	}

	@Override
	public void updateData(JSONObject json) {
		boolean refresh = false;
		int firstVisiblePosition = 0;
		int top = 0;
		JSONArray listGroups = mElementJson.optJSONArray("listGroups");
		String dataSource;
		Object dataSourceJson;

		// Without "listGroups" nothing happens. json must not be null, because its "dataSource"
		// entry is read directly.
		if (listGroups != null) {

			dataSource = mElementJson.optString("dataSource");
			// The top-level source may be an array or an object. Only an object lets each group
			// take its data by key from it.
			if (json.optJSONArray(dataSource) != null) {
				dataSourceJson = json.optJSONArray(dataSource);
			} else {
				dataSourceJson = json.optJSONObject(dataSource);
			}
			boolean isSingleDataSource;
			if (dataSourceJson instanceof JSONObject) {
				isSingleDataSource = true;
			} else {
				isSingleDataSource = false;
			}

			if (listView != null) {
				MagicListAdapter adapter = null;
				// When the adapter already exists, the first visible row and its pixel offset are
				// recorded so the scroll can be put back after the refresh. Otherwise a new
				// adapter is installed and no position is restored.
				if (listView.getAdapter() instanceof MagicListAdapter) {
					adapter = (MagicListAdapter) listView.getAdapter();
					firstVisiblePosition = listView.getFirstVisiblePosition();
					top = 0;
					View v = listView.getChildAt(0);
					if (v != null) {
						top = v.getTop();
					}
					refresh = true;
				} else {
					adapter = new MagicListAdapter(mContext, listGroups, scale);
					listView.setAdapter(adapter);
				}

				for (int i = 0; i < listGroups.length(); i++) {
					int maxItems;
					String name = listGroups.optJSONObject(i).optString("name");
					String title = listGroups.optJSONObject(i).optString("title");
					String dataSourceUrl = listGroups.optJSONObject(i).optString("dataSource");
					maxItems = listGroups.optJSONObject(i).optInt("maxItems", -1);

					Object dataSourceObject = null;
					if (!"".equals(dataSourceUrl)) {
						// With a single object source the group's key is read from it. Otherwise
						// MagicDataCollection is tried with the group's value as a class name,
						// then a field lookup in the whole json.
						if (isSingleDataSource) {
							dataSourceObject = ((JSONObject) dataSourceJson).opt(dataSourceUrl);
						} else {
							dataSourceObject = new MagicDataCollection().getDataForClassName(dataSourceUrl, json);
							if (dataSourceObject == null) {
								dataSourceObject = JSONUtils.getObjectForField(json, dataSourceUrl, -1);
							}
						}
					}

					dataSourceObject = limitItems(dataSourceObject, maxItems);

					adapter.addSection(
							name,
							title,
							new JSONAdapter(mContext, dataSourceObject, listGroups.optJSONObject(i), scale,
									clickListener, multipleSelect, (Observer)mContext, true));
				}
				// setSelection(listPosition) runs first. When the list had been scrolled,
				// setSelectionFromTop then overrides it, e.g. row 5 at -12 px is put back at row 5
				// with -12 px offset; at row 0 with offset 0 listPosition stays in effect.
				if (refresh) {
					adapter.updateData();
					listView.setSelection(listPosition);
					if (firstVisiblePosition > 0 || top != 0) {
						listView.setSelectionFromTop(firstVisiblePosition, top);
					}

				}
			}
		}
	}

	/**
	 * Only JSONArrays are trimmed, and only when maxItems is not negative. For example, 10 items
	 * with maxItems 3 keep the first 3, and maxItems 0 gives an empty array. Other objects, and
	 * the default of -1, pass through unchanged.
	 */
	private Object limitItems(Object dataSourceObject, int maxItems) {
		if (dataSourceObject instanceof JSONArray) {
			JSONArray source = (JSONArray) dataSourceObject;
			if (maxItems > -1 && source.length() > maxItems) {
				JSONArray target = new JSONArray();
				
				for (int i = 0; i < maxItems; i++) {
					target.put(source.opt(i));
				}
				
				dataSourceObject = target;
			}
		}
		return dataSourceObject;
	}

	/**
	 * Puts the two strings under the "title" and "caption" keys.
	 */
	public Map<String, ?> createItem(String title, String caption) {
		Map<String, String> item = new HashMap<String, String>();
		item.put(ITEM_TITLE, title);
		item.put(ITEM_CAPTION, caption);
		return item;
	}
}
