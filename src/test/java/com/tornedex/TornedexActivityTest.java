/*
 * Sets up TestActivity under Robolectric and checks that the engine's posted callback has already
 * run onPostCreate (mPostCreated is 1) and that the activity is stored in
 * TornedexSDK.mOnTrackingExpired. A back press finishes the activity and clears both ofApp and
 * that static field.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TornedexActivityTest {
    @Test
    public void theEngineStartsTheAppAndBackFinishesIt() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals(1, activity.mPostCreated);
        assertSame(activity, TornedexSDK.mOnTrackingExpired);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        // This flag is set only if onKeyDown called startTracking() on the event.
        assertTrue((back.getFlags() & KeyEvent.FLAG_START_TRACKING) != 0);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(activity.ofApp);
        assertNull(TornedexSDK.mOnTrackingExpired);
    }
}
