/*
 * Shows each WriteOutFinesItem as a row of the given layout, with its link and its type in the
 * link and type text views; the item's id is kept on the item but not written to the row.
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
import org.ixrevan.android.commons.WriteOutFinesItem;

/**
 * Rows of the user's tasks whose performers can be fined.
 */
public class WriteOutFinesAdapter extends ArrayAdapter<WriteOutFinesItem> {
    private final int resource;

    public WriteOutFinesAdapter(Context context, int resource, List<WriteOutFinesItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating without attaching leaves the ListView to add the row, while a reused
        // convertView has both fields overwritten.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        WriteOutFinesItem item = getItem(position);
        ((TextView) v.findViewById(R.id.link)).setText(item.getLink());
        ((TextView) v.findViewById(R.id.type)).setText(item.getType());
        return v;
    }
}
