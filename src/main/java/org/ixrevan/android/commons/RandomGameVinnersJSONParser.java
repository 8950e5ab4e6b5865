/*
 * Builds RandomGameVinner objects in array order from the "vinners" array of the data object it is
 * given, taking name, sum and date of each entry.
 */
package org.ixrevan.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the past winners from the "vinners" array of games/list_random's data.
 */
public class RandomGameVinnersJSONParser {
    public List<RandomGameVinner> parse(JSONObject data) throws JSONException {
        // Expects the data object, not the whole reply; without a "vinners" array, or with an
        // entry missing a key, JSONException is thrown and nothing is returned.
        JSONArray vinners = data.getJSONArray("vinners");
        List<RandomGameVinner> items = new ArrayList<>();
        for (int i = 0; i < vinners.length(); i++) {
            JSONObject item = vinners.getJSONObject(i);
            items.add(new RandomGameVinner(item.getString("name"), item.getString("sum"), item.getString("date")));
        }
        return items;
    }
}
