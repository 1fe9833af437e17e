package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Stand-in for org.taptwo.android.widget.ViewFlow, the horizontal paging view of the ViewFlow
 * library (in the modified form the framework was written against), which no registry serves.
 * Written from the framework's callers: MagicActivity and elements/MagicView build it for a
 * carousel without carouselContentWidth, with a MagicCarouselAdapter giving one view per page.
 *
 * Every adapter page is kept as a child, child i being page i, laid out side by side one flow
 * width apart; the scroll offset is therefore absolute (page * width). A horizontal drag pages the
 * flow and a Scroller settles it on a page when the finger lifts.
 */
public class ViewFlow extends AdapterView<Adapter> {

    /** Told the view and position of the page the flow has switched to. */
    public interface ViewSwitchListener {
        void onSwitched(View view, int position);
    }

    /** Told STATE_SCROLLING (1) when a drag starts and STATE_REST (0) once the flow has settled. */
    public interface ViewFlowStateChangeListener {
        void onViewFlowStateChanged(ViewFlow viewFlow, int state);
    }

    private static final int STATE_REST = 0;
    private static final int STATE_SCROLLING = 1;

    /** Restacking order among the elements of a MagicView (MagicView.setElementsZOrder). */
    public int zOrder;
    /** While false a drag does not page the flow (a pull-to-refresh is in progress). */
    public boolean shouldScroll = true;

    private Adapter adapter;
    private int currentPage = INVALID_POSITION;
    private int targetPage;
    private int state = STATE_REST;

    private ViewSwitchListener switchListener;
    private ViewFlowStateChangeListener stateListener;
    private FlowIndicator indicator;

