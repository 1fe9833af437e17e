package org.taptwo.android.widget;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

// SKELETON placeholder: replaced by the stubs helper.
public class ViewFlow extends AdapterView<Adapter> {
    public interface ViewSwitchListener { void onSwitched(View view, int position); }
    public interface ViewFlowStateChangeListener { void onViewFlowStateChanged(ViewFlow viewFlow, int state); }

    public int zOrder;
    public boolean shouldScroll = true;
    private Adapter adapter;
    private int selected;

    public ViewFlow(Context context, int sideBuffer) { super(context); }
    @Override public Adapter getAdapter() { return adapter; }
    @Override public void setAdapter(Adapter adapter) { this.adapter = adapter; }
    @Override public View getSelectedView() { return null; }
    @Override public void setSelection(int position) { selected = position; }
    @Override public int getSelectedItemPosition() { return selected; }
    public void setOnViewSwitchListener(ViewSwitchListener l) { }
    public void setOnViewFlowStateChangeListener(ViewFlowStateChangeListener l) { }
    public void setFlowIndicator(FlowIndicator indicator) { indicator.setViewFlow(this); }
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { }
}
