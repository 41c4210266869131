package com.tornedex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * All requests run one at a time on a single HandlerThread, and CRSConnectHandler callbacks are
 * invoked on that network thread rather than the caller's thread.
 */
public class CRSConnect {
    /** CRSRequest codes (they allow having similar onPostExecute implementations for different Request types) */
    public static final class Request {
        public static final int CONNECT_REQUEST = 0;
        public static final int SEARCH_REQUEST = 1;
    }

    protected DefaultHttpClient mHttpClient = null;
    protected CRSConnectHandler mCrsConnectHandler = null;
    String searchUrl   = "https://r.tornedex.com/v1/search";
    String connectUrl  = "https://r.tornedex.com/v1/timestamp";  // handshake
    /**
     * numSearchesDone counts only requests that reach the HTTP call. numSearchesTried counts every
     * search() with non-null arguments, including unsupported types and images that fail
     * validation.
     */
    int numSearchesDone = 0;
    int numSearchesTried = 0;
    private HandlerThread mNetworkThread;
    private Handler mNetworkThreadHandler;

    /**
     * Cleared just before a search is sent. It is set back only when onPostExecuteSync receives a
     * result Pair or an Exception.
     */
    protected boolean hasReceivedPreviousResponse = true;
    /**
     * Static, so it is shared by every instance. It is the longest a queued search may wait before
     * it is dropped without any callback.
     */
    protected static long EXPIRATION_TIME_MILLIS = 4000;
    protected boolean crsRequestBBoxes = false;
    protected boolean crsEmbedCustom = true;
    protected boolean crsEmbedTrackingData = true;

    public CRSConnect(){
        // Creates the HttpClient to be used for the requests
        BasicHttpParams params = new BasicHttpParams();
        // Plain sockets serve port 80 and the default SSL factory serves 443. The thread-safe
        // connection manager lets the client be used from the network thread.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        SSLSocketFactory sslSocketFactory = SSLSocketFactory.getSocketFactory(); // no changes needed for SSL support
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        mHttpClient = new DefaultHttpClient(cm, params);

        // The thread starts here, so requests can be queued before a handler is set. Without a
        // handler, though, connect() drops them.
        setupNetworkThread();
    }

    /**
     * Starts a thread to handle network request and bind it to a handler
     */
    void setupNetworkThread() {
        mNetworkThread = new HandlerThread("NetworkThread");
        mNetworkThread.start();

        mNetworkThreadHandler = new Handler(mNetworkThread.getLooper());
    }

    /**
     * Set a custom search url. Useful for debugging purpose
     * @param url   custom search url to use
     */
    public void setSearchUrl(String url) {
        searchUrl = url;
    }

    /**
     * Set a custom connect url. Useful for debugging purpose
     * @param url   custom connect url to use
     */
    public void setConnectUrl(String url) {
        connectUrl = url;
    }

    /**
     * Setup the connection handler. Every request to CRS will return the corresponding response here
     *
     * @param connectHandler Target handler for response callbacks
     */
    public void setCRSConnectHandler(CRSConnectHandler connectHandler) {
        mCrsConnectHandler = connectHandler;

        // Starts another network thread and handler; the former one ends once it has run what it
        // already holds. Later requests go to the new queue, and clearPendingRequests only reaches
        // this newest one.
        mNetworkThread.quitSafely();
        setupNetworkThread();
    }

    /**
     * Sends an async request to CRS to generate a timestamp.
     * Since the token is sent at this point, this is a good test to check that the token is
     * properly configured.
     */
    public void connect(String token) {
        if (mNetworkThreadHandler == null) {
            CLog.e("CRSConnect is not fully initialized. Probably setCRSConnectHandler() has not been called.");
            return;
        }

        // With no handler the result would have nowhere to go, so nothing is queued and nothing is
        // logged.
        if (mCrsConnectHandler != null)
            mNetworkThreadHandler.post(new ConnectRunnable(token));
    }

    /**
     * Launches an asynchronous search request to the CRS
     * Processes the image to fit CRS requirements.
     */
    private void search(String token, File image){
        // A null processed image is reported to the handler as a failed SEARCH_REQUEST, and
        // nothing is queued.
        ByteArrayOutputStream processedImage = UtilsImage.processPicture(image.getPath());
        if(isImageValid(processedImage)) searchProcessedImage(token, processedImage);
    }

    /**
     * Launches an asynchronous search request to the CRS
     */
    private void search(String token, TornedexImage image){
        // The bytes are sent as the image holds them; processPicture is not applied.
        ByteArrayOutputStream processedImage = image.getByteArrayOutputStream();
        if(isImageValid(processedImage)) searchProcessedImage(token, processedImage);
    }

