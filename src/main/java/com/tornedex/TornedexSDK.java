/*
 * Static facade over one camera, one tracking and one cloud recognition instance, all created when
 * the class loads and shared across the app. The lifecycle calls fan out to the camera and the
 * cloud recognition; tracking receives neither.
 */
package com.tornedex;

/**
 * Entry point of the SDK: gives the camera, the cloud recognition and the tracking.
 */
public class TornedexSDK {
    /**
     * Read directly by TornedexTracking when its allowance runs out; null means nobody is told.
     */
    static OnTrackingExpired mOnTrackingExpired = null;
    private static final TornedexCameraImpl mCamera = new TornedexCameraImpl();
    private static final TornedexTracking mTracking = new TornedexTracking();
    private static final TornedexCloudRecognitionImpl mCloudRecognition = new TornedexCloudRecognitionImpl();

    /**
     * Setup the handler called when the free tracking trial expires
     * @param handler the new handler, or null
     */
    public static void setOnTrackingFreeTrialExpiredHandler(OnTrackingExpired handler) {
        mOnTrackingExpired = handler;
    }

    /**
     * Get the camera of the SDK
     * @return the camera
     */
    public static TornedexCamera getCamera() {
        return mCamera;
    }

    /**
     * Get the cloud recognition of the SDK
     * @return the cloud recognition
     */
    public static TornedexCloudRecognition getCloudRecognition() {
        return mCloudRecognition;
    }

    /**
     * Get the tracking of the SDK
     * @return the tracking
     */
    public static TornedexTracking getTracking() {
        return mTracking;
    }

    static void setCameraView(TornedexCameraView cameraView) {
        // Switching views closes the shared camera and reopens it on the new view.
        mCamera.setCameraView(cameraView);
    }

    static void onAppPause() {
        mCamera.onAppPause();
        mCloudRecognition.onAppPause();
    }

    static void onAppResume() {
        mCamera.onAppResume();
        mCloudRecognition.onAppResume();
    }
}
