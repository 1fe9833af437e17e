/*
 * Checks that MagicTimeTracking writes to the 'TIME_TRACKING' log tag only once its MAX_TIMESTAMPS
 * rows are used up. Nothing is logged after a start and an end stamp per row. One more stamp logs
 * 'Maximum timestamps logged.'. The shared instance from getInstance is used.
 */
package com.weldenix.android.magicviewcontroller.util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MagicTimeTrackingTest {

    @Test
    public void stampsAreRecordedUntilEveryRowIsUsed() {
        MagicTimeTracking tracking = MagicTimeTracking.getInstance();
        // A start and an end stamp per row, as a list cell is timed
        for (int row = 0; row < MagicTimeTracking.MAX_TIMESTAMPS; row++) {
            tracking.addTimeStamp("MagicTimeTrackingTest");
            tracking.addTimeStamp("MagicTimeTrackingTest", true);
        }
        assertEquals(new ArrayList<String>(), messages());

        // One stamp past the last row must produce the limit message, and only that message.
        tracking.addTimeStamp("MagicTimeTrackingTest");
        assertEquals(List.of("Maximum timestamps logged."), messages());
    }

    /**
     * Collects the text of each message Robolectric captured for the tag.
     */
    private static List<String> messages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TIME_TRACKING")) {
            messages.add(item.msg);
        }
        return messages;
    }
}
