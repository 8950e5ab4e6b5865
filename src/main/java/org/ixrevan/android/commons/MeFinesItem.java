package org.ixrevan.android.commons;

/**
 * A fine charged to the user: the task's link, the sum taken back and the date.
 */
public class MeFinesItem {
    private final String task;
    private final String sum;
    private final String date;

    /**
     * Values stay strings as read; sum is not parsed, so it shows exactly as the server writes it.
     */
    public MeFinesItem(String task, String sum, String date) {
        this.task = task;
        this.sum = sum;
        this.date = date;
    }

    public String getTask() {
        return task;
    }

    public String getSum() {
        return sum;
    }

    public String getDate() {
        return date;
    }
}
