/*
 * Keeps AR items under integer reference ids shared with a TrackingEngine and turns the engine's
 * found and lost callbacks into state changes on the items. Tracking time is summed across start
 * and stop pairs. A task posted on the main looper fires once the sum reaches 90 seconds; it stops
 * tracking and blocks every later start.
 */
package com.tornedex;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;

/**
 * Tracks the AR items added to it and tells them when they are found and lost.
 * Tracking is free for 90 seconds in all; then it stops for good.
 */
public class TornedexTracking {
    static final long FREE_TRACKING_MILLIS = 90000;

    private final TrackingEngine mEngine = new TrackingEngine(this);
    private final SparseArray<TornedexARItem> mItems = new SparseArray<TornedexARItem>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids only grow, so a removed item's id is never handed out again.
     */
    private int mNextReferenceId = 0;
    /** Tracking time of the finished runs, and start of the current one (-1 when stopped) */
    private long mTrackedMillis = 0;
    private long mStartMillis = -1;
    private boolean mTrialExpired = false;

    private final Runnable mTrialExpiration = new Runnable() {
        @Override
        public void run() {
            // Stopping first banks the final run and stops the engine before the flag blocks
            // restarts.
            stopTracking();
            mTrialExpired = true;
            if (TornedexSDK.mOnTrackingExpired != null)
                TornedexSDK.mOnTrackingExpired.onTrackingFreeTrialExpired();
        }
    };

    TornedexTracking() {
    }

    public void addItem(TornedexARItem item) {
        item.mReferenceId = mNextReferenceId++;
        mItems.put(item.mReferenceId, item);
        mEngine.addReference(item.mReferenceId);
    }

    public void removeItem(TornedexARItem item) {
        mEngine.removeReference(item.mReferenceId);
        mItems.remove(item.mReferenceId);
    }

    public void startTracking() {
        if (mTrialExpired) {
            CLog.w("The 90 second free tracking has expired");
            return;
        }
        // Already running; a second start would post a second expiration task.
        if (mStartMillis >= 0)
            return;
        mStartMillis = SystemClock.uptimeMillis();
        // Only the remaining allowance is scheduled: after 30 s already tracked, the task fires
        // 60000 ms after this start.
        mMainHandler.postDelayed(mTrialExpiration, FREE_TRACKING_MILLIS - mTrackedMillis);
        mEngine.start();
    }

    public void stopTracking() {
        if (mStartMillis < 0)
            return;
        mMainHandler.removeCallbacks(mTrialExpiration);
        // Banks this run's time, so the next start schedules just what is left.
        mTrackedMillis += SystemClock.uptimeMillis() - mStartMillis;
        mStartMillis = -1;
        mEngine.stop();
    }

    /** Called by the engine when a reference is found */
    void referenceFound(int referenceId, TrackingResult result) {
        TornedexARItem item = mItems.get(referenceId);
        if (item == null)
            return;
        item.mResult = result;
        // The pose updates on every call, but trackingStarted fires only on the change from
        // untracked to tracked.
        if (!item.mIsTracked) {
            item.mIsTracked = true;
            item.trackingStarted();
        }
    }

    /** Called by the engine when a reference is lost */
    void referenceLost(int referenceId) {
        TornedexARItem item = mItems.get(referenceId);
        // Losing an untracked or removed item is ignored, so each trackingLost pairs with one
        // trackingStarted.
        if (item == null || !item.mIsTracked)
            return;
        item.mResult = null;
        item.mIsTracked = false;
        item.trackingLost();
    }
}
