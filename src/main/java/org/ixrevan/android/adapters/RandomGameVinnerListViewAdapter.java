/*
 * Shows each RandomGameVinner as a row of the given layout, with its name, sum and date written
 * into the name, sum and date text views; ArrayAdapter holds the list.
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
import org.ixrevan.android.commons.RandomGameVinner;

/**
 * Rows of the lottery's past winners.
 */
public class RandomGameVinnerListViewAdapter extends ArrayAdapter<RandomGameVinner> {
    private final int resource;

    public RandomGameVinnerListViewAdapter(Context context, int resource, List<RandomGameVinner> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params while leaving it to the ListView to attach the row itself.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        RandomGameVinner item = getItem(position);
        ((TextView) v.findViewById(R.id.name)).setText(item.getName());
        ((TextView) v.findViewById(R.id.sum)).setText(item.getSum());
        ((TextView) v.findViewById(R.id.date)).setText(item.getDate());
        return v;
    }
}
