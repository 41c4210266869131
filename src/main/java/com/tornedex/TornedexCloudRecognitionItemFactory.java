/*
 * Chooses the item class for a search result: an item carrying a "content" key becomes a
 * TornedexARItem, any other item a plain one.
 */
package com.tornedex;

import org.json.JSONObject;

/**
 * Makes the items of the CRS search results. Subclass it to make custom items.
 */
public class TornedexCloudRecognitionItemFactory {
    /**
     * Parses a CRS search result
     * @param resultJson the result to be parsed
     * @return a {@link TornedexARItem} if the item has content, a plain item otherwise
     * @throws TornedexSDKException if the result is not a valid item
     */
    public TornedexCloudRecognitionItem itemFromJSONObject(JSONObject resultJson) throws TornedexSDKException {
        JSONObject itemObj = resultJson.optJSONObject("item");
        if (itemObj != null && itemObj.has("content"))
            return new TornedexARItem(resultJson);
        return new TornedexCloudRecognitionItem(resultJson);
    }
}
