/*
 * Shows the messages of one ticket, each SupportItem as a row with title, text and date;
 * SupportTicketJSONParser fills the title with the message author's name, so R.id.title shows who
 * wrote it.
 */
package org.ixrevan.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.ixrevan.android.R;
import org.ixrevan.android.commons.SupportItem;

/**
 * Rows of a support ticket's messages.
 */
public class SupportTicketAdapter extends ArrayAdapter<SupportItem> {
    private final int resource;

    public SupportTicketAdapter(Context context, int resource, List<SupportItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row gets all three fields overwritten, so no text of an earlier message stays.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        SupportItem item = getItem(position);
        ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
        ((TextView) v.findViewById(R.id.text)).setText(item.getText());
        ((TextView) v.findViewById(R.id.date)).setText(item.getDate());
        return v;
    }
}
