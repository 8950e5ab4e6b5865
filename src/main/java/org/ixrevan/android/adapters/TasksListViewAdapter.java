/*
 * Fills rows of the given layout from Task items: the link, the reward with a plus sign in front,
 * and the done and ordered counts as "done / count" only when the layout has a count view. One
 * adapter can thus serve layouts with or without that view.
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
import org.ixrevan.android.commons.Task;

/**
 * Rows of VK tasks: the link and the reward, and the done and ordered counts where the row has a
 * place for them.
 */
public class TasksListViewAdapter extends ArrayAdapter<Task> {
    private final int resource;
    private ListView listView;

    public TasksListViewAdapter(Context context, int resource, List<Task> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(resource, parent, false);
        Task item = getItem(position);
        ((TextView) v.findViewById(R.id.link)).setText(item.getLink());
        ((TextView) v.findViewById(R.id.reward)).setText("+" + item.getReward());
        TextView count = v.findViewById(R.id.count);
        // findViewById returns null in layouts without R.id.count, and the check skips the counts
        // there; with done "3" and count "10" the view shows "3 / 10".
        if (count != null) {
            count.setText(item.getDone() + " / " + item.getCount());
        }
        return v;
    }
}
