/*
 * Holds either a support ticket or one of its messages: SupportListJSONParser puts the ticket's
 * id, its theme as title and an empty text; SupportTicketJSONParser puts 0 as id and the author's
 * name as title.
 */
package org.ixrevan.android.commons;

/**
 * A support ticket (id, theme, date) or a message of one (author, text, date).
 */
public class SupportItem {
    private final int id;
    private final String title;
    private final String text;
    private final String date;

    public SupportItem(int id, String title, String text, String date) {
        this.id = id;
        this.title = title;
        this.text = text;
        this.date = date;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    @Override
    public String toString() {
        // The text is left out, so two messages differing only in text print the same.
        return "SupportItem{id=" + id + ", title=" + title + ", date=" + date + "}";
    }
}
