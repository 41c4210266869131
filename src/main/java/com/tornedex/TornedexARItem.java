package com.tornedex;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Represents an AR Item.
 *
 * An AR Item can be tracked and is composed of a set of {@link TornedexTrackingContent} elements.
 * By default ARItem elements will contain all the information related to an item that may be
 * tracked.
 */
public class TornedexARItem extends TornedexCloudRecognitionItem {
    private int mContentsVersion = 0;
    private ArrayList<TornedexTrackingContent> mContents;
    /**
     * Static, so one factory is shared by all items. setContentFactory affects every item parsed
     * afterwards.
     */
    private static TornedexTrackingContentFactory mContentFactory = new TornedexTrackingContentFactory();

    int mReferenceId = -1;
    TrackingResult mResult = null;
    boolean mIsTracked = false;

    public TornedexARItem(JSONObject itemJson) throws TornedexSDKException {
        super(itemJson);

        mContents = new ArrayList<TornedexTrackingContent>();

        JSONObject itemObj = itemJson.optJSONObject("item");
        JSONObject contentObj = itemObj.optJSONObject("content");

        if(contentObj != null)
            populateContents(contentObj);
    }

    /**
     * Setups the factory that will be used automatically when parsing TornedexTrackingContent
     * @param factory   the custom factory
     */
    public static void setContentFactory(TornedexTrackingContentFactory factory) {
        mContentFactory = factory;
    }

    /**
     * Parses the TornedexTrackingContent into this Item
     * @param contentJson the JSON object to be parsed
     * @throws TornedexSDKException if the version is not setup
     */
    private void populateContents(JSONObject contentJson) throws TornedexSDKException {
        // When parsing the contents check the version to know what data format to expect.
        JSONArray contentsJSON;
        // Missing version becomes -1 and throws, aborting the constructor. Version 1 reads
        // "contents". Version 2 and unknown versions read "contents_v2"; for example, version 3
        // logs a warning and reads "contents_v2".
        mContentsVersion = contentJson.optInt("version", -1);

        switch (mContentsVersion) {
            case -1:
                // Version tag missing
                throw new TornedexSDKException(1, "Contents version missing");
            case 1:
                CLog.w("Content version 1 will be deprecated soon. Update your contents to the new version");
                break;
            case 2:
                break;
            default:
                CLog.w("Content version mismatch.");
                // Default to latest version
                mContentsVersion = 2;
                break;
        }

        // Align the factory version
        mContentFactory.mContentsVersion = mContentsVersion;

        if (mContentsVersion == 1)
            contentsJSON = contentJson.optJSONArray("contents");
        else
            contentsJSON = contentJson.optJSONArray("contents_v" + this.mContentsVersion);

        // A missing array leaves the item with no contents and no error.
        if (contentsJSON == null)
            return;

        for (int i=0; i<contentsJSON.length(); i++) {
            // An invalid entry is logged and skipped; the remaining entries are still parsed.
            try {
                TornedexTrackingContent content = mContentFactory.contentFromJSONObject(contentsJSON.optJSONObject(i));
                mContents.add(content);
            } catch (TornedexSDKException e) {
                CLog.e("Invalid content for item " + getItemName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Adds a TornedexTrackingContent to this item
     * @param content the content to be added
     */
    public void addContent(TornedexTrackingContent content) {
        mContents.add(content);
    }

    /**
     * Removes the given TornedexTrackingContent
     * @param content the content to be removed
     */
    public void removeContent(TornedexTrackingContent content) {
        // Contents are told tracking is lost before removal. Unlike clearContents, their resources
        // are not cleared here.
        content.trackingLost();
        mContents.remove(content);
    }

    /** Removes and clear all the contents contained in this Item */
    public void clearContents() {
        for (TornedexTrackingContent content : mContents) {
            content.trackingLost();
            content.clearContentResources();
        }
        mContents.clear();
    }

    /**
     * Get the associated contents.
     * @return the list of contents
     */
    public ArrayList<TornedexTrackingContent> getContents() {
        // Returns the live list, so changes made by the caller change this item.
        return mContents;
    }

    protected void trackingStarted() {
        for (TornedexTrackingContent content : mContents)
            content.trackingStarted();
    }

    protected void trackingLost() {
        for (TornedexTrackingContent content : mContents)
            content.trackingLost();
    }
}
