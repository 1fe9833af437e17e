/*
 * Flattens several section adapters into one list, with a header row before each section.
 * addSection records a section's key in headers, its title in headerTitles and its adapter in
 * sections, so the i-th entry of each describes the same section. Every position lookup walks the
 * sections in order, subtracting each one's size (its item count plus one for the header) until
 * the position falls inside a section. Header rows get view type 0 and are disabled, and their
 * padding comes from the same index in sectionConfigs, multiplied by scale.
 */
package com.weldenix.android.magicviewcontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicListAdapter extends BaseAdapter {

	/**
	 * Insertion-ordered, so iteration order is section order; every position method depends on
	 * that.
	 */
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	/**
	 * Holds the section keys in the same order; its getView produces the header view, and getView
	 * then overwrites that text with the matching title.
	 */
	public final ArrayAdapter<String> headers;
	public final static int TYPE_SECTION_HEADER = 0;
	public final List<String> headerTitles;
	private Context context;
	/**
	 * Optional per-section settings indexed like the sections; when null, header padding is left
	 * alone.
	 */
	private JSONArray sectionConfigs = null;
	private double scale = 1;

	public MagicListAdapter(Context context, JSONArray sectionConfigs, double scale) {
	    headers = new ArrayAdapter<String>(context, R.layout.list_header);
	    headerTitles = new ArrayList<String>();
	    this.sectionConfigs = sectionConfigs;
	    this.scale = scale;
	    this.context = context;
	}

	/**
	 * Keep keys unique: a repeated key replaces that section's adapter in place while another key
	 * and title are still appended, so headerTitles and sectionConfigs indices stop matching the
	 * map.
	 */
	public void addSection(String key, String title, Adapter adapter) {
	    headers.add(key);
	    headerTitles.add(title);
	    sections.put(key, adapter);
	}
	
	public void updateData()
	{
	    this.notifyDataSetChanged();
	}

	/**
	 * With sections A of 2 items and B of 3, position 0 gives A's key, 1 and 2 give A's items, 3
	 * gives B's key and 4 gives B's first item; positions past the end give null.
	 */
	public Object getItem(int position) {
	    for (Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        int size = adapter.getCount() + 1;

	        // check if position inside this section
	        if (position == 0) return section;
	        if (position < size) return adapter.getItem(position - 1);

	        // otherwise jump into next section
	        position -= size;
	    }
	    return null;
	}

	/**
	 * Unlike getItem, a header position also returns its own section's adapter, since only
	 * position < size is tested.
	 */
	public Adapter getAdapter(int position) {
	    for(Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        int size = adapter.getCount() + 1;

	        // check if position inside this section
	        if (position < size) return adapter;

	        // otherwise jump into next section
	        position -= size;
	    }
	    return null;
	}

	@Override
	public long getItemId(int position) {
	    // The flat position doubles as the id, so ids shift whenever a section is added before an
	    // item.
	    return position;
	}
	
	@Override
	public int getCount() {
	    // total together all sections, plus one for each section header
	    int total = 0;
	    for(Adapter adapter : this.sections.values())
	        total += adapter.getCount() + 1;
	    return total;
	}

	@Override
	public int getViewTypeCount() {
	    // assume that headers count as one, then total all sections
	    int total = 1;
	    for(Adapter adapter : this.sections.values())
	        total += adapter.getViewTypeCount();
	    return total;
	}

	@Override
	public int getItemViewType(int position) {
	    // Section types are offset so they never collide with the header's 0 or with each other:
	    // if A has 2 view types and B has 1, A's rows are 1 or 2 and B's rows are 3. Out-of-range
	    // positions give -1.
	    int type = 1;
	    for(Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        int size = adapter.getCount() + 1;

	        // check if position inside this section
	        if (position == 0) return TYPE_SECTION_HEADER;
	        if (position < size) return type + adapter.getItemViewType(position - 1);

	        // otherwise jump into next section
	        position -= size;
	        type += adapter.getViewTypeCount();
	    }
	    return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
	  // Header rows report disabled, so not every item is enabled.
	  return false;
	}

	@Override
	public boolean isEnabled(int position) {
	  return (getItemViewType(position) != TYPE_SECTION_HEADER);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    int sectionnum = 0;
	    for(Object section : this.sections.keySet()) {
	        Adapter adapter = sections.get(section);
	        int size = adapter.getCount() + 1;

	        // check if position inside this section
	        if (position == 0) {
	            // The header view is prepared first so that both reused and freshly inflated views
	            // get section padding.
	            View headerView = headers.getView(sectionnum, prepareHeaderView(convertView, sectionnum), parent);
	            String headerText = headerTitles.get(sectionnum);
	            if (headerView instanceof TextView) {
		            TextView tv = ((TextView)headerView);
	            	tv.setText(headerText);
	            	// An empty title collapses the header to zero height while it still occupies
	            	// its position.
	            	if (headerText.length() != 0)
	            		tv.setHeight(80);
	            	else
	            		tv.setHeight(0);
	            }
	            return headerView;
	        }
	        // Header and section types are all distinct, so ListView recycling offers a section
	        // only views of its own types and convertView can be passed through unchanged.
	        if (position < size) return adapter.getView(position - 1, convertView, parent);

	        // otherwise jump into next section
	        position -= size;
	        sectionnum++;
	    }
	    return null;
	}

	private View prepareHeaderView(View convertView, int sectionIndex) {
		boolean isHeaderView;
		// A view is reused only if it is the header TextView; anything else is replaced by a fresh
		// inflation.
		if (convertView != null && convertView.getId() == R.id.list_header_title) {
			isHeaderView = true;
		}
		else {
			isHeaderView = false;
		}
		if (!isHeaderView) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.list_header, null);
		}
		if (convertView instanceof TextView)
			applyHeaderPadding((TextView)convertView, sectionIndex);
		return convertView;
	}

	private void applyHeaderPadding(TextView convertView, int sectionIndex) {
		if (sectionConfigs == null)
			return;
		// Missing settings at any level leave the padding untouched. Each side is multiplied by
		// scale and truncated, so left 10 gives 15 at scale 1.5 and 13 at 1.33, and absent sides
		// become 0.
		JSONObject section = sectionConfigs.optJSONObject(sectionIndex);
		if (section == null)
			return;
		JSONObject padding = section.optJSONObject(MagicConstants.PADDING);
		if (padding == null)
			return;
		convertView.setPadding(
				(int)(padding.optInt(MagicConstants.PADDING_LEFT) * scale), 
				(int)(padding.optInt(MagicConstants.PADDING_TOP) * scale), 
				(int)(padding.optInt(MagicConstants.PADDING_RIGHT) * scale), 
				(int)(padding.optInt(MagicConstants.PADDING_BOTTOM) * scale)
				);
	}
}