    /**
     * Launches an asynchronous search request to the CRS
     * Processes the image to fit CRS requirements.
     */
    private void search(String token, Bitmap image){
        ByteArrayOutputStream processedImage = UtilsImage.processPicture(image);
        if(isImageValid(processedImage)) searchProcessedImage(token, processedImage);
    }

    /**
     * Launches an asynchronous search request to the CRS
     * @param token The collection token
     * @param image image to be searched through CRS. Accepts File, Bitmap or TornedexImage objects
     */
    public void search(String token, Object image) {
        if (mNetworkThreadHandler == null) {
            CLog.e("CRSConnect is not fully initialized. Probably setCRSConnectHandler() has not been called.");
            return;
        }

        // A null handler or token is only logged. A null image is also reported to the handler as
        // a failed SEARCH_REQUEST.
        if (objectsNotNull(mCrsConnectHandler, image, token)) {
            // Counted before the type dispatch, so unsupported types and rejected images are
            // included.
            numSearchesTried++;
            if(image instanceof TornedexImage){     // if TornedexImage
                this.search(token, (TornedexImage) image);
            } else if(image instanceof File){       // if file
                this.search(token, (File) image);
            } else if(image instanceof Bitmap){     // if Bitmap
                this.search(token, (Bitmap) image);
            } else {
                CLog.e("Search with invalid object type. Accepts TornedexImage, Bitmap or File");
            }
        }
    }

    /**
     * Launches an Asynchronous search with any already processed image
     */
    private void searchProcessedImage(String token, ByteArrayOutputStream processedImage){
        // The timestamp is taken at enqueue time, so time spent waiting behind earlier requests
        // counts toward expiry.
        mNetworkThreadHandler.post(new SearchRunnable(token, processedImage, System.currentTimeMillis()));
    }

    class SearchRunnable implements Runnable {
        private String mToken;
        private ByteArrayOutputStream mProcessedImage;
        private long mTimestamp;

        SearchRunnable(String token, ByteArrayOutputStream processedImage, long timestamp) {
            mToken = token;
            mProcessedImage = processedImage;
            mTimestamp = timestamp;
        }

        @Override
        public void run() {
            // Example: posted at 10000 ms and run at 14500 ms gives 4500, which is over 4000, so
            // the search is skipped without a callback.
            long millisPassed = System.currentTimeMillis() - mTimestamp;
            if (millisPassed <= EXPIRATION_TIME_MILLIS)
                searchSync(mToken, mProcessedImage);
            else {
                CLog.d("Search petition expired");
            }
        }
    }

    class ConnectRunnable implements Runnable {
        private String mToken;

        ConnectRunnable(String token) {
            mToken = token;
        }

        @Override
        public void run() {
            connectSync(mToken);
        }
    }

    /**
     * Check if all objects needed for a search are present to perform a valid search
     * @param handler   CRSConnectHandler to handle the result of the search. Null is not acceptable
     * @param image     Object to search. Null is not acceptable
     * @param token     CollectionToken to search the object into
     * @return true if everything is valid
     */
    private boolean objectsNotNull(CRSConnectHandler handler, Object image, String token) {
        // Checks the field rather than the parameter. Both hold the same value when called from
        // search().
        if (mCrsConnectHandler == null) {
            CLog.e("Tornedex SDK", "You need to setup a TornedexResponseHandler before performing search");
            return false;
        }
        if (image == null) {
            CLog.e("Tornedex SDK", "Unable to search because image param is null");
            Exception e = new Exception("Image cannto be null for search");
            mCrsConnectHandler.requestFailedResponse(Request.SEARCH_REQUEST, e);
            return false;
        }
        if (token == null) {
            CLog.e("Tornedex SDK", "Unable to search because token param is null");
            return false;
        }
        return true;
    }

    /**
     * Check if processed image is valid
     * @return true if it's valid
     */
    private boolean isImageValid(ByteArrayOutputStream image){
        // Only null counts as invalid; an empty stream passes and is sent.
        if(image == null){
            Exception e = new Exception("Invalid or empty image received");
            mCrsConnectHandler.requestFailedResponse(Request.SEARCH_REQUEST, e);
            return false;
        } else{
            return true;
        }
    }

