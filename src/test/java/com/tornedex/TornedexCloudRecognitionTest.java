/*
 * Drives the SDK's cloud recognition against CRSStandIn through a CRSConnect, with the test itself
 * as the response handler. Each callback is turned into a short string in mAnswers. answer() pumps
 * the main looper until one arrives, so callbacks are expected to be posted to the main thread.
 * The tests cover the collection token check, items built by a replaceable factory, the camera
 * finder and its stop, and the cancelling of pending requests when the activity pauses.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TornedexCloudRecognitionTest implements TornedexResponseHandler {
    private final TornedexCloudRecognition mCloudRecognition = TornedexSDK.getCloudRecognition();
    private CRSConnect mCRSConnect;
    private final ArrayList<String> mAnswers = new ArrayList<>();

    public void connectCompleted() {
        mAnswers.add("connected");
    }

    public void searchCompleted(ArrayList<TornedexCloudRecognitionItem> results) {
        TornedexCloudRecognitionItem first = results.isEmpty() ? null : results.get(0);
        // Only the first result is recorded: its name, with " (AR)" when it is a TornedexARItem.
        // An empty list is recorded as "nothing".
        mAnswers.add(first == null ? "nothing" : first.getItemName() + (first instanceof TornedexARItem ? " (AR)" : ""));
    }

    public void requestFailedResponse(int requestCode, TornedexSDKException error) {
        mAnswers.add("failed " + error.getErrorCode());
    }

    /** Runs the main looper until the next answer comes */
    private String answer() throws InterruptedException {
        // Up to 1000 rounds of 20 ms, about 20 seconds, give the background requests time to post
        // their answer. If none comes, remove(0) throws IndexOutOfBoundsException, which fails the
        // test.
        for (int i = 0; i < 1000 && mAnswers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mAnswers.remove(0);
    }

    @Before
    public void setUp() throws Exception {
        mCRSConnect = CRSStandIn.connect();
        mCloudRecognition.setCRSConnect(mCRSConnect);
        mCloudRecognition.setResponseHandler(this);
        mCloudRecognition.setCollectionToken(CRSStandIn.TOKEN);
    }

    @After
    public void tearDown() {
        mCloudRecognition.stopFinding();
        // Undoes the refusing factory set in searchAnswersItemsMadeByTheItemsFactory.
        mCloudRecognition.setItemsFactory(new TornedexCloudRecognitionItemFactory());
    }

    @Test
    public void connectCompletesOnlyWithTheCollectionToken() throws Exception {
        mCloudRecognition.connect(CRSStandIn.TOKEN);
        assertEquals("connected", answer());
        mCloudRecognition.connect("another token");
        assertEquals("failed 403", answer());
    }

    @Test
    public void searchAnswersItemsMadeByTheItemsFactory() throws Exception {
        mCloudRecognition.searchWithImage(CRSStandIn.TOKEN, CRSStandIn.POSTER);
        assertEquals("Poster (AR)", answer());
        // Every result now fails to become an item, and the search answers with an empty list
        // ("nothing") instead of a failure.
        mCloudRecognition.setItemsFactory(new TornedexCloudRecognitionItemFactory() {
            @Override
            public TornedexCloudRecognitionItem itemFromJSONObject(JSONObject resultJson) throws TornedexSDKException {
                throw new TornedexSDKException(3, "refused");
            }
        });
        mCloudRecognition.searchWithImage(CRSStandIn.TOKEN, CRSStandIn.POSTER);
        assertEquals("nothing", answer());
    }

    @Test
    public void theFinderSearchesCameraPicturesUntilStopped() throws Exception {
        Robolectric.buildActivity(TestActivity.class).setup();
        // A frame rate of 0 is refused with false; 10 is accepted.
        assertFalse(mCloudRecognition.setFinderFramerate(0));
        assertTrue(mCloudRecognition.setFinderFramerate(10));
        mCloudRecognition.startFinding();
        CameraFrames.show(CRSStandIn.POSTER);
        assertEquals("Poster (AR)", answer());

        mCloudRecognition.stopFinding();
        int searches = mCRSConnect.numSearchesTried;
        CameraFrames.show(CRSStandIn.POSTER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(searches, mCRSConnect.numSearchesTried);
    }

    @Test
    public void pausingTheAppCancelsPendingRequests() throws Exception {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        // A loopback socket with a backlog of 1 accepts the first connect but never answers it, so
        // that request and the second one stay pending while the activity pauses. The test expects
        // a single "failed 0" answer, and after half a second more no late answer.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            mCRSConnect.setConnectUrl("http://127.0.0.1:" + silent.getLocalPort());
            mCloudRecognition.connect(CRSStandIn.TOKEN);
            try (Socket first = silent.accept()) {
                mCloudRecognition.connect(CRSStandIn.TOKEN);
                controller.pause();
            }
        }
        assertEquals("failed 0", answer());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mAnswers.isEmpty());
    }
}
