/*
 * Supplies the pages of a carousel as views, in one of two modes fixed by the element JSON. A
 * "carouselPages" array gives one UI definition per page, and all pages share one data object.
 * Without that array, the carousel element itself is repeated once for each entry of an array
 * found at its "dataSource" path. updateData stores the data and calls notifyDataSetChanged;
 * getCount and getView then read that stored state, building a MagicView per page and refreshing
 * it with the page's data and the activity's screen data.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import java.util.Locale;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagicCarouselAdapter extends  BaseAdapter {
	
	/**
	 * These placeholders in "carouselPageCounterFormat" are replaced by the 1-based page number
	 * and by the page count.
	 */
	private static final String pageNoToken = "#_PAGE_NO_#";
	private static final String noPagesToken = "#_NO_PAGES_#";
	
	public static final String CAROUSEL_COUNTER = "ARB_CAROUSEL_COUNTER";
	
	private Context context;
	private double scale = 1;
	
	private View.OnClickListener clickListener;
	private AdapterView.OnItemClickListener itemClickListener;
	private AbsListView.OnScrollListener scrollListener;
	private TextView.OnEditorActionListener editorActionListener;
	private Observer dataObserver;
	
	/**
	 * dataArray is used only in data-source mode and data only in pages mode; each updateData call
	 * fills at most one of them.
	 */
	private JSONArray dataArray     = null;
	private JSONArray carouselPages = null;
	private JSONObject data         = null;
	
	private JSONObject carouselUi = null;
	
	private int maxHeight;
	

	
	/**
	 * The mode is chosen here once: a missing or non-array "carouselPages" leaves carouselPages
	 * null and selects data-source mode for the adapter's lifetime.
	 */
	public MagicCarouselAdapter(Context context, JSONObject elementData, View.OnClickListener clickListener,
			AdapterView.OnItemClickListener itemClickListener, Observer dataObserver, int maxHeight, double scale, AbsListView.OnScrollListener scrollListener, TextView.OnEditorActionListener editorActionListener) {
		
		this.context           = context;
		this.carouselUi        = elementData;
		this.scale = scale;
		this.maxHeight    = maxHeight;
		this.clickListener     = clickListener;
		this.itemClickListener = itemClickListener;
		this.scrollListener = scrollListener;
		this.editorActionListener = editorActionListener;
		this.dataObserver = dataObserver;
		
		this.carouselPages = elementData.optJSONArray("carouselPages");
	}

	/**
	 * Pages mode counts the defined pages even before any data arrives; data-source mode reports 0
	 * until updateData has found an array.
	 */
	@Override
	public int getCount() {
		if (carouselPages != null) {
			return carouselPages.length();
		} else {
			if(dataArray == null) {
				return 0;
			}
			return dataArray.length();
		}
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	/**
	 * Get the UI definition of a carousel page 
	 * @param position The position of the page
	 * @return the UI definition
	 */
	public JSONObject getCarouselPageUI(int position) {
		JSONObject pageUi = new JSONObject();
		// A position past the end yields an empty definition instead of an exception.
		if (carouselPages != null && carouselPages.length() > position) {
			pageUi = carouselPages.optJSONObject(position);
		}
		return pageUi;
	}
	
	/**
	 * Get the UI definition of the carousel
	 * @return the UI definition
	 */
	public JSONObject getCarouselUI() {
		return carouselUi;
	}
	
	
	/**
	 * Update data JSONObject 
	 * @param data
	 */
	public void updateData(JSONObject data){
		
		if (carouselPages != null) {
			this.data = data;
			this.notifyDataSetChanged();
		} else {
			// An empty "dataSource" leaves the array untouched and skips notifyDataSetChanged, so
			// the carousel stays empty.
			String datasource = carouselUi.optString("dataSource");
			if (! datasource.matches("")) {
				
				Object object = JSONUtils.getObjectForField(data, datasource, -1);
				// If the path resolves to something other than a JSONArray, the previously loaded
				// array is kept, but listeners are still notified.
				if (object != null) {
					if (object instanceof JSONArray) {
						dataArray = (JSONArray)object;
					}
				}
				this.notifyDataSetChanged();
			}
		}
	}
	
	public JSONObject getData(int position) {
		// In pages mode every position gets the same data object.
		if (data != null) {
			// pages
			return data;
		} else if (dataArray == null){
			return new JSONObject();
		} else {
			return dataArray.optJSONObject(position);
		}
	}
	
	// Returns an initialized MagicView
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v;
		
		String pageName = "";
		if (carouselPages != null) {
			JSONObject page = carouselPages.optJSONObject(position);
			pageName = page.optString("name");
		}
		
		// The view's tag holds the page name it was built for. A recycled view is reused only when
		// that name equals the name for this position, since each page may have its own layout. In
		// data-source mode both names are empty, so any view with an empty or null tag is reused.
		String oldPageName = "";
		if (convertView != null && convertView.getTag() != null) {
			oldPageName = (String)convertView.getTag();
		}
		if (!pageName.contentEquals(oldPageName)) {
			convertView = null;
		}
		
		// Only a newly built view gets its elements laid out; a reused one keeps its layout and is
		// only refreshed below.
		if (convertView == null) {
					
			v = new MagicView(context);
			
			if (carouselPages != null) {
				
				JSONObject page = carouselPages.optJSONObject(position);
				
				// pages
				((MagicView)v).showElements(page, clickListener, itemClickListener, dataObserver, maxHeight, scale, scrollListener, editorActionListener);

			} else {
				
				// one page
				((MagicView)v).showElements(carouselUi, clickListener, itemClickListener, dataObserver, maxHeight, scale, scrollListener, editorActionListener);
		
			}

		} else {
			v = convertView;
		}

		// update the view
		
		if (carouselPages != null) {
			((MagicView)v).updateElements(data, false, getScreenData());
		} else {
			if(dataArray != null) {
				JSONObject currentData = dataArray.optJSONObject(position);
				// Writes {"index": position} under the view's element name into the row object
				// itself before the refresh, so the row's data carries its own position; for
				// example, row 2 gets {"index": 2}.
				putIndex(currentData, (MagicView)v, position);
				((MagicView)v).updateElements(currentData, false, getScreenData());
			} 
		}

		// The view is tagged on every call, so the next recycle check sees the page it now shows.
		v.setTag(pageName);
				
		return v;
	}

	//
	// This is for getting the screen data JSONObject of the MagicActivity
	//
	
	private JSONObject getScreenData() {
		// Stays null when the context is not a MagicActivity.
		JSONObject screenData = null;
		if (context instanceof MagicActivity) {
			MagicActivity activity = (MagicActivity)context;
			screenData = activity.getScreenData();
		}
		return screenData;
	}		
		
	private void putIndex(JSONObject jsonObject, MagicView magicView, int position) {
		
		if(jsonObject != null) {
			
			String name = magicView.getElementName();

			JSONObject json = new JSONObject();
			try {
				json.put("index", position);
				// A failing put is ignored, leaving the row without an index.
				jsonObject.put(name, json);
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * For the format "#_PAGE_NO_# of #_NO_PAGES_#", position 2 and 5 pages, this returns "3 of 5".
	 * It returns null if the element has no such format. Locale.ENGLISH keeps the digits ASCII
	 * whatever the device locale is.
	 */
	public String getFormattedCounter(int position) {
		
		String currentPageStr = String.format(Locale.ENGLISH, "%d", (position + 1));
		String numberOfPagesStr = String.format(Locale.ENGLISH, "%d", this.getCount());
		
		String formattedCarouselPageCounter = carouselUi.optString("carouselPageCounterFormat", null);
		
		if (formattedCarouselPageCounter != null) {
			formattedCarouselPageCounter = formattedCarouselPageCounter.replace(pageNoToken,currentPageStr);
			formattedCarouselPageCounter = formattedCarouselPageCounter.replace(noPagesToken,numberOfPagesStr);
		}
		
		return formattedCarouselPageCounter;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
}
