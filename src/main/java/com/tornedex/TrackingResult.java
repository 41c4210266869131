package com.tornedex;

/**
 * Pose of a tracked item as reported by the tracking engine: a 4x4 matrix
 */
public class TrackingResult {
    private float[] mPose;

    TrackingResult(float[] pose) {
        mPose = pose;
    }

    /**
     * @return the 16 values of the pose matrix
     */
    public float[] getPose() {
        return mPose;
    }
}
