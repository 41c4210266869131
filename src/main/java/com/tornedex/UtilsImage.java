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
        if (scale < 1)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(width * scale), Math.round(height * scale), true);

        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, picture);
        return picture;
    }
}
