/*
 * Drives the Android camera for the SDK: setCameraView opens it on the view's surface with a
 * preview callback, and onAppPause and onAppResume release and reopen it. Each preview frame
 * replaces the stored last frame. takePicture converts that frame through UtilsImage into a JPEG
 * TornedexImage for the image handler. Before any frame exists, it marks the request so the next
 * frame fulfils it.
 */
package com.tornedex;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

/**
 * The SDK camera: previews on the {@link TornedexCameraView} and gives its frames as pictures.
 */
class TornedexCameraImpl extends TornedexCamera implements Camera.PreviewCallback, View.OnTouchListener {
    /**
     * Null while closed or after a failed open; package-visible and read directly by CameraFrames.
     */
    Camera mCamera = null;
    private TornedexCameraView mCameraView = null;
    private TornedexImageHandler mImageHandler = null;
    private boolean mAutoFocusOnTouch = false;
    /** Last NV21 preview frame, null until a frame arrives */
    private byte[] mLastFrame = null;
    private boolean mPictureRequested = false;

    /** Opens the camera on the given view */
    void setCameraView(TornedexCameraView cameraView) {
        // Android refuses a second open while a camera is held, so any camera already open is
        // released first.
        releaseCamera();
        mCameraView = cameraView;
        mCameraView.setOnTouchListener(this);
        openCamera();
    }

    void onAppPause() {
        releaseCamera();
    }

    void onAppResume() {
        if (mCameraView != null && mCamera == null)
            openCamera();
    }

    private void openCamera() {
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mCameraView.getHolder());
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            // On any failure mCamera stays null, so every other method treats the camera as
            // closed.
            CLog.e("Unable to open the camera: " + e.getMessage());
            mCamera = null;
        }
    }

    private void releaseCamera() {
        if (mCamera == null)
            return;
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        // Drops the old frame so a takePicture after reopening waits for a frame from the new
        // session.
        mLastFrame = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        mLastFrame = data;
        // A takePicture made before any frame existed is served once, by the next frame.
        if (mPictureRequested) {
            mPictureRequested = false;
            sendPicture();
        }
    }

    /** Gives the last frame to the image handler as a JPEG picture */
    private void sendPicture() {
        if (mImageHandler == null)
            return;
        // The preview size gives the frame's dimensions, which the NV21 decoder needs to index the
        // buffer.
        Camera.Size size = mCamera.getParameters().getPreviewSize();
        mImageHandler.requestImageReceived(new TornedexImage(
                UtilsImage.processPicture(UtilsImage.bitmapFromNV21(mLastFrame, size.width, size.height))));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only a touch-down triggers focus; returning false leaves all other events to the view.
        if (!mAutoFocusOnTouch || mCamera == null || event.getAction() != MotionEvent.ACTION_DOWN)
            return false;
        mCamera.autoFocus(null);
        return true;
    }

    @Override
    public void setImageHandler(TornedexImageHandler imageHandler) {
        mImageHandler = imageHandler;
    }

    @Override
    public void setAutoFocusOnTouch(boolean autofocusOnTouch) {
        mAutoFocusOnTouch = autofocusOnTouch;
    }

    @Override
    public boolean takePicture() {
        if (mLastFrame == null) {
            mPictureRequested = true;
            return false;
        }
        sendPicture();
        return true;
    }

    @Override
    public void freezePreview() {
        if (mCamera != null)
            mCamera.stopPreview();
    }

    @Override
    public void restartCameraPreview() {
        if (mCamera != null)
            mCamera.startPreview();
    }
}
