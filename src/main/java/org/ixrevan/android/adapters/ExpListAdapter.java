/*
 * Adapts a list of LeftMenuItem groups to an expandable list. Each group's children come from its
 * getChieldMenuItems list; group rows show an icon and title, child rows a title. Counts and
 * lookups read the lists on every call, so changes to them show once the view refreshes.
 */
package org.ixrevan.android.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.ixrevan.android.R;
import org.ixrevan.android.commons.LeftMenuItem;

/**
 * The side menu: groups show their icon and title, children their title.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {
    private final Activity activity;
    private final List<LeftMenuItem> groups;

    public ExpListAdapter(Activity activity, List<LeftMenuItem> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each group needs a non-null child list; a group whose list is empty expands to nothing.
        return groups.get(groupPosition).getChieldMenuItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getChieldMenuItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, so they change when items move, which is why hasStableIds
        // returns false.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids restart at 0 in every group; for example the first child of group 0 and the
        // first of group 2 both get 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Icon and title are set on every bind, so a recycled group row shows only the current
        // group.
        View v = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.list_item_menu_group, parent, false);
        LeftMenuItem item = groups.get(groupPosition);
        ((ImageView) v.findViewById(R.id.icon)).setImageResource(item.getIcon());
        ((TextView) v.findViewById(R.id.title)).setText(item.getTitle());
        return v;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.list_item_menu_child, parent, false);
        ((TextView) v.findViewById(R.id.title)).setText(((LeftMenuItem) getChild(groupPosition, childPosition)).getTitle());
        return v;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // With every child selectable, the list delivers child clicks for all of them.
        return true;
    }
}
