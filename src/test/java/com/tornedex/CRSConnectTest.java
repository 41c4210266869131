/*
 * Runs CRSConnect against the local CRS server started by CRSStandIn, with this class as its
 * handler. Each callback pushes an array onto a blocking queue: request code then exception, or
 * request code, status and body. The test thread takes the arrays in order, waiting up to 20
 * seconds, so an answer's place in the queue shows which request produced it.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

@RunWith(RobolectricTestRunner.class)
public class CRSConnectTest implements CRSConnectHandler {
    private final LinkedBlockingQueue<Object[]> mAnswers = new LinkedBlockingQueue<>();
    private CRSConnect mCRSConnect;

    @Override
    public void requestFailedResponse(int requestCode, Exception e) {
        mAnswers.add(new Object[]{requestCode, e});
    }

    @Override
    public void requestCompletedResponse(int requestCode, int responseCode, JSONObject responseBody) {
        mAnswers.add(new Object[]{requestCode, responseCode, responseBody});
    }

    private Object[] answer() throws InterruptedException {
        // Gives null when nothing arrives within 20 seconds, and the caller's index access then
        // fails the test.
        return mAnswers.poll(20, TimeUnit.SECONDS);
    }

    /** Searches and answers the results of the completed search */
    private JSONArray search(Object image) throws Exception {
        mCRSConnect.search(CRSStandIn.TOKEN, image);
        Object[] answer = answer();
        assertEquals(CRSConnect.Request.SEARCH_REQUEST, answer[0]);
        assertEquals(200, answer[1]);
        return ((JSONObject) answer[2]).getJSONArray("results");
    }

    @Before
    public void setUp() throws Exception {
        // A fresh CRSConnect for each test, so flag changes in one test never reach another.
        mCRSConnect = CRSStandIn.connect();
        mCRSConnect.setCRSConnectHandler(this);
    }

    @Test
    public void searchFindsAReferenceAsBitmapFileOrImage() throws Exception {
        TornedexImage image = new TornedexImage(UtilsImage.processPicture(CRSStandIn.FLYER));
        assertEquals("Poster", search(CRSStandIn.POSTER).getJSONObject(0).getJSONObject("item").getString("name"));
        assertEquals("Poster", search(new File(CRSStandIn.POSTER_FILE)).getJSONObject(0).getJSONObject("item").getString("name"));
        assertEquals("Flyer", search(image).getJSONObject(0).getJSONObject("item").getString("name"));
        // A plain grey picture matches no reference and gives an empty results array, not an
        // error.
        assertEquals(0, search(CRSStandIn.neither()).length());
    }

    @Test
    public void imagesThatCannotBeSearchedFail() throws Exception {
        // Even a null image is answered with a callback for the search request.
        mCRSConnect.search(CRSStandIn.TOKEN, null);
        assertEquals(CRSConnect.Request.SEARCH_REQUEST, answer()[0]);
        mCRSConnect.search(CRSStandIn.TOKEN, new File("pom.xml"));
        Object[] answer = answer();
        assertEquals(CRSConnect.Request.SEARCH_REQUEST, answer[0]);
        // Slot 1 holds an Exception only for requestFailedResponse; a completed answer would hold
        // the integer status there.
        assertTrue(answer[1] instanceof Exception);

        // An unsupported type gets no callback: the next answer is the connect's
        mCRSConnect.search(CRSStandIn.TOKEN, "picture.png");
        mCRSConnect.connect(CRSStandIn.TOKEN);
        assertEquals(CRSConnect.Request.CONNECT_REQUEST, answer()[0]);
    }

    @Test
    public void theFlagsChooseWhatTheResultsHold() throws Exception {
        JSONObject result = search(CRSStandIn.POSTER).getJSONObject(0);
        // By default custom data is embedded in the item and no bounding box is returned.
        assertTrue(result.getJSONObject("item").has("custom"));
        assertFalse(result.has("bbox"));

        mCRSConnect.crsEmbedCustom = false;
        mCRSConnect.crsRequestBBoxes = true;
        result = search(CRSStandIn.POSTER).getJSONObject(0);
        assertFalse(result.getJSONObject("item").has("custom"));
        assertTrue(result.has("bbox"));
    }

    @Test
    public void aSearchQueuedTooLongIsDropped() throws Exception {
        // Runs the search task directly on the test thread, with an enqueue time 5 seconds in the
        // past; the test expects such an old task to be skipped without searching or answering.
        mCRSConnect.new SearchRunnable(CRSStandIn.TOKEN, UtilsImage.processPicture(CRSStandIn.POSTER), ShadowSystem.currentTimeMillis() - 5000).run();
        assertEquals(0, mCRSConnect.numSearchesDone);
        assertNull(mAnswers.poll());
    }

    @Test
    public void aNewHandlerEndsTheFormerNetworkThread() throws Exception {
        // Reflection reads the private network thread so the test can check that it ends.
        Field networkThread = CRSConnect.class.getDeclaredField("mNetworkThread");
        networkThread.setAccessible(true);
        Thread former = (Thread) networkThread.get(mCRSConnect);
        // Setting a handler again, even the same one, must end the former thread within two
        // seconds, and a connect made afterwards must still be answered.
        mCRSConnect.setCRSConnectHandler(this);
        former.join(2000);
        assertFalse(former.isAlive());
        mCRSConnect.connect(CRSStandIn.TOKEN);
        assertEquals(CRSConnect.Request.CONNECT_REQUEST, answer()[0]);
    }
}
