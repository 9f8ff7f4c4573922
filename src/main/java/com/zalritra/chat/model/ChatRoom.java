package com.zalritra.chat.model;

import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A shipment's group chat room that the driver has joined, as stored in the app's database: the
 * room's address, the driver's nickname in it and the driver's JID name (the part every nickname
 * of the driver contains). While connected, it carries the joined Smack room.
 */
public class ChatRoom {

    private String shipmentId;
    private String roomName;
    private String nickName;
    private String jidName;
    /**
     * Null until setRoom is called, and addMessageListener throws NullPointerException before
     * then.
     */
    private MultiUserChat room;
    /** Set by a chat screen while it shows this room; the app has no chat screen yet. */
    private boolean chatOpen;

    public ChatRoom(String shipmentId, String roomName, String nickName, String jidName) {
        this.shipmentId = shipmentId;
        this.roomName = roomName;
        this.nickName = nickName;
        this.jidName = jidName;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    /** The room's bare JID, e.g. 1001@conference.example. */
    public String getRoomName() {
        return roomName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getJIDName() {
        return jidName;
    }

    public MultiUserChat getRoom() {
        return room;
    }

    public void setRoom(MultiUserChat room) {
        this.room = room;
    }

    public boolean isChatOpen() {
        return chatOpen;
    }

    public void addMessageListener(MessageListener messageListener) {
        // Listeners go on the current Smack room, so a room set later by setRoom does not get
        // them.
        room.addMessageListener(messageListener);
    }

    @Override
    public String toString() {
        // Returns the room's JID, so a list that shows these rooms shows that text.
        return roomName;
    }
}
