package com.tornedex;

/**
 * Receives the pictures taken by a {@link TornedexCamera}
 */
public interface TornedexImageHandler {
    /**
     * Called when a requested picture is ready
     * @param image the picture taken
     */
    void requestImageReceived(TornedexImage image);
}
