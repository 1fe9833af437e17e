package org.taptwo.android.widget;

/**
 * Stand-in for org.taptwo.android.widget.FlowIndicator from the ViewFlow library, which no
 * registry serves. Written from the framework's callers (MagicActivity implements it).
 *
 * An indicator follows a ViewFlow: setViewFlow is called once from ViewFlow.setFlowIndicator, and
 * onScrolled on every scroll of the flow with the flow's absolute scroll offsets, so the page
 * shown is round(h / width).
 */
public interface FlowIndicator {
    void setViewFlow(ViewFlow view);

    void onScrolled(int h, int v, int oldh, int oldv);
}
