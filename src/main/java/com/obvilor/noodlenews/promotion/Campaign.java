/*
 * Builds one campaign from a feed object, which must have an id and a creatives array. Only image
 * and video creatives are kept, as VisualCreative objects that receive this campaign, and they can
 * be found by id.
 */
package com.obvilor.noodlenews.promotion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {

    public final int id;
    private final List<Creative> mCreatives = new ArrayList<>();

    public Campaign(JSONObject src) throws JSONException {
        id = src.getInt("id");
        JSONArray creatives = src.getJSONArray("creatives");
        for (int i = 0; i < creatives.length(); i++) {
            JSONObject creative = creatives.getJSONObject(i);
            Creative.Type type = Creative.Type.fromString(creative.optString("type"));
            // Only image and video creatives have a class; other types are skipped.
            if (type == Creative.Type.IMAGE || type == Creative.Type.VIDEO) {
                mCreatives.add(new VisualCreative(type, this, creative));
            }
        }
    }

    /**
     * Returns null both for unknown ids and for creatives of skipped types, such as a native
     * creative in the feed.
     */
    public Creative getCreativeById(int id) {
        for (Creative c : mCreatives) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }
}
