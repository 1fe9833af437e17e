package org.taptwo.android.widget;

// SKELETON placeholder: replaced by the stubs helper.
public interface FlowIndicator {
    void setViewFlow(ViewFlow view);
    void onScrolled(int h, int v, int oldh, int oldv);
}