    /**
     * CONNECT
     * Performs a synchronous call to CRS to generate a timestamp
     * Uses onPostExecuteSync method
     *
     * @param token the collection token
     */
    protected void connectSync(String token) {
        CLog.d("Tornedex SDK", "Connecting to the server...");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
        nameValuePairs.add(new BasicNameValuePair("token", token));
        HttpPost request = new HttpPost(connectUrl);
        String stringResponse = null;

        try {
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response  = mHttpClient.execute(request);

            // Returns with no callback, leaving the handler without a completion or failure for
            // this request.
            if (response == null)
                return;

            StatusLine status = response.getStatusLine();
            stringResponse    = EntityUtils.toString(response.getEntity());

            CLog.i("Tornedex SDK", "Received response: '" + stringResponse + "'");
            // A body that is not JSON throws here and reaches the handler as a failed
            // CONNECT_REQUEST.
            JSONObject json   = new JSONObject(stringResponse);
            // Any status code is passed through, not only 2xx. The handler has to inspect it.
            onPostExecuteSync(Request.CONNECT_REQUEST, new Pair(status.getStatusCode(), json));
        } catch (Exception e) {
            onPostExecuteSync(Request.CONNECT_REQUEST, e);
        }
    }

    /**
     * SEARCH ---
     * Performs a synchronous call to CRS
     * Uses onPostExecuteSync method
     *
     * @param collectionToken the collection token
     * @param picture image to be searched through CRS
     */
    protected void searchSync(String collectionToken, ByteArrayOutputStream picture) {
        String stringResponse = null;

        try {
            // Setup the POST parameters
            MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The token and image parts are always sent. The optional flags are sent as the string
            // "true" only when enabled, and an absent part means off.
            multipartEntity.addPart("token", new StringBody(collectionToken));
            multipartEntity.addPart("image", new ByteArrayBody(picture.toByteArray(), "query.img"));

            if (crsRequestBBoxes)
                multipartEntity.addPart("bboxes", new StringBody("true"));

            if (crsEmbedCustom)
                multipartEntity.addPart("embed_custom", new StringBody("true"));

            if (crsEmbedTrackingData)
                multipartEntity.addPart("embed_tracking", new StringBody("true"));

            HttpPost request = new HttpPost(searchUrl);
            request.setEntity(multipartEntity);
            // A String result only logs a warning in onPostExecuteSync. The request below is still
            // sent.
            if (!hasReceivedPreviousResponse) {
                onPostExecuteSync(Request.SEARCH_REQUEST, "Unable to search the given image: Tornedex is busy");
            }

            // Stays false until onPostExecuteSync receives a Pair or an Exception for this
            // request.
            hasReceivedPreviousResponse = false;
            numSearchesDone++;
            CLog.i("Searching image in the server...");
            HttpResponse response  = mHttpClient.execute(request);

            if (response == null)
                return;

            StatusLine status = response.getStatusLine();
            stringResponse    = EntityUtils.toString(response.getEntity());
            JSONObject jsonResponse = new JSONObject(stringResponse);
            onPostExecuteSync(Request.SEARCH_REQUEST, new Pair(status.getStatusCode(), jsonResponse));
        } catch (Exception e) {
            onPostExecuteSync(Request.SEARCH_REQUEST, e);
        }
    }

    /**
     * Returns the response to the corresponding CRSConnectHandler callback (if defined).
     *  requestCode describes the type of request that succeded or failed.
     *
     *  Note that, even though there has been a valid response from the server, it can still have
     *  a status code different to 2xx (this only indicates that the request was right, but server
     *  did not obey the request)
     */
    @SuppressWarnings("unchecked")
    protected void onPostExecuteSync(int requestCode, Object response) {
        // A String is a status note: it is logged with no callback, and the busy flag is left
        // unchanged. A Pair means completed; anything else is cast to Exception and reported as
        // failed.
        if (response instanceof String) {
            CLog.w((String) response);
        } else {
            hasReceivedPreviousResponse = true;

            if (mCrsConnectHandler != null) {
                if (response instanceof Pair) {
                    int responseCode = ((Pair<Integer, JSONObject>) response).first;
                    JSONObject responseBody = ((Pair<Integer, JSONObject>) response).second;
                    mCrsConnectHandler.requestCompletedResponse(requestCode, responseCode, responseBody);
                } else {
                    Exception responseException = (Exception) response;
                    mCrsConnectHandler.requestFailedResponse(requestCode, responseException);
                }
            }
        }
    }

    /** Cancels all requests pending in the Network thread queue */
    protected void onAppPause() {
        clearPendingRequests();
    }

    protected void onAppResume() {
    }


    /** Clears the pending tasks in the Network thread queue */
    void clearPendingRequests() {
        if (mNetworkThreadHandler != null) {
            // A null token removes every queued connect and search, so none of them gets a
            // callback. A request already executing still finishes.
            mNetworkThreadHandler.removeCallbacksAndMessages(null);
        }
    }


}
