package org.ixrevan.android.commons;

import java.util.ArrayList;
import java.util.List;

/**
 * An item of the side menu: its title, icon, the tag of the screen it opens, and its sub-items.
 * A group with sub-items opens nothing itself.
 */
public class LeftMenuItem {
    private final String title;
    private final Integer icon;
    private final String fragmentTag;
    /**
     * Starts empty and is filled through the getter, which hands out this live list rather than a
     * copy.
     */
    private final List<LeftMenuItem> chieldMenuItems = new ArrayList<>();

    public LeftMenuItem(String title, Integer icon) {
        // Without a fragment tag, the item opens no screen.
        this(title, icon, null);
    }

    public LeftMenuItem(String title, Integer icon, String fragmentTag) {
        this.title = title;
        this.icon = icon;
        this.fragmentTag = fragmentTag;
    }

    public String getTitle() {
        return title;
    }

    public Integer getIcon() {
        return icon;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public List<LeftMenuItem> getChieldMenuItems() {
        return chieldMenuItems;
    }
}
