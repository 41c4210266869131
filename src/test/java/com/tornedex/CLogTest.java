/*
 * Checks that CLog writes nothing for a level whose ConfCLog flag is off, even under a custom tag,
 * and writes a level that is on under the SDK's default tag.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CLogTest {
    /**
     * ConfCLog flags are static and shared by every test, so they are reset after each one.
     */
    @After
    public void restoreFlags() {
        ConfCLog.showWarningLogs = true;
        ConfCLog.showVerboseLogs = false;
    }

    @Test
    public void writesALevelOnlyWhileItsFlagIsOn() {
        ConfCLog.showWarningLogs = false;
        CLog.w("hidden");
        CLog.w("Tag", "hidden too");
        ConfCLog.showVerboseLogs = true;
        CLog.v("shown");

        assertTrue(ShadowLog.getLogsForTag("Tag").isEmpty());
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TornedexSDK (2.2)");
        assertEquals(1, logs.size());
        assertEquals("shown", logs.get(0).msg);
    }
}
