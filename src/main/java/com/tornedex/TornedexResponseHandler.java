package com.tornedex;

import java.util.ArrayList;

/**
 * Receives the answers of the {@link TornedexCloudRecognition}, on the main thread
 */
public interface TornedexResponseHandler {
    /** The connection with the CRS has been established */
    void connectCompleted();

    /**
     * A search has completed
     * @param results the items found, best first
     */
    void searchCompleted(ArrayList<TornedexCloudRecognitionItem> results);

    /**
     * A request has failed
     * @param requestCode the request that failed (see CRSConnect.Request)
     * @param error the error, with the server status (or 0) as its code
     */
    void requestFailedResponse(int requestCode, TornedexSDKException error);
}
