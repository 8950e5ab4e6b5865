/*
 * Turns each MeFinesItem of the list into a row of the given layout, filling its task, sum and
 * date text views; ArrayAdapter keeps the list and supplies getItem.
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
import org.ixrevan.android.commons.MeFinesItem;

/**
 * Rows of fines charged to the user.
 */
public class MeFinesAdapter extends ArrayAdapter<MeFinesItem> {
    /**
     * The layout inflated when ListView offers no row to reuse; it must contain task, sum and date
     * TextViews, or findViewById returns null and setText throws.
     */
    private final int resource;

    public MeFinesAdapter(Context context, int resource, List<MeFinesItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        MeFinesItem item = getItem(position);
        ((TextView) v.findViewById(R.id.task)).setText(item.getTask());
        ((TextView) v.findViewById(R.id.sum)).setText(item.getSum());
        ((TextView) v.findViewById(R.id.date)).setText(item.getDate());
        return v;
    }
}
