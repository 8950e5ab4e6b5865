/*
 * Builds MyFinesItem objects, one per entry of a reply's "data" array and in the same order, from
 * their task, sum and date.
 */
package org.ixrevan.android.parsers;

import java.util.ArrayList;
import java.util.List;

import org.ixrevan.android.commons.MyFinesItem;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the fines of a reply's "data" array.
 */
public class MyFinesJsonParser {
    public List<MyFinesItem> parse(JSONObject reply) throws JSONException {
        JSONArray data = reply.getJSONArray("data");
        List<MyFinesItem> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // Any entry lacking one of the three keys throws JSONException and fails the whole
            // list.
            items.add(new MyFinesItem(item.getString("task"), item.getString("sum"), item.getString("date")));
        }
        return items;
    }
}
