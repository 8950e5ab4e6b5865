/*
 * Converts a fines/tasks reply's "data" array into WriteOutFinesItem objects in array order.
 */
package org.ixrevan.android.parsers;

import java.util.ArrayList;
import java.util.List;

import org.ixrevan.android.commons.WriteOutFinesItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tasks of a fines/tasks reply's "data" array.
 */
public class WriteOutJsonParser {
    public List<WriteOutFinesItem> parse(JSONObject reply) throws JSONException {
        JSONArray data = reply.getJSONArray("data");
        List<WriteOutFinesItem> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // The server's "object" key becomes the link; the constructor takes id, type and link
            // in that order, so the arguments must not follow the key names.
            items.add(new WriteOutFinesItem(item.getString("id"), item.getString("type"), item.getString("object")));
        }
        return items;
    }
}
