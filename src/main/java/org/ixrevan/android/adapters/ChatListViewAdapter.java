/*
 * Binds chat messages to rows of the given layout, filling user name, text and date from each
 * ChatMessage. The list given to the constructor goes to ArrayAdapter and is also kept in items,
 * so both refer to one collection. Every bind sets all three fields, so a recycled row keeps no
 * text from an earlier message.
 */
package org.ixrevan.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.ixrevan.android.R;
import org.ixrevan.android.commons.ChatMessage;

/**
 * Rows of the chat. getItems() is the live list behind the adapter, so messages added to it show
 * after notifyDataSetChanged.
 */
public class ChatListViewAdapter extends ArrayAdapter<ChatMessage> {
    private final int resource;
    private final List<ChatMessage> items;
    private ListView listView;

    public ChatListViewAdapter(Context context, int resource, List<ChatMessage> items) {
        super(context, resource, items);
        this.resource = resource;
        this.items = items;
    }

    public List<ChatMessage> getItems() {
        return items;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the list offers one; otherwise the row is inflated with
        // attachToRoot false, so the list view adds it itself under the parent's layout params.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // getItem reads from the same list that items refers to.
        ChatMessage item = getItem(position);
        ((TextView) v.findViewById(R.id.user_name)).setText(item.getUserName());
        ((TextView) v.findViewById(R.id.text)).setText(item.getText());
        ((TextView) v.findViewById(R.id.date)).setText(item.getDate());
        return v;
    }
}
