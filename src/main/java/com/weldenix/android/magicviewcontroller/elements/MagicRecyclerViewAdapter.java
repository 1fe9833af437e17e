/*
 * Feeds a RecyclerView from a JSONArray. Each row is a FrameLayout of fixed itemWidth holding one
 * MagicView built from the shared UI JSON and listeners, and binding fills that view from the item
 * at its position. With showLoadingItem set, one extra trailing row is counted and bound as an
 * invisible placeholder.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicRecyclerViewAdapter extends RecyclerView.Adapter<MagicRecyclerViewAdapter.ViewHolder> {
    private int itemWidth = 0;
    private JSONArray data = new JSONArray();
    private JSONObject uiJson;
    private  View.OnClickListener clickListener = null;
    private AdapterView.OnItemClickListener itemClickListener = null;
    private Observer observer;
    private boolean showLoadingItem = false;
    private int maxHeight;
    private double screenScale = 1.0;
    private AbsListView.OnScrollListener scrollListener = null;
    private TextView.OnEditorActionListener editorActionListener;

    public MagicRecyclerViewAdapter(int itemWidth, boolean showLoadingItem, JSONObject uiJson, View.OnClickListener clickListener, AdapterView.OnItemClickListener itemClickListener, Observer observer, int maxHeight, double screenScale, AbsListView.OnScrollListener scrollListener, TextView.OnEditorActionListener editorActionListener) {
        this.itemWidth = itemWidth;
        this.showLoadingItem = showLoadingItem;
        this.uiJson = uiJson;
        this.screenScale = screenScale;
        this.maxHeight = maxHeight;
        this.clickListener = clickListener;
        this.itemClickListener = itemClickListener;
        this.scrollListener = scrollListener;
        this.editorActionListener = editorActionListener;
        this.observer = observer;
    }

    /**
     * Expects the row FrameLayout made by onCreateViewHolder, whose first child is the MagicView;
     * any other view leaves magicView null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public MagicView magicView;

        public ViewHolder(View v) {
            super(v);
            if(v instanceof ViewGroup) {
                ViewGroup target = (ViewGroup) v;
                magicView = (MagicView) target.getChildAt(0);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        MagicView magicView = new MagicView(context);
        // Layout is built once for each created row; rebinding only changes values through
        // updateElements.
        magicView.showElements(uiJson, clickListener, itemClickListener, observer, maxHeight, screenScale, scrollListener, editorActionListener);

        FrameLayout layout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(params);

        FrameLayout.LayoutParams vwParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layout.addView(magicView, vwParams);

        return new ViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Positions past the data, such as the loading row, get an empty object.
        JSONObject itemJson = (data.length() > position) ? data.optJSONObject(position) : new JSONObject();

        // With 3 items and showLoadingItem set, getItemCount is 4 and position 3 is this hidden
        // row. Visibility is set on every bind because holders are recycled between rows.
        if(showLoadingItem && position == data.length()) {
            holder.magicView.setVisibility(View.INVISIBLE);
        }
        else {
            holder.magicView.setVisibility(View.VISIBLE);
            holder.magicView.updateElements(itemJson);
        }
    }

    @Override
    public int getItemCount() {
        int count = data.length();

        if(showLoadingItem) {
            count++;
        }
        return count;
    }

    /**
     * Replaces the array without notifying the adapter, so the RecyclerView sees the new items
     * only after the caller signals a change.
     */
    public void setData(JSONArray list) {
        this.data = list;
    }
}
