/*
 * Encodes a bitmap as an NV21 frame laid out the way UtilsImage.bitmapFromNV21 reads it, then
 * feeds the frame through Robolectric's camera shadow so tests can drive
 * TornedexCameraImpl.onPreviewFrame.
 */
package com.tornedex;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;

/** Plays the camera under Robolectric: hands the SDK camera preview frames of a picture */
public class CameraFrames {
    /** Hands the opened SDK camera one NV21 preview frame of the picture */
    public static void show(Bitmap picture) {
        Camera camera = ((TornedexCameraImpl) TornedexSDK.getCamera()).mCamera;
        // Chroma is shared by 2x2 blocks, so odd sizes are cut down: 161x121 becomes 160x120, a
        // frame of 28800 bytes.
        int width = picture.getWidth() & ~1;
        int height = picture.getHeight() & ~1;
        Camera.Parameters parameters = camera.getParameters();
        // Sets the preview size so sendPicture decodes the frame with matching dimensions.
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);

        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = picture.getPixel(x, y);
                int r = pixel >> 16 & 0xff, g = pixel >> 8 & 0xff, b = pixel & 0xff;
                nv21[y * width + x] = (byte) Math.round(0.299f * r + 0.587f * g + 0.114f * b);
                // Each block's chroma comes from its top-left pixel and is written V first, then
                // U, the order the decoder reads.
                if (y % 2 == 0 && x % 2 == 0) {
                    int chroma = width * height + y / 2 * width + x;
                    nv21[chroma] = (byte) Math.round(0.5f * r - 0.419f * g - 0.081f * b + 128);
                    nv21[chroma + 1] = (byte) Math.round(-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(nv21);
    }
}
