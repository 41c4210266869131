/*
 * Turns picture files, bitmaps and NV21 camera frames into JPEG streams sized for search. Bitmaps
 * are shrunk until their longest side is at most 640 pixels, then compressed at quality 90.
 */
package com.tornedex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Prepares pictures to fit the CRS requirements
 */
class UtilsImage {
    /** Longest side, in pixels, of a picture sent to the CRS */
    static final int MAX_PICTURE_SIZE = 640;
    static final int JPEG_QUALITY = 90;

    /**
     * Loads a picture file and processes it
     * @param path the picture file
     * @return the JPEG picture, or null if the file is no picture
     */
    static ByteArrayOutputStream processPicture(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // decodeFile gives null for a missing or non-picture file, and that null is passed to the
        // caller.
        if (bitmap == null)
            return null;
        return processPicture(bitmap);
    }

    /**
     * Scales the picture down to MAX_PICTURE_SIZE and compresses it as JPEG
     * @param bitmap the picture
     * @return the JPEG picture
     */
    static ByteArrayOutputStream processPicture(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = (float) MAX_PICTURE_SIZE / Math.max(width, height);
        // Only ever shrinks: 1280x960 gives scale 0.5 and becomes 640x480, while 320x240 gives
        // scale 2 and is left as is.
        if (scale < 1)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);

        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, picture);
        return picture;
    }

    /**
     * Converts a camera preview frame to a picture
     * @param nv21 the frame, in the camera's default NV21 format
     * @return the picture
     */
    static Bitmap bitmapFromNV21(byte[] nv21, int width, int height) {
        // A full-size luma plane is followed by a plane of interleaved V,U pairs, one pair for
        // each 2x2 pixel block.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // In a 4x2 frame, pixel (3,1) reads luma at 7 and its pair at 8 + 0*4 + 2 = 10 and
                // 11; clearing the low bit of x lets both columns of a block share one pair.
                int chroma = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                // BT.601 YUV-to-RGB with chroma centred on 128; each channel is clamped to 0..255
                // and packed as opaque ARGB.
                pixels[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
