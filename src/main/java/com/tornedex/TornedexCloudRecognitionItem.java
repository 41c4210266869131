/*
 * Wraps the "item" object of a search result and reads its fields from it; the constructor refuses
 * a result without one, using error code 2.
 */
package com.tornedex;

import org.json.JSONObject;

/**
 * An item found by the Cloud Recognition server
 */
public class TornedexCloudRecognitionItem {
    /**
     * Never null once constructed, so getters need no null check.
     */
    protected JSONObject mItem;

    /**
     * @param resultJson one of the results of a CRS search
     * @throws TornedexSDKException if the result holds no item
     */
    public TornedexCloudRecognitionItem(JSONObject resultJson) throws TornedexSDKException {
        mItem = resultJson.optJSONObject("item");
        if (mItem == null)
            throw new TornedexSDKException(2, "Search result without item");
    }

    /**
     * Get the name of the item
     * @return the item name
     */
    public String getItemName() {
        return mItem.optString("name");
    }
}
