/*
 * Immutable holder of one chat message's id, author name, text and date, all kept as strings as
 * ChatMessagesJSONParser reads them from the reply.
 */
package org.ixrevan.android.commons;

/**
 * One chat message as misc/list_chat gives it.
 */
public class ChatMessage {
    /**
     * A string even when the reply sends a number, since org.json's getString converts the value.
     */
    private final String id;
    private final String userName;
    private final String text;
    private final String date;

    public ChatMessage(String id, String userName, String text, String date) {
        this.id = id;
        this.userName = userName;
        this.text = text;
        this.date = date;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }
}
