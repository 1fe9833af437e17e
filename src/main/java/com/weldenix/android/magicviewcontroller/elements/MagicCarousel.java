/*
 * Shows a horizontally scrolling list of data items that snaps to whole pages. The scroll listener
 * adds every dx to scrollOffset. When a drag ends and scrolling goes idle, the nearest page is
 * computed from that offset, the list is smooth scrolled to that page's start, and
 * CAROUSEL_DID_SCROLL is triggered with the page index. show must run before updateData, because
 * updateData fills the adapter that show creates.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

import com.weldenix.android.magicviewcontroller.MagicActivity;
import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.data.MagicDataCollection;
import com.weldenix.android.magicviewcontroller.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagicCarousel extends MagicElement {
    private RecyclerView recyclerView;
    /**
     * Total horizontal distance scrolled since show, in pixels; all page math is derived from it.
     */
    private int scrollOffset = 0;

    private double pageWidth;
    private boolean hasContentWidth = false;

    /**
     * False from the start of a drag, or a call to scrollToPosition, until the next idle state.
     * The snap only runs while it is false, so the snap's own smooth scroll settling does not
     * start another snap.
     */
    private boolean idle = true;

    private Context context;

    public MagicCarousel(Context context, JSONObject elementJson, double screenScale, double flexScale) {
        super(context, elementJson, screenScale, flexScale);
        this.context = context;

        if (!elementJson.isNull("carouselContentWidth")) {
            // carouselContentWidth is scaled by the screen scale, e.g. 320 * 1.5 gives 480 px
            // pages. Without it, a page is the full screen width.
            pageWidth = Math.ceil(elementJson.optDouble("carouselContentWidth") * screenScale);
            hasContentWidth = true;
        } else {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            pageWidth = metrics.widthPixels;
        }
    }

    @Override
    public void show(FrameLayout frameLayout) {

        // Create RecyclerView
        recyclerView = new RecyclerView(mContext);
        mView = recyclerView;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        if (!idle) {
                            int position = computeCurrentPage(recyclerView, pageWidth);
                            // A page of -1 means there is no usable page width, so no snap is
                            // done.
                            if (position > -1) {
                                scrollToPage(recyclerView, position, pageWidth);
                            }
                            idle = true;
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        idle = false;
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dx;
            }
        });

        // The adapter gets the page width as an int and the content-width flag; its items come
        // from setData in updateData.
        MagicRecyclerViewAdapter adapter = new MagicRecyclerViewAdapter((int) pageWidth, hasContentWidth, mElementJson, null, null, null, MagicApplicationSettings.getInstance(mContext).getAvailableHeight(), _screenScale, null, null);
        recyclerView.setAdapter(adapter);

        setupLayoutManager();

        super.show(frameLayout);
    }

    private void setupLayoutManager() {
        //Horizontal
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void updateData(JSONObject data) {
        String dataSource = mElementJson.optString("dataSource");

        // Without a dataSource, or when it does not resolve to a JSONArray, the adapter keeps its
        // current data.
        if (!TextUtils.isEmpty(dataSource)) {
            Object dataForField = getData(data, dataSource);

            if (dataForField instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) dataForField;
                ((MagicRecyclerViewAdapter) recyclerView.getAdapter()).setData(jsonArray);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    private Object getData(JSONObject data, String dataSource) {
        JSONArray jsonArray;
        MagicDataCollection mdc = new MagicDataCollection();
        // Try a data class first, then the field of the given data
        jsonArray = mdc.getDataForClassName(dataSource);
        // getDataForClassName returns null when no data classes prefix is set, the class is
        // missing or it implements neither data interface, and the field lookup then runs.
        if (jsonArray != null) {
            return jsonArray;
        }
        return JSONUtils.getObjectForField(data, dataSource, -1);
    }

    private int computeCurrentPage(RecyclerView recyclerView, double pageWidth) {
        if (pageWidth <= 0) {
            return -1;
        }

        // Rounds to the nearest page: with a 480 px page, an offset of 1300 gives 2.71 and page 3,
        // and an offset of 1100 gives 2.29 and page 2.
        int page = Math.round(((float) scrollOffset / (float) pageWidth));

        // A left overscroll such as offset -300 gives -0.625, which rounds to -1 and is pulled
        // back to 0. A page at or past the item count steps back by one. With a set content width
        // the last index also steps back, so for 5 items page 4 becomes 3.
        if (page == -1) {
            page = 0;
        } else if (page >= recyclerView.getAdapter().getItemCount()) {
            page = page - 1;
        } else if (page == recyclerView.getAdapter().getItemCount() - 1 && hasContentWidth) {
            page = page - 1;
        }

        return page;
    }

    private void scrollToPage(RecyclerView recyclerView, int position, double pageWidth) {
        double scrollTo = position * pageWidth;
        // Distance from the current offset to the page start; the callback fires even when the
        // list is already there.
        double distance = scrollTo - scrollOffset;

        if (distance != 0) {
            recyclerView.smoothScrollBy((int) distance, 0);
        }

        MagicActivity.triggerCallback(context, MagicCallback.CallbackType.CAROUSEL_DID_SCROLL, this.recyclerView, position);
    }

    public void scrollToPosition(int position) {
        // Marks the scroll as not idle, so when it settles the listener runs the same snap check.
        idle = false;
        scrollToPage(recyclerView, position, pageWidth);
    }
}
