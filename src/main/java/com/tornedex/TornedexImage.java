/*
 * Holds a processed JPEG as a byte stream; the getter returns the very stream given to the
 * constructor, not a copy.
 */
package com.tornedex;

import java.io.ByteArrayOutputStream;

/**
 * A JPEG picture ready to be searched in the CRS
 */
public class TornedexImage {
    private ByteArrayOutputStream mImage;

    TornedexImage(ByteArrayOutputStream image) {
        mImage = image;
    }

    /**
     * Get the JPEG bytes of the picture.
     * @return the stream holding the picture
     */
    public ByteArrayOutputStream getByteArrayOutputStream() {
        return mImage;
    }
}
