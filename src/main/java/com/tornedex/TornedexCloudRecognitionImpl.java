/*
 * Bridges the public cloud recognition API to a CRSConnect: setters and searches are forwarded to
 * it, and its callbacks are re-posted to the main looper before reaching the
 * TornedexResponseHandler. While finding, a self-repeating step asks the SDK camera for a picture
 * every mFramePeriodMillis. The camera delivers it to requestImageReceived, which searches it with
 * the stored collection token. setCRSConnect must come first, since the URL, flag and search
 * methods dereference mCRSConnect.
 */
package com.tornedex;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK cloud recognition: sends the requests through its {@link CRSConnect} and answers the
 * {@link TornedexResponseHandler} on the main thread. Its finder searches camera pictures.
 */
class TornedexCloudRecognitionImpl extends TornedexCloudRecognition implements CRSConnectHandler, TornedexImageHandler {
    private CRSConnect mCRSConnect = null;
    private TornedexResponseHandler mResponseHandler = null;
    private TornedexCloudRecognitionItemFactory mItemsFactory = new TornedexCloudRecognitionItemFactory();
    private String mCollectionToken = null;
    /**
     * Delay between finder pictures; 1000 ms until setFinderFramerate changes it.
     */
    private long mFramePeriodMillis = 1000;
    private boolean mFinding = false;
    /**
     * Bound to the main looper, so finder steps and response callbacks all run on the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /** Asks the camera for a picture once a frame period while the finder runs */
    private final Runnable mFinderStep = new Runnable() {
        @Override
        public void run() {
            TornedexSDK.getCamera().takePicture();
            // Reschedules itself, so the single post from startFinding keeps the loop going until
            // stopFinding removes it.
            mMainHandler.postDelayed(this, mFramePeriodMillis);
        }
    };

    void onAppPause() {
        if (mCRSConnect != null)
            mCRSConnect.onAppPause();
    }

    void onAppResume() {
        if (mCRSConnect != null)
            mCRSConnect.onAppResume();
    }

    @Override
    public void setCRSConnect(CRSConnect crsc) {
        mCRSConnect = crsc;
        mCRSConnect.setCRSConnectHandler(this);
    }

    @Override
    public void setResponseHandler(TornedexResponseHandler responseHandler) {
        mResponseHandler = responseHandler;
    }

    @Override
    public void setSearchUrl(String searchUrl) {
        mCRSConnect.setSearchUrl(searchUrl);
    }

    @Override
    public void setConnectUrl(String connectUrl) {
        mCRSConnect.setConnectUrl(connectUrl);
    }

    @Override
    public void setCollectionToken(String collectionToken) {
        mCollectionToken = collectionToken;
    }

    @Override
    public boolean setFinderFramerate(float framerate) {
        if (framerate <= 0)
            return false;
        // The period is the inverse of the rate: 4 frames per second gives 250 ms, 0.5 gives 2000
        // ms; zero or negative rates are refused and leave the period unchanged.
        mFramePeriodMillis = (long) (1000 / framerate);
        return true;
    }

    @Override
    public void setItemsFactory(TornedexCloudRecognitionItemFactory factory) {
        mItemsFactory = factory;
    }

    @Override
    public void setRequestBBoxes(boolean requestBBoxes) {
        mCRSConnect.crsRequestBBoxes = requestBBoxes;
    }

    @Override
    public void setEmbedCustom(boolean embedCustom) {
        mCRSConnect.crsEmbedCustom = embedCustom;
    }

    @Override
    public void startFinding() {
        if (mFinding)
            return;
        mFinding = true;
        TornedexSDK.getCamera().setImageHandler(this);
        mMainHandler.post(mFinderStep);
    }

    @Override
    public void stopFinding() {
        mFinding = false;
        // A picture already requested may still arrive after this; requestImageReceived drops it
        // because mFinding is now false.
        mMainHandler.removeCallbacks(mFinderStep);
    }

    @Override
    public void requestImageReceived(TornedexImage image) {
        if (mFinding)
            mCRSConnect.search(mCollectionToken, image);
    }

    @Override
    public void connect(String token) {
        mCRSConnect.connect(token);
    }

    @Override
    public void searchWithImage(String token, TornedexImage image) {
        mCRSConnect.search(token, image);
    }

    @Override
    public void searchWithImage(String token, File image) {
        mCRSConnect.search(token, image);
    }

    @Override
    public void searchWithImage(String token, Bitmap image) {
        mCRSConnect.search(token, image);
    }

    @Override
    public void requestFailedResponse(final int requestCode, final Exception e) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResponseHandler != null)
                    mResponseHandler.requestFailedResponse(requestCode, new TornedexSDKException(0, e.getMessage()));
            }
        });
    }

    @Override
    public void requestCompletedResponse(final int requestCode, final int responseCode, final JSONObject responseBody) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mResponseHandler == null)
                    return;
                // Any status outside 200 to 299 fails: 404 gives 4 and fails, 201 gives 2 and
                // succeeds.
                if (responseCode / 100 != 2) {
                    JSONObject error = responseBody.optJSONObject("error");
                    // Prefers the server's error.message; without an error object the whole body
                    // becomes the message.
                    String message = error != null ? error.optString("message") : responseBody.toString();
                    mResponseHandler.requestFailedResponse(requestCode, new TornedexSDKException(responseCode, message));
                } else if (requestCode == CRSConnect.Request.CONNECT_REQUEST) {
                    mResponseHandler.connectCompleted();
                } else {
                    mResponseHandler.searchCompleted(parseResults(responseBody.optJSONArray("results")));
                }
            }
        });
    }

    /** Makes the items of the results; a result that does not parse is left out */
    private ArrayList<TornedexCloudRecognitionItem> parseResults(JSONArray results) {
        ArrayList<TornedexCloudRecognitionItem> items = new ArrayList<TornedexCloudRecognitionItem>();
        // A missing results array gives an empty list rather than an error.
        for (int i = 0; results != null && i < results.length(); i++) {
            try {
                items.add(mItemsFactory.itemFromJSONObject(results.getJSONObject(i)));
            } catch (Exception e) {
                CLog.e("Invalid search result: " + e.getMessage());
            }
        }
        return items;
    }
}
