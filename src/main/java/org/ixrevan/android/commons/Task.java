package org.ixrevan.android.commons;

/**
 * A VK task: its link, the reward for doing it, and how many of the ordered count are done.
 */
public class Task {
    private final String id;
    private final String link;
    private final String reward;
    private final String done;
    private final String count;

    /**
     * done and count are kept as strings and printed as given, for example "3 / 10"; they are
     * never compared here.
     */
    public Task(String id, String link, String reward, String done, String count) {
        this.id = id;
        this.link = link;
        this.reward = reward;
        this.done = done;
        this.count = count;
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getReward() {
        return reward;
    }

    public String getDone() {
        return done;
    }

    public String getCount() {
        return count;
    }
}
