package org.ixrevan.android.commons;

/**
 * A fine the user issued: the task's link, the sum returned and the date.
 */
public class MyFinesItem {
    private final String task;
    private final String sum;
    private final String date;

    /**
     * Values stay strings as read; sum is not parsed, so it shows exactly as the server writes it.
     */
    public MyFinesItem(String task, String sum, String date) {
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
