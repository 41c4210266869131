package com.tornedex;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Tornedex Cloud Recognition class.
 * The CRS provides the connection between the client side application and the CloudRecognition server.
 * Set up the CRS object with:
 *    {@link #setCRSConnect(com.tornedex.CRSConnect) setCRSConnect()},
 *    {@link #setCollectionToken(String) setCollectionToken()}, and
 *    {@link #setResponseHandler(com.tornedex.TornedexResponseHandler) setResponseHandler()}.
 *
 * To start the finder of the Cloud Recognition server you need to call {@link #startFinding()}.
 */
public abstract class TornedexCloudRecognition {

    /**
     * Setup the TornedexResponseHandler.
     * This handler will receive the server response and provide feedback about the searching status.
     * @param responseHandler new handler which will receive success/error/status callbacks from the server
     */
    public abstract void setResponseHandler(TornedexResponseHandler responseHandler);

    /**
     * Set a custom search url
     * @param searchUrl the url to use as search endpoint.
     */
    public abstract void setSearchUrl(String searchUrl);

    /**
     * Set a custom connect url
     * @param connectUrl the url to use as connect endpoint.
     */
    public abstract void setConnectUrl(String connectUrl);

    /**
     * Set the token to be used in every new request
     * @param collectionToken new collection token where the search will be submitted.
     */
    public abstract void setCollectionToken(String collectionToken);

    /**
     * Set the frame period of the finder expressed in frames per second.
     * @param framerate frame period in fps
     * @return true if the provided value is set successfully, false otherwise
     */
    public abstract boolean setFinderFramerate(float framerate);

    /**
     * Allows to use a custom factory to parse the results from the CRS server.
     * This allows the user to add custom contents to be parsed.
     * @param factory the custom factory to be used while parsing the results.
     */
    public abstract void setItemsFactory(TornedexCloudRecognitionItemFactory factory);

    /**
     * Setup the CRSConnect to send images to the CRS.
     * @param crsc the CRS Connector to be used.
     */
    public abstract void setCRSConnect(CRSConnect crsc);

    /**
     * Start searching images from the camera to the CRS
     */
    public abstract void startFinding();

    /**
     * Stop searching images from the camera to the CRS.
     */
    public abstract void stopFinding();

    /**
     * Connect method for the CRS.
     * @param token the collection token
     */
    public abstract void connect(String token);

    /**
     * Send a search request to the CRS with a custom image.
     * @param token The collection token.
     * @param image The image to be searched
     */
    public abstract void searchWithImage(String token, TornedexImage image);

    /**
     * Send a search request to the CRS with a custom image.
     * @param token the collection token
     * @param image the image to be searched
     */
    public abstract void searchWithImage(String token, File image);

    /**
     * Send a search request to the CRS with a custom image.
     * @param token the collection token
     * @param image the image to be searched
     */
    public abstract void searchWithImage(String token, Bitmap image);

    /**
     * Enable sending a parameter that requests the bounding boxes to CRS search.
     * @param requestBBoxes true to request it, false otherwise.
     */
    public abstract void setRequestBBoxes(boolean requestBBoxes);

    /**
     * Enable sending a parameter that requests embedding the custom data in the CRS search.
     * @param embedCustom true to request it, false otherwise.
     */
    public abstract void setEmbedCustom(boolean embedCustom);
}
