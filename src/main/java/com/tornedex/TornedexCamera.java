package com.tornedex;

/**
 * Description of the methods used to control a camera.
 */
public abstract class TornedexCamera {

    /**
     * Setup a new image handler to process the resulting pictures
     * @param imageHandler the new image handler
     */
    public abstract void setImageHandler(TornedexImageHandler imageHandler);

    /**
     * Enables or disables the use of touch to perform an on-demand autofocus.
     * @param autofocusOnTouch the requested autofocus state
     */
    public abstract void setAutoFocusOnTouch(boolean autofocusOnTouch);

    /**
     * Forces the camera to take a picture
     * @return true if the picture was immediately taken, false if otherwise
     */
    public abstract boolean takePicture();
    
    /**
     * No return value, so callers get no indication of whether the preview froze;
     * restartCameraPreview is the same.
     */
    public abstract void freezePreview();
    
    public abstract void restartCameraPreview();
}
