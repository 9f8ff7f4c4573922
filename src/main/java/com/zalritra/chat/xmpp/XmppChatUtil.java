package com.zalritra.chat.xmpp;

import android.content.Context;
import android.util.Log;

import com.zalritra.async.OPPromise;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.chat.model.ChatRoom;
import com.zalritra.service.ChatIntentService;
import com.zalritra.tools.OPDatabaseHandler;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The shipment group chats: connects to the chat server, keeps the rooms the driver has joined
 * (stored in the app's database, one room per shipment: SHIPMENTID@conference.DOMAIN) and joins
 * new ones.
 */
public class XmppChatUtil {

    private static final String TAG = "XmppChatUtil";

    /** Held while the joined rooms are joined or added to. */
    public static final Object lock = new Object();

    private static final List<ChatRoom> joinedGroupChats = new CopyOnWriteArrayList<>();
    private static Context context;

    /** Connects in the background; resolves once signed in with the stored rooms loaded, else rejects. */
    public static OPPromise<Void, Exception> connect(Context context) {
        XmppChatUtil.context = context.getApplicationContext();
        OPPromise<Void, Exception> promise = new OPPromise<>();
        new Thread(() -> {
            try {
                XMPP.connect(XmppChatUtil.context);
                synchronized (lock) {
                    joinedGroupChats.clear();
                    joinedGroupChats.addAll(OPDatabaseHandler.getInstance(XmppChatUtil.context).getChatRooms());
                }
                promise.resolve(null);
            } catch (Exception e) {
                Log.e(TAG, "Unable to connect to the chat server", e);
                promise.reject(e);
            }
        }, "xmpp-connect").start();
        return promise;
    }

    public static List<ChatRoom> getJoinedGroupChats() {
        return joinedGroupChats;
    }

    /** The joined room of a shipment, or null. */
    public static ChatRoom getRoom(String id) {
        for (ChatRoom chatRoom : joinedGroupChats) {
            if (chatRoom.getShipmentId().equals(id)) {
                return chatRoom;
            }
        }
        return null;
    }

    /** Joins the shipment's room, listens for its messages and stores it among the joined rooms. */
    public static void openGroupChat(String id) {
        String phone = OPUserInfo.getPhoneNumber(context);
        ChatRoom chatRoom = new ChatRoom(id, id + "@" + XMPP.conferenceDomain(),
                OPUserInfo.getUserName(context) + " (" + phone + ")", phone);
        try {
            MultiUserChat room = MultiUserChatManager.getInstanceFor(XMPP.getConnection())
                    .getMultiUserChat(JidCreate.entityBareFrom(chatRoom.getRoomName()));
            room.join(Resourcepart.from(chatRoom.getNickName()));
            chatRoom.setRoom(room);
        } catch (Exception e) {
            Log.e(TAG, "Unable to join room " + chatRoom, e);
            return;
        }
        chatRoom.addMessageListener(x -> ChatIntentService.addMessageListener(chatRoom, context, x));
        synchronized (lock) {
            joinedGroupChats.add(chatRoom);
        }
        OPDatabaseHandler.getInstance(context).storeChatRoom(chatRoom);
    }
}
