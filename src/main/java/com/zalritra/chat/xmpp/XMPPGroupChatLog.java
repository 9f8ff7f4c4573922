package com.zalritra.chat.xmpp;

import com.zalritra.delivery.MainApplication;
import com.zalritra.tools.OPDatabaseHandler;

import java.io.Serializable;

/**
 * One group chat message as the app stores it (chat_logs table).
 */
public class XMPPGroupChatLog implements Serializable {

    public String stanza_id;
    /** The shipment id of the room. */
    public String group_id;
    /** When it was sent (ms), for messages delivered late such as room history; -1 for live ones. */
    public long date_sent;
    public String recipient;
    /** The sender's nickname in the room. */
    public String sender;
    public String body;
    /** Whether the driver sent it. */
    public boolean owner;

    /** Stores the message: 0 when stored, 1 when a message with the same stanza id was stored before. */
    public int store() {
        return OPDatabaseHandler.getInstance(MainApplication.getContext()).storeChatLog(this) ? 0 : 1;
    }
}
