/*
 * Drives a MagicListCell inside a one-row ListView with raw touch events. It checks that a tap
 * reaches the list's item click listener and that a gesture that moved does not. The adapter
 * returns the same cell for its only row, and the listener records each clicked position.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.weldenix.android.magicviewcontroller.FrameworkTestApp;
import com.weldenix.android.magicviewcontroller.MagicActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = FrameworkTestApp.class)
public class MagicListCellTest {

    @Test
    public void tapClicksTheRowButLiftingAfterAScrollDoesNot() {
        MagicActivity activity = FrameworkTestApp.showScreen("Buttons");
        final MagicListCell cell = new MagicListCell(activity);
        ListView list = new ListView(activity);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return 1; }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return cell; }
        });
        final List<Integer> clicks = new ArrayList<>();
        list.setOnItemClickListener((parent, view, position, id) -> clicks.add(position));
        // The list is set as content and the main looper is idled, so the ListView lays out and
        // holds the cell before any touch is sent.
        activity.setContentView(list);
        ShadowLooper.idleMainLooper();
        // rowNumber is set by hand to 0, the row the adapter put the cell in.
        cell.rowNumber = 0;

        // Down and up at the same y of 10 count as a tap, so exactly one click is recorded.
        touch(cell, MotionEvent.ACTION_DOWN, 10);
        touch(cell, MotionEvent.ACTION_UP, 10);
        assertEquals(1, clicks.size());

        // A 20 px move (y 10 → 30) between down and up must not add a click, so the count stays at
        // 1.
        touch(cell, MotionEvent.ACTION_DOWN, 10);
        touch(cell, MotionEvent.ACTION_MOVE, 30);
        touch(cell, MotionEvent.ACTION_UP, 30);
        assertEquals(1, clicks.size());
    }

    private static void touch(View cell, int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Events go straight to the cell's onTouchEvent, not through the list's dispatch. x stays
        // at 10 and the meta state is 0.
        cell.onTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }
}
