/*
 * Exercises TornedexARItem parsing, the content factory hook and content visibility, plus the item
 * factory's choice of class, on results built from compact JSON strings.
 */
package com.tornedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TornedexARItemTest {
    /** A search result whose item has the given content (JSON with ' for ") */
    static JSONObject result(String content) throws Exception {
        // Single quotes are swapped for double quotes before parsing; a null content leaves the
        // item without a "content" key.
        return new JSONObject(("{'item': {'name': 'poster'" + (content == null ? "" : ", 'content': " + content) + "}}").replace('\'', '"'));
    }

    static TornedexARItem item(String content) throws Exception {
        return new TornedexARItem(result(content));
    }

    @After
    public void restoreFactory() {
        // The content factory is static, so it is reset after each test to keep a custom factory
        // from leaking into others.
        TornedexARItem.setContentFactory(new TornedexTrackingContentFactory());
    }

    @Test
    public void readsTheValidContentsOfItsVersion() throws Exception {
        // Version 1 reads contents; versions 2 and 7 read contents_v2, where the entry without
        // type and the number 5 are dropped, leaving a and b.
        String contents = "'contents': [{'type': 'v1'}], 'contents_v2': [{'type': 'a'}, {}, 5, {'type': 'b'}]}";
        assertEquals(1, item("{'version': 1, " + contents).getContents().size());
        assertEquals("b", item("{'version': 2, " + contents).getContents().get(1).mContentJson.getString("type"));
        assertEquals(2, item("{'version': 7, " + contents).getContents().size());
        try {
            item("{" + contents);
            fail("a missing version is refused");
        } catch (TornedexSDKException expected) {
        }
    }

    @Test
    public void usesTheContentFactorySet() throws Exception {
        final TornedexTrackingContent custom = new TornedexTrackingContent(new JSONObject());
        TornedexARItem.setContentFactory(new TornedexTrackingContentFactory() {
            @Override
            public TornedexTrackingContent contentFromJSONObject(JSONObject contentJson) {
                return custom;
            }
        });
        assertSame(custom, item("{'version': 2, 'contents_v2': [{}]}").getContents().get(0));
    }

    @Test
    public void removedAndClearedContentsAreToldTrackingIsLost() throws Exception {
        TornedexARItem item = item("{'version': 2, 'contents_v2': [{'type': 'a'}, {'type': 'b'}]}");
        TornedexTrackingContent first = item.getContents().get(0);
        TornedexTrackingContent second = item.getContents().get(1);
        // Both contents are now shown; removal hides only the removed one, and clearing hides the
        // rest and empties the list.
        item.trackingStarted();
        item.removeContent(first);
        assertFalse(first.isShown());
        assertTrue(second.isShown());
        item.clearContents();
        assertFalse(second.isShown());
        assertTrue(item.getContents().isEmpty());
    }

    @Test
    public void theItemsFactoryMakesAnARItemOnlyForAnItemWithContent() throws Exception {
        TornedexCloudRecognitionItemFactory factory = new TornedexCloudRecognitionItemFactory();
        // The content here holds no contents at all, yet its presence alone makes an AR item.
        assertTrue(factory.itemFromJSONObject(result("{'version': 2}")) instanceof TornedexARItem);
        assertFalse(factory.itemFromJSONObject(result(null)) instanceof TornedexARItem);
        try {
            // With no item at all, the plain item constructor the factory falls back to refuses
            // the result.
            factory.itemFromJSONObject(new JSONObject());
            fail("a result without item is refused");
        } catch (TornedexSDKException expected) {
        }
    }
}
