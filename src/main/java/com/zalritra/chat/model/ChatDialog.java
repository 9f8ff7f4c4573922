/*
 * Holds one dialog's display data, all set once through the constructor. There are no setters, so
 * a changed unread count or last message means building a new ChatDialog.
 */
package com.zalritra.chat.model;

import java.util.ArrayList;

/**
 * One chat dialog (a conversation): its name and photo, its users, its unread count and its last
 * message.
 */
public class ChatDialog {

    private String id;
    private String dialogPhoto;
    private String dialogName;
    /**
     * Stored as passed, not copied, and getUsers returns it, so changes made by the caller or
     * through the getter show in the dialog.
     */
    private ArrayList<ChatUser> users;
    private ChatMessage lastMessage;
    /**
     * Taken as given, with no range check.
     */
    private int unreadCount;

    public ChatDialog(String id, String dialogName, String dialogPhoto, ArrayList<ChatUser> users,
                      ChatMessage lastMessage, int unreadCount) {
        this.id = id;
        this.dialogName = dialogName;
        this.dialogPhoto = dialogPhoto;
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    public String getId() {
        return id;
    }

    public String getDialogPhoto() {
        return dialogPhoto;
    }

    public String getDialogName() {
        return dialogName;
    }

    public ArrayList<ChatUser> getUsers() {
        return users;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public int getUnreadCount() {
        return unreadCount;
    }
}
