/*
 * Turns a reply's "data" array into ChatMessage objects in array order, taking id, user_name, text
 * and date from each entry.
 */
package org.ixrevan.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the messages of a chat reply's "data" array.
 */
public class ChatMessagesJSONParser {
    public List<ChatMessage> parse(JSONObject reply) throws JSONException {
        // A missing or non-array "data", or an entry lacking one of the four keys, throws
        // JSONException, so one bad entry fails the whole parse instead of being skipped.
        JSONArray data = reply.getJSONArray("data");
        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            messages.add(new ChatMessage(item.getString("id"), item.getString("user_name"),
                    item.getString("text"), item.getString("date")));
        }
        return messages;
    }
}
