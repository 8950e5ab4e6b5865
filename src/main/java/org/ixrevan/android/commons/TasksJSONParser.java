/*
 * Turns a reply's "data" array into Task objects in array order, one per entry.
 */
package org.ixrevan.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the tasks of a reply's "data" array.
 */
public class TasksJSONParser {
    public List<Task> parse(JSONObject reply) throws JSONException {
        JSONArray data = reply.getJSONArray("data");
        List<Task> tasks = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            // The server's "object" becomes the task's link and "all_count" its count; any missing
            // key throws JSONException and fails the whole list.
            tasks.add(new Task(item.getString("id"), item.getString("object"), item.getString("reward"),
                    item.getString("done"), item.getString("all_count")));
        }
        return tasks;
    }
}
