package org.ixrevan.android.commons;

/**
 * Kinds of VK tasks, each with the type string the server uses.
 */
public enum TaskTypes {
    LIKES("like"),
    REPOSTS("repost"),
    FRIENDS("friend"),
    COMMUNITIES("group"),
    COMMENTS("comment");

    /**
     * Holds the server's string, not the constant's name; COMMUNITIES gives "group".
     */
    private final String type;

    TaskTypes(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
