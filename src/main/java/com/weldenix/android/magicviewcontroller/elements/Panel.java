package com.weldenix.android.magicviewcontroller.elements;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.MagicApplicationSettings;
import com.weldenix.android.magicviewcontroller.cache.ImageUtils;

import java.util.Observer;

import org.json.JSONObject;

/**
 * Pull-out drawer of a screen ("pullables"): a handle that stays on screen and a content view that
 * slides out from the top edge (or from the bottom edge with "position": "bottom"). Both are
 * MagicViews built from the "handle" and "content" objects. Tapping the handle toggles the panel;
 * the screen opens and closes it by name and closes it on Back or on a tap outside.
 */
public class Panel extends LinearLayout {

    /**
     * READY is the only state at rest. ABOUT_TO_ANIMATE is reported before every change, while
     * isOpen() still gives the state the panel is leaving.
     */
    public enum State { ABOUT_TO_ANIMATE, ANIMATING, READY }

    /**
     * onPanelStateChanged fires on every state change. onPanelOpened and onPanelClosed fire once
     * per completed change, after the panel is READY again; forceClose fires none of them.
     */
    public interface OnPanelListener {
        void onPanelClosed(Panel panel);
        void onPanelOpened(Panel panel);
        void onPanelStateChanged(Panel panel, State state);
    }

    /**
     * Slide length in milliseconds, for opening and for closing.
     */
    private static final int ANIMATION_DURATION = 300;

    public String mName;
    private final String resultField;
    private final boolean fromBottom;
    private final MagicView handle;
    private final MagicView content;
    private State state = State.READY;
    private boolean open = false;
    /**
     * Target of the change in progress; open itself only changes in finish().
     */
    private boolean opening = false;
    /**
     * Non-null only while a slide runs, so forceClose can stop it.
     */
    private ObjectAnimator animator = null;
    private OnPanelListener listener;

