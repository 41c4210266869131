package com.tornedex;

import org.json.JSONObject;

/**
 * CRS completion Handler
 *
 * This handler MUST be implemented in order to access the results of the requests performed by CRSConnect
 */
public interface CRSConnectHandler {
    /**
     * Called if the request could not be processed
     *
     * @param requestCode the request that failed (see CRSConnect.Request)
     * @param e the exception thrown
     */
    void requestFailedResponse(int requestCode, Exception e);

    /**
     * Called if the server returned a response
     *
     * @param requestCode the request that completed (see CRSConnect.Request)
     * @param responseCode the code returned by the server
     * @param responseBody the body of the server response
     */
    void requestCompletedResponse(int requestCode, int responseCode, JSONObject responseBody);
}
