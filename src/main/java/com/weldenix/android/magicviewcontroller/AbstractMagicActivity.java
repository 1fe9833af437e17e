/*
 * Serves as an abstract base activity that declares many UI callback interfaces, from clicks,
 * scrolling and list taps to editor actions, panels, observers and the view-flow widget. A single
 * subclass then acts as the one handler for all of them. Its only concrete code is three helpers
 * that read the current display rotation or the orientation the activity requested and turn it
 * into a readable string.
 */
package com.weldenix.android.magicviewcontroller;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.weldenix.android.magicviewcontroller.elements.MagicEventHandler;
import com.weldenix.android.magicviewcontroller.elements.Panel;

import java.util.Observer;

import org.taptwo.android.widget.FlowIndicator;
import org.taptwo.android.widget.ViewFlow;

public abstract class AbstractMagicActivity extends Activity implements
        View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener,
        MagicEventHandler,
        Panel.OnPanelListener,
        Observer,
        FlowIndicator,
        ViewFlow.ViewFlowStateChangeListener,
        ViewFlow.ViewSwitchListener{
    protected static final String LANDSCAPE = "landscape";
    protected static final String PORTRAIT = "portrait";

    /**
     * Rotations of 90 or 270 degrees count as landscape and 0 or 180 as portrait. Any other value
     * returned by the display gives an empty string.
     */
    protected String getScreenOrientation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                return LANDSCAPE;
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                return PORTRAIT;
        }
        return "";
    }

    /**
     * Gives the name of the Surface rotation constant, so a rotation of Surface.ROTATION_90
     * returns "ROTATION_90".
     */
    protected String getSurfaceRotation() {
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return "ROTATION_0";
            case Surface.ROTATION_90:
                return "ROTATION_90";
            case Surface.ROTATION_180:
                return "ROTATION_180";
            case Surface.ROTATION_270:
                return "ROTATION_270";
            default:
                return "<IMPOSSIBLE>";
        }
    }

    /**
     * Only five requested-orientation modes are named here. Any other mode, for example a
     * sensor-driven one, returns "<DON'T KNOW>".
     */
    protected String getActivityOrientation() {
        switch (getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "SCREEN_ORIENTATION_LANDSCAPE";
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "SCREEN_ORIENTATION_PORTRAIT";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return "SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return "SCREEN_ORIENTATION_REVERSE_PORTRAIT";
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return "SCREEN_ORIENTATION_UNSPECIFIED";
            default:
                return "<DON'T KNOW>";

        }
    }
}
