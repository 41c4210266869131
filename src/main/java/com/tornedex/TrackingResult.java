/*
 * Holds the engine's pose array as given, without copying it.
 */
package com.tornedex;

/**
 * Pose of a tracked item as reported by the tracking engine: a 4x4 matrix
 */
public class TrackingResult {
    final float[] mPose;

    TrackingResult(float[] pose) {
        mPose = pose;
    }
}