    private final Scroller scroller;
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minimumFlingVelocity;
    private final int maximumFlingVelocity;
    private boolean dragging;
    private float downX;
    private float downY;
    private float lastMotionX;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillPages();
        }

        @Override
        public void onInvalidated() {
            fillPages();
        }
    };

    private final Runnable settle = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), 0);
                postOnAnimation(this);
            } else {
                boolean switched = setCurrentPage(targetPage);
                setState(STATE_REST);
                if (switched) {
                    notifySwitched();
                }
            }
        }
    };

    /**
     * @param sideBuffer pages to keep built on each side of the shown one; all pages are kept
     *                   here (callers count on child i being page i), so it is not needed
     */
    public ViewFlow(Context context, int sideBuffer) {
        super(context);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        // The old adapter stays registered and a null adapter throws; ViewFlow unregisters the old
        // one and accepts null.
        adapter.registerDataSetObserver(dataSetObserver);
        fillPages();
    }

    /**
     * Builds a child per adapter page, handing the adapter the page's old view to reuse, and
     * drops children past the page count. The selection is kept on an existing page.
     */
    private void fillPages() {
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View page = adapter.getView(i, old, this);
            if (page != old) {
                if (old != null) {
                    removeViewInLayout(old);
                }
                LayoutParams params = page.getLayoutParams();
                addViewInLayout(page, i, params != null ? params : generateDefaultLayoutParams(), true);
            }
        }
        while (getChildCount() > count) {
            removeViewInLayout(getChildAt(getChildCount() - 1));
        }

        int page = Math.min(currentPage, count - 1);
        if (page < 0 && count > 0) {
            page = 0;
        }
        boolean switched = setCurrentPage(page);
        requestLayout();
        invalidate();
        if (switched) {
            notifySwitched();
        }
    }

    @Override
    public View getSelectedView() {
        return currentPage >= 0 && currentPage < getChildCount() ? getChildAt(currentPage) : null;
    }

    @Override
    public int getSelectedItemPosition() {
        return currentPage;
    }

    /**
     * Shows the page at once, without a scroll. With no pages the selection is INVALID_POSITION
     * (-1); otherwise the position is clamped to the pages there are.
     */
    @Override
    public void setSelection(int position) {
        int count = getChildCount();
        if (count == 0) {
            position = INVALID_POSITION;
        } else {
            position = Math.max(0, Math.min(count - 1, position));
        }
        scroller.forceFinished(true);
        removeCallbacks(settle);
        dragging = false;

        boolean switched = setCurrentPage(position);
        scrollTo(Math.max(position, 0) * getWidth(), 0);
        if (switched) {
            notifySwitched();
        }
        setState(STATE_REST);
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        switchListener = listener;
    }

    public void setOnViewFlowStateChangeListener(ViewFlowStateChangeListener listener) {
        stateListener = listener;
    }

    public void setFlowIndicator(FlowIndicator flowIndicator) {
        indicator = flowIndicator;
        indicator.setViewFlow(this);
    }

    private boolean setCurrentPage(int page) {
        if (page == currentPage) {
            return false;
        }
        currentPage = page;
        return true;
    }

    private void notifySwitched() {
        if (switchListener != null && currentPage >= 0) {
            switchListener.onSwitched(getChildAt(currentPage), currentPage);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (stateListener != null) {
                stateListener.onViewFlowStateChanged(this, newState);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int pageWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(pageWidthSpec, heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // At rest the flow sits on its page; a new width or page count moves it there.
        if (!dragging && scroller.isFinished()) {
            scrollTo(Math.max(currentPage, 0) * width, 0);
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        if (indicator != null) {
            indicator.onScrolled(h, v, oldh, oldv);
        }
    }

    // Touch positions are read raw (screen based): while the flow is scrolling MagicActivity hands
    // it the activity's events directly, not offset to the flow.

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                startDragPastSlop(ev);
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                startDragPastSlop(ev);
                if (dragging && shouldScroll) {
                    int step = (int) (lastMotionX - ev.getRawX());
                    lastMotionX -= step;
                    int maxScroll = (getChildCount() - 1) * getWidth();
                    scrollTo(Math.max(0, Math.min(maxScroll, getScrollX() + step)), 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                trackVelocity(ev);
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    snapToPage(pageAfterFling(velocityTracker.getXVelocity()));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    snapToPage(pageAfterFling(0));
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** A down stops a settle in progress and catches the flow where it is. */
    private void startGesture(MotionEvent ev) {
        downX = ev.getRawX();
        downY = ev.getRawY();
        lastMotionX = downX;
        if (velocityTracker != null) {
            velocityTracker.clear();
        }
        trackVelocity(ev);
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            removeCallbacks(settle);
            dragging = true;
        }
    }

    private void startDragPastSlop(MotionEvent ev) {
        if (dragging || !shouldScroll) {
            return;
        }
        float dx = Math.abs(ev.getRawX() - downX);
        float dy = Math.abs(ev.getRawY() - downY);
        if (dx > touchSlop && dx > dy) {
            dragging = true;
            lastMotionX = ev.getRawX();
            setState(STATE_SCROLLING);
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        MotionEvent raw = MotionEvent.obtain(ev);
        raw.setLocation(ev.getRawX(), ev.getRawY());
        velocityTracker.addMovement(raw);
        raw.recycle();
    }

    /** A fling goes on to the next page in its direction; a slow release goes to the nearest. */
    private int pageAfterFling(float velocityX) {
        int width = getWidth();
        if (width == 0) {
            return currentPage;
        }
        float position = getScrollX() / (float) width;
        if (velocityX > minimumFlingVelocity) {
            return (int) Math.floor(position);
        } else if (velocityX < -minimumFlingVelocity) {
            return (int) Math.ceil(position);
        }
        return Math.round(position);
    }

    private void snapToPage(int page) {
        dragging = false;
        targetPage = Math.max(0, Math.min(getChildCount() - 1, page));
        int dx = targetPage * getWidth() - getScrollX();
        scroller.startScroll(getScrollX(), 0, dx, 0);
        removeCallbacks(settle);
        postOnAnimation(settle);
    }
}
