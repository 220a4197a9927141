/*
 * Checks that the shared feed JSON turns into campaigns and creatives with the expected fields,
 * JSON form and ordering. Also checks that the internal lookup follows whichever feed was set
 * last. Each test calls setFeed itself because the campaign list is static and shared across
 * tests.
 */
package com.obvilor.noodlenews.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvilor.noodlenews.NoodleNewsClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NoodleNewsClientTest {

    /**
     * Campaign 1 holds image 11, video 12 and native 13, which parsing drops. Campaign 2 holds
     * image 21, whose url is the text null, so it is not ready. Fields written as the text null
     * come out as null, and VisualCreativeTest reuses this feed.
     */
    static final String FEED = """
            [{"id": 1, "creatives": [
              {"id": 11, "type": "image_creative", "branded": true, "persistent": false,
               "positive_action": "https://example.com/offer", "positive_text": "Open",
               "negative_text": "null", "url": "file:///sdcard/offer.png"},
              {"id": 12, "type": "video_creative", "branded": false, "persistent": true,
               "positive_action": "null", "positive_text": "Watch", "negative_text": "Later",
               "url": "file:///sdcard/offer.mp4"},
              {"id": 13, "type": "native_creative"}]},
             {"id": 2, "creatives": [
              {"id": 21, "type": "image_creative", "branded": false, "persistent": false,
               "positive_action": "null", "positive_text": "null", "negative_text": "No",
               "url": "null"}]}]
            """;

    @Test
    public void feedIsReadIntoCampaignsAndCreatives() throws Exception {
        List<Campaign> campaigns = NoodleNewsClient.setFeed(FEED);
        assertEquals(2, campaigns.size());
        Creative image = campaigns.get(0).getCreativeById(11);
        Creative video = campaigns.get(0).getCreativeById(12);
        assertEquals(Creative.Type.IMAGE, image.type);
        assertEquals(Creative.Type.VIDEO, video.type);
        assertTrue(video instanceof VisualCreative);
        assertNull(campaigns.get(0).getCreativeById(13));
        assertNull(image.negativeText);
        assertNull(video.positiveAction);
        assertTrue(image.isReady());
        assertFalse(campaigns.get(1).getCreativeById(21).isReady());
        assertNull(campaigns.get(1).getCreativeById(21).positiveText);

        // toString gives JSON with the id under nnid and the branded flag under is_branded. Null
        // fields such as negative_text are left out.
        JSONObject json = new JSONObject(image.toString());
        assertEquals(11, json.getInt("nnid"));
        assertEquals("image_creative", json.getString("type"));
        assertEquals("https://example.com/offer", json.getString("positive_action"));
        assertTrue(json.getBoolean("is_branded"));
        assertFalse(json.has("negative_text"));

        // Creatives sort by ascending order, so the video with 2 comes before the image with 5.
        image.order = 5;
        video.order = 2;
        List<Creative> sorted = new ArrayList<>(List.of(image, video));
        Collections.sort(sorted);
        assertEquals(List.of(video, image), sorted);
    }

    @Test
    public void internalLookupFindsKnownCampaignsAndCreativesOnly() throws Exception {
        List<Campaign> campaigns = NoodleNewsClient.setFeed(FEED);
        // Creative.key supplies the key type that internal requires.
        NoodleNewsClient.Internal internal = NoodleNewsClient.internal(Creative.key);
        assertSame(campaigns.get(1), internal.getCampaignById(2));
        assertSame(campaigns.get(0).getCreativeById(12), internal.getCampaignById(1).getCreativeById(12));
        assertNull(internal.getCampaignById(1).getCreativeById(99));
        assertNull(internal.getCampaignById(99));

        // The Internal object taken before the new feed now searches the new list, so campaign 2
        // is gone.
        NoodleNewsClient.setFeed("[{\"id\": 1, \"creatives\": []}]");
        assertNull(internal.getCampaignById(2));
    }
}
