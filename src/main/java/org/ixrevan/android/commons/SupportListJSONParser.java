/*
 * Converts misc/support_list's "questions" array into SupportItem tickets in array order, using
 * id, theme as title and date.
 */
package org.ixrevan.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tickets of misc/support_list's "questions" array.
 */
public class SupportListJSONParser {
    public List<SupportItem> parse(JSONArray questions) throws JSONException {
        List<SupportItem> items = new ArrayList<>();
        for (int i = 0; i < questions.length(); i++) {
            JSONObject item = questions.getJSONObject(i);
            // The list carries no text per ticket, so an empty string fills that field; getInt
            // throws if id is missing or not numeric.
            items.add(new SupportItem(item.getInt("id"), item.getString("theme"), "", item.getString("date")));
        }
        return items;
    }
}
