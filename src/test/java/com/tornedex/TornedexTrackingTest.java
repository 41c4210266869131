package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TornedexTrackingTest {
    private final TornedexTracking mTracking = new TornedexTracking();

    private TornedexARItem addedItem() throws Exception {
        // A version-2 AR item with one content of type "a", built by TornedexARItemTest's helper.
        TornedexARItem item = TornedexARItemTest.item("{'version': 2, 'contents_v2': [{'type': 'a'}]}");
        mTracking.addItem(item);
        return item;
    }

    private static void runFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void itemsAreFoundWhileTrackedAndLostWhenRemovedOrStopped() throws Exception {
        TornedexARItem removed = addedItem();
        TornedexARItem kept = addedItem();
        mTracking.startTracking();
        assertNotNull(kept.mResult);
        assertTrue(kept.getContents().get(0).isShown());
        mTracking.removeItem(removed);
        assertFalse(removed.getContents().get(0).isShown());
        assertTrue(kept.mIsTracked);
        mTracking.stopTracking();
        assertFalse(kept.mIsTracked);
        assertFalse(kept.getContents().get(0).isShown());
    }

    @Test
    public void trackingStopsAfterNinetySecondsAndTheActivityOffersToBuy() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        TornedexARItem item = addedItem();
        mTracking.startTracking();
        // 60 s tracked, then 100 s stopped that do not count, then 29 s more makes 89 s with no
        // dialog yet. The 90th second stops the item and shows the dialog.
        runFor(60);
        mTracking.stopTracking();
        runFor(100);
        mTracking.startTracking();
        runFor(29);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        runFor(1);
        assertFalse(item.mIsTracked);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Trial expired", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // runFor(0) runs the tasks the click posted without moving the clock.
        runFor(0);
        // The mail intent arrives wrapped in EXTRA_INTENT, as a chooser built by
        // Intent.createChooser carries it.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("sales@vendor.example", email.getData().getSchemeSpecificPart());
        // Once the trial has expired, starting again leaves the item untracked.
        mTracking.startTracking();
        assertFalse(item.mIsTracked);
    }
}
