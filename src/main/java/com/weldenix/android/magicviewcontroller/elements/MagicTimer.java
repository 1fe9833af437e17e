/*
 * Fires OnTick events on a repeating schedule on an android.os.Handler. The constructor reads
 * enabled, interval (seconds) and repeats from a JSON config and starts ticking at once when
 * enabled. Each tick reports the configured OnTick action names to a MagicEventHandler and reposts
 * itself, counting down when repeats is limited.
 */
package com.weldenix.android.magicviewcontroller.elements;

import android.os.Handler;

import com.weldenix.android.magicviewcontroller.actions.Event;
import com.weldenix.android.magicviewcontroller.actions.Events;

import java.util.List;

import org.json.JSONObject;

public class MagicTimer {

    private int interval;
    private int repeats;
    private boolean enabled;
    private MagicEventHandler eventHandler;
    private final Events events;

    public MagicTimer(JSONObject timerConfig, MagicEventHandler handler)
    {
        enabled = true;
        interval = 0;
        // -1 means repeat without limit; any other value counts down to zero.
        repeats = -1;

        eventHandler = null;
        events = new Events();
        if(timerConfig != null)
        {
            enabled = timerConfig.optInt("enabled", 1) != 0;
            interval = timerConfig.optInt("interval") * 1000; // time intervals are defined in seconds, we want milliseconds
            repeats = timerConfig.optInt("repeats", -1);
            eventHandler = handler;
            events.addEvents(timerConfig.optJSONObject("events"));

            // The first tick runs synchronously inside this constructor, before the caller
            // receives the timer.
            if(enabled)
                startRepeatingTask();
        }
    }

    /**
     * Bound to the looper of the thread that creates the timer, so ticks run on that thread.
     */
    private Handler handler = new Handler();
    Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            fireTick();
            // The next tick is posted before the count check, so the final tick's repost must be
            // removed by stopRepeatingTask; for example repeats 2 gives two ticks: 2→1 keeps it
            // going, 1→0 removes the pending post.
            handler.postDelayed(tickRunnable, interval);
            if(repeats != -1)
            {
                repeats--;
                if(repeats == 0)
                    stopRepeatingTask();
            }
        }
    };

    private void fireTick(){
        if(eventHandler != null)
        {
            List<String> actionNames = events.getEvent(Event.Type.OnTick).getActionNames();
            eventHandler.eventTriggered(Event.Type.OnTick, actionNames);
        }
    }

    public void startRepeatingTask() {
        // Does nothing when interval is 0 or less, or when repeats is already 0.
        if(interval > 0 && repeats != 0) {
            tickRunnable.run();
        }
    }

    public void stopRepeatingTask() {
        handler.removeCallbacks(tickRunnable);
    }
}
