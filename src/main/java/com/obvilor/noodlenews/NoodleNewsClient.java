/*
 * Parses a JSON array feed into Campaign objects and keeps the latest list in one static field.
 * Holders of a Creative.InternalKey look campaigns up by id through an Internal object. Lookups
 * find nothing until setFeed has run. Each setFeed replaces the whole list, so Internal objects
 * handed out earlier search the new campaigns.
 */
package com.obvilor.noodlenews;

import com.obvilor.noodlenews.promotion.Campaign;
import com.obvilor.noodlenews.promotion.Creative;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Holds the campaigns that the app hands over from its campaign feed.
 */
public class NoodleNewsClient {

    private static List<Campaign> sCampaigns = new ArrayList<>();

    /**
     * Replaces the known campaigns with those of the feed, a JSON array of campaigns, and returns
     * them.
     */
    public static List<Campaign> setFeed(String feed) throws JSONException {
        JSONArray src = new JSONArray(feed);
        List<Campaign> campaigns = new ArrayList<>();
        for (int i = 0; i < src.length(); i++) {
            campaigns.add(new Campaign(src.getJSONObject(i)));
        }
        // Assigned only after every campaign has parsed, so a JSONException from a bad entry
        // leaves the previous list in place.
        sCampaigns = campaigns;
        return campaigns;
    }

    /**
     * Only the holder of a Creative.InternalKey reaches the internal lookups.
     */
    public static Internal internal(Creative.InternalKey key) {
        return new Internal();
    }

    public static class Internal {
        private Internal() {}

        public Campaign getCampaignById(int id) {
            for (Campaign c : sCampaigns) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }
    }
}
