/*
 * Base content for an AR item: keeps its JSON and a shown flag that trackingStarted and
 * trackingLost set and clear; subclasses add drawing and their own resources.
 */
package com.tornedex;

import org.json.JSONObject;

/**
 * A content drawn over its {@link TornedexARItem} while that item is tracked.
 * Subclass it to make custom contents.
 */
public class TornedexTrackingContent {
    protected JSONObject mContentJson;
    /**
     * Mirrors its item's tracking state and stays false until the first trackingStarted.
     */
    protected boolean mIsShown = false;

    public TornedexTrackingContent(JSONObject contentJson) {
        mContentJson = contentJson;
    }

    /** Called when its item is found: the content is shown */
    public void trackingStarted() {
        mIsShown = true;
    }

    /** Called when its item is lost: the content is hidden */
    public void trackingLost() {
        mIsShown = false;
    }

    /**
     * @return true while the content is shown
     */
    public boolean isShown() {
        return mIsShown;
    }

    /** Frees the resources of the content. A plain content holds none; subclasses free theirs here. */
    public void clearContentResources() {
    }
}
