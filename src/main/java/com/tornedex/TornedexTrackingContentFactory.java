/*
 * Builds a plain TornedexTrackingContent from each content object; null objects and objects
 * without a "type" key are refused with error code 3.
 */
package com.tornedex;

import org.json.JSONObject;

/**
 * Makes the {@link TornedexTrackingContent} of an AR item. Subclass it to parse custom contents.
 */
public class TornedexTrackingContentFactory {
    /** Version of the contents being parsed, set by the item */
    int mContentsVersion = 2;

    /**
     * Parses a content
     * @param contentJson the content to be parsed
     * @return the content
     * @throws TornedexSDKException if the object is null or has no type
     */
    public TornedexTrackingContent contentFromJSONObject(JSONObject contentJson) throws TornedexSDKException {
        // The version appears only in the error message; parsing is the same for every version.
        if (contentJson == null || !contentJson.has("type"))
            throw new TornedexSDKException(3, "Content without type (contents version " + mContentsVersion + ")");
        return new TornedexTrackingContent(contentJson);
    }
}
