/*
 * Example app: connects to the CRS whose base URL is in the crs system property, using the token
 * property both to connect and to search. When the connect completes it starts the finder. On the
 * first non-empty search it stops finding, hands every AR result to tracking and starts tracking.
 * Failed requests are only logged, so a failed connect leaves the finder off.
 */
package com.tornedex.example;

import android.util.Log;

import com.tornedex.CRSConnect;
import com.tornedex.TornedexARItem;
import com.tornedex.TornedexActivity;
import com.tornedex.TornedexCameraView;
import com.tornedex.TornedexCloudRecognition;
import com.tornedex.TornedexCloudRecognitionItem;
import com.tornedex.TornedexResponseHandler;
import com.tornedex.TornedexSDK;
import com.tornedex.TornedexSDKException;

import java.util.ArrayList;

/** Example app: finds the collection's items in the camera pictures and tracks the AR items */
public class ExampleActivity extends TornedexActivity implements TornedexResponseHandler {
    private final TornedexCloudRecognition mCloudRecognition = TornedexSDK.getCloudRecognition();

    @Override
    public void onPostCreate() {
        TornedexCameraView cameraView = new TornedexCameraView(this);
        setContentView(cameraView);
        setCameraView(cameraView);

        CRSConnect crsConnect = new CRSConnect();
        // Both URLs come from the one crs property and use the paths CRSServer serves. An unset
        // property gives URLs that begin with "null", because string concatenation turns the null
        // into that text.
        crsConnect.setConnectUrl(System.getProperty("crs") + "/v1/timestamp");
        crsConnect.setSearchUrl(System.getProperty("crs") + "/v1/search");
        mCloudRecognition.setCRSConnect(crsConnect);
        mCloudRecognition.setCollectionToken(System.getProperty("token"));
        mCloudRecognition.setResponseHandler(this);
        mCloudRecognition.connect(System.getProperty("token"));
    }

    @Override
    public void connectCompleted() {
        Log.i("Example", "Connected, finding");
        mCloudRecognition.startFinding();
    }

    @Override
    public void searchCompleted(ArrayList<TornedexCloudRecognitionItem> results) {
        // An empty answer keeps the finder running for later pictures.
        if (results.isEmpty())
            return;
        // Finding stops at the first hit. Results that are not TornedexARItem are only logged and
        // never tracked.
        mCloudRecognition.stopFinding();
        for (TornedexCloudRecognitionItem item : results) {
            Log.i("Example", "Found " + item.getItemName());
            if (item instanceof TornedexARItem)
                TornedexSDK.getTracking().addItem((TornedexARItem) item);
        }
        TornedexSDK.getTracking().startTracking();
    }

    @Override
    public void requestFailedResponse(int requestCode, TornedexSDKException error) {
        Log.e("Example", "Request " + requestCode + " failed (" + error.getErrorCode() + "): " + error.getMessage());
    }
}
