package org.ixrevan.android.commons;

/**
 * One of the user's own tasks whose performers can be fined.
 */
public class WriteOutFinesItem {
    private final String id;
    private final String type;
    private final String link;

    /**
     * type is the server's string as read; it is shown raw, not mapped through TaskTypes.
     */
    public WriteOutFinesItem(String id, String type, String link) {
        this.id = id;
        this.type = type;
        this.link = link;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLink() {
        return link;
    }
}
