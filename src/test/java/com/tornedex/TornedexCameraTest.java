/*
 * Exercises the camera that TornedexSDK hands out once a TestActivity is set up. It covers picture
 * capture fed by CameraFrames, autofocus on touch, freezing and restarting the preview, and
 * releasing the camera on pause and reopening it on resume. Robolectric's camera shadow records
 * what the Camera object was asked to do, so the assertions read that state.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TornedexCameraTest {
    private ActivityController<TestActivity> mController;
    private TornedexCameraImpl mCamera;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(TestActivity.class).setup();
        // The cast ties the test to TornedexCameraImpl, whose mCamera field the touch test reads
        // directly.
        mCamera = (TornedexCameraImpl) TornedexSDK.getCamera();
    }

    @Test
    public void takePictureGivesTheLastFrameOrTheNextOne() {
        ArrayList<TornedexImage> pictures = new ArrayList<>();
        mCamera.setImageHandler(pictures::add);
        // No frame has been shown yet, so the call returns false and delivers nothing at once. The
        // request stays open, though: the next frame shown arrives as the first picture.
        assertFalse(mCamera.takePicture());
        assertTrue(pictures.isEmpty());
        CameraFrames.show(CRSStandIn.POSTER);
        assertEquals(1, pictures.size());

        // A frame exists now, so the picture is delivered at once as pictures.get(1), without
        // another show(). Its JPEG decodes to 320 x 240.
        assertTrue(mCamera.takePicture());
        byte[] jpeg = pictures.get(1).getByteArrayOutputStream().toByteArray();
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());
    }

    @Test
    public void touchFocusesAndThePreviewFreezesRestartsAndFollowsTheApp() {
        Camera camera = mCamera.mCamera;
        // The same down event at (5, 5) is sent twice, first with autofocus on touch off and then
        // on, so only the second one may request focus.
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0);
        mCamera.setAutoFocusOnTouch(false);
        mController.get().mCameraView.dispatchTouchEvent(touch);
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        mCamera.setAutoFocusOnTouch(true);
        mController.get().mCameraView.dispatchTouchEvent(touch);
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        // Freezing and restarting act on the same Camera object held in the local camera; the
        // camera is not reopened.
        mCamera.freezePreview();
        assertFalse(shadowOf(camera).isPreviewing());
        mCamera.restartCameraPreview();
        assertTrue(shadowOf(camera).isPreviewing());

        // Pausing releases the camera and clears mCamera. Resume opens a new one, so the last
        // check reads mCamera again instead of the released local camera.
        mController.pause();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(mCamera.mCamera);
        mController.resume();
        assertTrue(shadowOf(mCamera.mCamera).isPreviewing());
    }
}
