package com.zalritra.chat.model;

import java.util.Date;

/**
 * One message of a chat dialog: text, an optional image or voice note, its sender and status.
 */
public class ChatMessage {

    private String id;
    private String text;
    private Date createdAt;
    private String imageUrl;
    private Voice voice;
    private String status;
    private ChatUser user;

    public ChatMessage(String id, String text, Date createdAt, String imageUrl, Voice voice, String status, ChatUser user) {
        this.id = id;
        this.text = text;
        // The Date is kept as passed, not copied, so changing it later changes this message's
        // time.
        this.createdAt = createdAt;
        this.imageUrl = imageUrl;
        this.voice = voice;
        this.status = status;
        this.user = user;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Voice getVoice() {
        return voice;
    }

    public String getStatus() {
        return status;
    }

    public ChatUser getUser() {
        return user;
    }

    /** A voice note: where it is kept and how many seconds it lasts. */
    public static class Voice {

        private String url;
        private int duration;

        public Voice(String url, int duration) {
            this.url = url;
            this.duration = duration;
        }

        public String getUrl() {
            return url;
        }

        public int getDuration() {
            return duration;
        }
    }
}
