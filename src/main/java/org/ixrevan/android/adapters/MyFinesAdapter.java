/*
 * Binds each MyFinesItem to a row of the given layout, writing its task, sum and date as text,
 * while ArrayAdapter holds the list itself.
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
import org.ixrevan.android.commons.MyFinesItem;

/**
 * Rows of fines the user issued.
 */
public class MyFinesAdapter extends ArrayAdapter<MyFinesItem> {
    private final int resource;

    public MyFinesAdapter(Context context, int resource, List<MyFinesItem> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled convertView is refilled instead of inflated again, so every field of the row
        // has to be set on each call, or text of an earlier item would stay on screen.
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        MyFinesItem item = getItem(position);
        ((TextView) v.findViewById(R.id.task)).setText(item.getTask());
        ((TextView) v.findViewById(R.id.sum)).setText(item.getSum());
        ((TextView) v.findViewById(R.id.date)).setText(item.getDate());
        return v;
    }
}
