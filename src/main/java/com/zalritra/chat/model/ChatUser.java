package com.zalritra.chat.model;

/**
 * One person in a chat dialog, as the chat API sends and stores them.
 */
public class ChatUser {

    private String id;
    private String name;
    private String avatar;
    private String phone;
    private boolean online;

    public ChatUser(String id, String name, String avatar, String phone, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.phone = phone;
        this.online = online;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isOnline() {
        return online;
    }
}
