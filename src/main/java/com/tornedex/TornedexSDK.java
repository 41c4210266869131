package com.tornedex;

/**
 * Entry point of the SDK: gives the camera, the cloud recognition and the tracking.
 */
public class TornedexSDK {
    static OnTrackingExpired mOnTrackingExpired = null;

    /**
     * Setup the handler called when the free tracking trial expires
     * @param handler the new handler, or null
     */
    public static void setOnTrackingFreeTrialExpiredHandler(OnTrackingExpired handler) {
        mOnTrackingExpired = handler;
    }
}
