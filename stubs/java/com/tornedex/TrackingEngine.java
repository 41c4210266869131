package com.tornedex;

import java.util.LinkedHashSet;

/**
 * Stand-in for the native tracking library ("track"). It recognises no pictures: each reference it
 * holds counts as found, at an identity pose, when it starts or when the reference is added while
 * it runs, and as lost when it is removed or the engine stops.
 */
class TrackingEngine {
    private final TornedexTracking mListener;
    private final LinkedHashSet<Integer> mReferences = new LinkedHashSet<Integer>();
    private boolean mRunning = false;

    TrackingEngine(TornedexTracking listener) {
        mListener = listener;
    }

    void addReference(int referenceId) {
        if (mReferences.add(referenceId) && mRunning)
            mListener.referenceFound(referenceId, identityPose());
    }

    void removeReference(int referenceId) {
        if (mReferences.remove(referenceId) && mRunning)
            mListener.referenceLost(referenceId);
    }

    void start() {
        mRunning = true;
        for (int referenceId : mReferences)
            mListener.referenceFound(referenceId, identityPose());
    }

    void stop() {
        mRunning = false;
        for (int referenceId : mReferences)
            mListener.referenceLost(referenceId);
    }

    private static TrackingResult identityPose() {
        float[] pose = new float[16];
        pose[0] = pose[5] = pose[10] = pose[15] = 1;
        return new TrackingResult(pose);
    }
}
