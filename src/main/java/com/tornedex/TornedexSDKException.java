/*
 * Exception carrying an integer code: 0 for a failed request, the HTTP status for an error answer,
 * 2 for a result without item and 3 for a content without type.
 */
package com.tornedex;

/**
 * Error reported by the SDK, with its error code
 */
public class TornedexSDKException extends Exception {
    private int mErrorCode;

    public TornedexSDKException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * Get the error code: the server status for a CRS answer, 0 for a failed request.
     * @return the error code
     */
    public int getErrorCode() {
        return mErrorCode;
    }
}
