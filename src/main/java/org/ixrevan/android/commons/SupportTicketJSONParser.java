/*
 * Converts a ticket's "messages" array into SupportItem objects in array order, one per message.
 */
package org.ixrevan.android.commons;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the messages of a ticket from misc/support_show's "messages" array.
 */
public class SupportTicketJSONParser {
    public List<SupportItem> parse(JSONArray messages) throws JSONException {
        List<SupportItem> items = new ArrayList<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.getJSONObject(i);
            // Messages carry no id here, so each gets 0; the author's name goes into title, the
            // field SupportTicketAdapter shows in R.id.title.
            items.add(new SupportItem(0, item.getString("user_name"), item.getString("text"), item.getString("date")));
        }
        return items;
    }
}
