/*
 * Test activity that counts its onPostCreate calls; on each call it shows a new TornedexCameraView
 * and passes it to setCameraView.
 */
package com.tornedex;

/** An app's activity: shows a camera view once the engine is made */
public class TestActivity extends TornedexActivity {
    int mPostCreated = 0;
    TornedexCameraView mCameraView;

    @Override
    public void onPostCreate() {
        mPostCreated++;
        mCameraView = new TornedexCameraView(this);
        setContentView(mCameraView);
        setCameraView(mCameraView);
    }
}
