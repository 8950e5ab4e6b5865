package org.ixrevan.android.commons;

/**
 * A past winner of the lottery: name, prize and date.
 */
public class RandomGameVinner {
    private final String name;
    private final String sum;
    private final String date;

    /**
     * Values stay strings as read; sum is not parsed, so it shows exactly as the server writes it.
     */
    public RandomGameVinner(String name, String sum, String date) {
        this.name = name;
        this.sum = sum;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getSum() {
        return sum;
    }

    public String getDate() {
        return date;
    }
}