    public Panel(Context context, JSONObject json, View.OnClickListener clickListener, double scale,
                 AdapterView.OnItemClickListener itemClickListener, Observer observer,
                 TextView.OnEditorActionListener editorActionListener) {
        super(context);
        setOrientation(VERTICAL);
        mName = json.optString("name");
        // Null, not "", when the key is absent.
        resultField = json.optString("resultField", null);
        fromBottom = "bottom".equals(json.optString("position"));

        int maxHeight = MagicApplicationSettings.getInstance(context).getAvailableHeight();
        handle = buildView(context, json.optJSONObject("handle"), clickListener, scale, itemClickListener,
                observer, editorActionListener, maxHeight);
        content = buildView(context, json.optJSONObject("content"), clickListener, scale, itemClickListener,
                observer, editorActionListener, maxHeight);
        // At rest a closed panel shows only its handle.
        content.setVisibility(View.GONE);

        // The handle is the edge nearest the middle of the screen: below the content of a top
        // panel, above the content of a bottom one.
        if (fromBottom) {
            addView(handle);
            addView(content);
        } else {
            addView(content);
            addView(handle);
        }

        handle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOpen(!isOpen(), true);
            }
        });

        // The panel spans the given width (the screen's by default); x, and y (bottom for a bottom
        // panel), in design units, place it along its edge.
        int width = json.has("width") ? (int) (json.optInt("width") * scale) : ViewGroup.LayoutParams.MATCH_PARENT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.LEFT | (fromBottom ? Gravity.BOTTOM : Gravity.TOP));
        params.leftMargin = (int) (json.optInt("x") * scale);
        if (fromBottom) {
            params.bottomMargin = (int) (json.optInt("bottom") * scale);
        } else {
            params.topMargin = (int) (json.optInt("y") * scale);
        }
        setLayoutParams(params);
    }

    /**
     * Built like a screen's magicViews: a missing object gives an empty view.
     */
    private static MagicView buildView(Context context, JSONObject json, View.OnClickListener clickListener,
                                       double scale, AdapterView.OnItemClickListener itemClickListener,
                                       Observer observer, TextView.OnEditorActionListener editorActionListener,
                                       int maxHeight) {
        if (json == null) {
            json = new JSONObject();
        }
        MagicView view = new MagicView(context);
        view.setSizeAndPosition(json, scale, 1);
        view.showElements(json, clickListener, itemClickListener, observer, maxHeight, scale, null, editorActionListener);
        String bgColor = json.optString("backgroundColor");
        if (!bgColor.equalsIgnoreCase("")) {
            view.setBackgroundColor(bgColor);
        } else {
            Drawable bg = ImageUtils.loadImageFromAssets(context, json.optString("background"));
            view.setBackgroundImage(bg);
        }
        return view;
    }

    public void setOnPanelListener(OnPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when the panel is already in that state or still moving. Without animation the
     * change is done when this returns; with it, the content slides after the next layout.
     */
    public boolean setOpen(boolean open, boolean animate) {
        // Also rejects calls while ABOUT_TO_ANIMATE or ANIMATING, so a second tap cannot start a
        // second animator on top of the first.
        if (state != State.READY || this.open == open) {
            return false;
        }
        opening = open;
        setState(State.ABOUT_TO_ANIMATE);
        if (animate) {
            // The content must be visible before the layout pass, or its height would be 0 and the
            // slide would have no distance. A closing panel's content is already visible.
            content.setVisibility(View.VISIBLE);
            requestLayout();
        } else {
            // Without animation the state goes ABOUT_TO_ANIMATE then READY, with no ANIMATING.
            finish();
        }
        return true;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Closes at once, without animation or callbacks; the screen resets its own panel flags.
     */
    public void forceClose() {
        if (animator != null) {
            // cancel() would call onAnimationEnd, which runs finish() and the listener callbacks;
            // removing the listeners first keeps the close silent.
            animator.removeAllListeners();
            animator.cancel();
            animator = null;
        }
        // A cancelled slide leaves the panel part way along its path.
        setTranslationY(0);
        content.setVisibility(View.GONE);
        open = false;
        state = State.READY;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The content's size is known only now, so the slide starts here, before the first draw.
        if (state == State.ABOUT_TO_ANIMATE) {
            startAnimation();
        }
    }

    private void startAnimation() {
        setState(State.ANIMATING);
        // The whole panel moves by the content's height. Example: a top panel with 200 px of
        // content opens from -200 to 0, so the handle starts where it was and the content slides
        // in above it. Closing goes from 0 to -200.
        float hidden = fromBottom ? content.getHeight() : -content.getHeight();
        animator = opening
                ? ObjectAnimator.ofFloat(this, "translationY", hidden, 0)
                : ObjectAnimator.ofFloat(this, "translationY", 0, hidden);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Cleared first so a later forceClose finds nothing to cancel.
                animator = null;
                // finish() hides the content, which shrinks the panel by the same height.
                // Resetting the translation in the same frame keeps the handle where the slide
                // left it.
                setTranslationY(0);
                finish();
            }
        });
        animator.start();
    }

    private void finish() {
        // For a change without animation, this is where opening content becomes visible.
        content.setVisibility(opening ? View.VISIBLE : View.GONE);
        // Set before READY is reported, so a listener sees the new isOpen().
        open = opening;
        setState(State.READY);
        // Reported after READY, so a listener may call setOpen again from here.
        if (listener != null) {
            if (open) {
                listener.onPanelOpened(this);
            } else {
                listener.onPanelClosed(this);
            }
        }
    }

    private void setState(State state) {
        this.state = state;
        if (listener != null) {
            listener.onPanelStateChanged(this, state);
        }
    }

    public View getContent() {
        return content;
    }

    public void updateContent(JSONObject data) {
        content.updateElements(data);
    }

    public void updateHandle(JSONObject data) {
        handle.updateElements(data);
    }

    public String getResultField() {
        return resultField;
    }

    /**
     * Focuses the first text field of the content, if any.
     */
    public void setFocusOnControl() {
        EditText editText = findEditText(content);
        if (editText != null) {
            editText.requestFocus();
        }
    }

    private static EditText findEditText(ViewGroup group) {
        // Depth-first in child order; the first match wins.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText editText = findEditText((ViewGroup) child);
                if (editText != null) {
                    return editText;
                }
            }
        }
        return null;
    }

    public static boolean isTouchOnView(View view, MotionEvent ev) {
        // Both the rect and the raw event coordinates are in screen coordinates, so margins and
        // translation are accounted for.
        return getViewScreenRect(view).contains((int) ev.getRawX(), (int) ev.getRawY());
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static Rect getViewScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }
}
