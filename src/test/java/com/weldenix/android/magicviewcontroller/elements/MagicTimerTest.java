/*
 * Checks that a MagicTimer built from JSON fires OnTick as many times as 'repeats' says, and not
 * at all for 0. The handler counts only OnTick events in a field. Ten seconds of looper time is
 * well beyond two 1-second intervals.
 */
package com.weldenix.android.magicviewcontroller.elements;

import com.weldenix.android.magicviewcontroller.actions.Event;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MagicTimerTest {
    private int ticks;

    @Test
    public void timerTicksAsOftenAsItRepeats() throws Exception {
        MagicEventHandler counter = (eventType, args) -> {
            if (eventType == Event.Type.OnTick) {
                ticks++;
            }
        };
        // With an interval of 1 and repeats of 2, there are two ticks within the 10 s idle.
        new MagicTimer(new JSONObject("{'interval': 1, 'repeats': 2, 'events': {'OnTick': ['Tick']}}"), counter);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(2, ticks);

        // The counter is reset so the second timer is counted alone.
        ticks = 0;
        // A repeats value of 0 must give no ticks at all, even with ten seconds of idle time.
        new MagicTimer(new JSONObject("{'interval': 1, 'repeats': 0, 'events': {'OnTick': ['Tick']}}"), counter);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(0, ticks);
    }
}
