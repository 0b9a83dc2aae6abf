/*
 * Indexes the server's ad list by each object's "slot" number, so a kiosk slot can look up its ad.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The ads of the kiosk's slots as the server lists them: [{"slot": 1, ...}, ...].
 */
public class AdProvider {

    private final Map<Integer, Ad> ads = new HashMap<Integer, Ad>();

    public AdProvider(JSONArray list) {
        // A null list gives a provider without ads.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // Entries without a "slot" go to slot 0, and a later entry with the same slot replaces
            // the earlier one. Items that are not objects are skipped.
            if (o != null) ads.put(o.optInt("slot"), new Ad(o));
        }
    }

    /** The ad of a slot (1 to 4), or null. */
    public Ad getAd(int slot) {
        return ads.get(slot);
    }
}
