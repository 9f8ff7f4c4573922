/*
 * Robolectric tests drive the app's shipment chat against a local Prosody XMPP server and a stub
 * backend. setUp stores the login token, phone, name and XMPP host and domain in shared
 * preferences, and inserts shipments 1001 and 1002 into the app database. Each XMPP test sets
 * xmpp_port itself before the main screen starts the chat service. Some tests open a second XMPP
 * connection, the dispatcher, which joins the same room. tearDown disconnects both connections and
 * stops the backend. The last test calls the HTTP chat API client against the backend and never
 * touches XMPP.
 */
package com.zalritra.chat;

import static com.zalritra.testing.AppTestSupport.context;
import static com.zalritra.testing.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.chat.model.ChatDialog;
import com.zalritra.chat.model.ChatMessage;
import com.zalritra.chat.model.ChatRoom;
import com.zalritra.chat.model.ChatUser;
import com.zalritra.chat.utils.OPNetworkHandler;
import com.zalritra.chat.xmpp.XMPP;
import com.zalritra.chat.xmpp.XmppChatUtil;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.ShareDataUtils;
import com.zalritra.service.ChatIntentService;
import com.zalritra.testing.AppTestSupport;
import com.zalritra.tools.OPDatabaseHandler;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import stub.backend.BackendServer;

/** Job G.45: shipment group chats over XMPP (prosody) and the chat API client. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String PHONE = "081234567890";
    /**
     * The room nickname the app is expected to use: the user's name followed by the phone number
     * in parentheses. The first test stores it in the ChatRoom, and the invitation test expects it
     * in the room's occupant JID.
     */
    private static final String NICK = "Budi Santoso (" + PHONE + ")";

    private BackendServer server;
    /**
     * Only dispatcherRoom sets this field, so it stays null in tests that never call it; that is
     * why tearDown checks it.
     */
    private XMPPTCPConnection dispatcher;

    @Before
    public void setUp() throws Exception {
        server = AppTestSupport.startBackend();
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "token", "seed-token-budi-0001");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "phoneNumber", PHONE);
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "userName", "Budi Santoso");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "xmpp_host", "127.0.0.1");
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "xmpp_domain", Prosody.DOMAIN);
        for (String id : new String[]{"1001", "1002"}) {
            ContentValues shipment = new ContentValues();
            shipment.put("id", id);
            shipment.put("shipment_number", "SHP-" + id);
            // The first test expects the notification title to begin with this shipment_number. It
            // also expects the notification's ShipmentInfo extra to carry this id.
            shipment.put("data", "{\"id\":\"" + id + "\",\"shipmentNumber\":\"SHP-" + id + "\"}");
            OPDatabaseHandler.getInstance(context()).getWritableDatabase().insert("shipments", null, shipment);
        }
    }

    @After
    public void tearDown() {
        // The app's static connection is null when the chat service never connected. Disconnecting
        // it keeps one test's session out of the next test.
        if (XMPP.getConnection() != null) {
            ((AbstractXMPPConnection) XMPP.getConnection()).disconnect();
        }
        if (dispatcher != null) {
            dispatcher.disconnect();
        }
        server.stop();
    }

    /** The test's own XMPP client, in a new room of the shipment. */
    private MultiUserChat dispatcherRoom(String shipmentId) throws Exception {
        // The test's own anonymous, unencrypted client connects over loopback to Prosody's port,
        // so the room gets a second occupant.
        dispatcher = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(Prosody.DOMAIN).setHostAddress(InetAddress.getLoopbackAddress()).setPort(Prosody.port())
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).performSaslAnonymousAuthentication().build());
        dispatcher.connect().login();
        MultiUserChat room = MultiUserChatManager.getInstanceFor(dispatcher)
                .getMultiUserChat(JidCreate.entityBareFrom(shipmentId + "@conference." + Prosody.DOMAIN));
        // Under multi-user chat rules, a newly created room stays locked until it is configured.
        // makeInstant accepts the default configuration so the app can enter the room.
        room.createOrJoin(Resourcepart.from("dispatcher")).makeInstant();
        return room;
    }

    /** Opens the main screen signed in; runs the chat service it starts up to its last step (the channel). */
    private void openMainScreen() {
        Robolectric.buildActivity(MainTabActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the tracking (TimerService) the screen starts first
        // The chat service is started after the tracking service and not synchronously, so the
        // test polls until another service intent is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric records started services but does not run them. The test builds the chat
        // service from the captured intent and delivers startCommand with flags 0 and startId 1.
        Robolectric.buildService(ChatIntentService.class, started).create().startCommand(0, 1);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Creating the channel is the service's last step, so once the channel exists, room
        // joining has finished.
        waitFor(() -> manager.getNotificationChannel("CHAT_CHANNEL_01") != null);
    }

    @Test
    public void aMessageInAJoinedRoomIsStoredAndNotified() throws Exception {
        // The port must be stored before openMainScreen, because the service reads it when it
        // connects.
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "xmpp_port", String.valueOf(Prosody.port()));
        MultiUserChat room = dispatcherRoom("1001");
        // The room is stored before the screen opens so the app rejoins 1001 on startup. An
        // occupant count of 2 means the app and the dispatcher are both in the room.
        OPDatabaseHandler.getInstance(context()).storeChatRoom(new ChatRoom("1001", "1001@conference." + Prosody.DOMAIN, NICK, PHONE));
        openMainScreen();
        waitFor(() -> room.getOccupantsCount() == 2);

        room.sendMessage("Gate 4 is closed, use gate 6");

        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Exactly one notification is expected, and it is posted under the shipment id 1001 as its
        // notification id.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getNotification(1001);
        assertEquals("SHP-1001 (LEG 1)", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Gate 4 is closed, use gate 6", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainTabActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("1001", opens.<ShipmentInfo>getParcelableExtra("shipment_info").getId());
        Cursor log = OPDatabaseHandler.getInstance(context()).getReadableDatabase()
                .rawQuery("SELECT group_id, sender, body, owner FROM chat_logs", null);
        assertTrue(log.moveToFirst());
        // The sender is the dispatcher's room nickname. The owner flag is expected to be 0 because
        // another occupant sent the message.
        assertEquals("1001 dispatcher Gate 4 is closed, use gate 6 0",
                log.getString(0) + " " + log.getString(1) + " " + log.getString(2) + " " + log.getInt(3));
        log.close();
    }

    @Test
    public void anInvitationMakesTheAppJoinTheShipmentRoom() throws Exception {
        ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "xmpp_port", String.valueOf(Prosody.port()));
        MultiUserChat room = dispatcherRoom("1002");
        openMainScreen();
        // No ChatRoom row exists for 1002 beforehand, so any stored room must come from this
        // invitation. The invitation goes to the app's bare JID, with "1002" as its reason.
        room.invite(XMPP.getConnection().getUser().asEntityBareJid(), "1002");

        // The test waits for both the stored room and the app's presence, because either could
        // happen first.
        waitFor(() -> !OPDatabaseHandler.getInstance(context()).getChatRooms().isEmpty() && room.getOccupantsCount() == 2);
        assertTrue(room.getOccupants().contains(JidCreate.entityFullFrom("1002@conference." + Prosody.DOMAIN + "/" + NICK)));
        assertEquals("1002", XmppChatUtil.getRoom("1002").getShipmentId());
        assertEquals("1002@conference." + Prosody.DOMAIN,
                OPDatabaseHandler.getInstance(context()).getChatRooms().get(0).getRoomName());
    }

    @Test
    public void anUnreachableChatServerIsLoggedAndTheServiceNotStarted() throws Exception {
        // Binding port 0 picks a free port. Closing the socket before the screen starts leaves
        // nothing listening on it, so the chat service's connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            ShareDataUtils.setSharedStringData(context(), "InsightSCSSP", "xmpp_port", String.valueOf(closed.getLocalPort()));
        }
        Robolectric.buildActivity(MainTabActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); // the tracking (TimerService) the screen starts first

        waitFor(() -> ShadowLog.getLogsForTag("ChatIntentService").stream()
                .anyMatch(log -> "Error in loading xmpp chat.".equals(log.msg)));
        // After the logged failure, no chat service intent follows the tracking service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void theChatApiStoresUpdatesAndListsThroughTheBackend() {
        // The list is synchronized because callbacks add to it while waitFor polls its size.
        List<String> replies = Collections.synchronizedList(new ArrayList<>());
        // With logging on, request bodies are kept in the logs table, which the update check
        // reads.
        OPSettingInfo.setLoggingEnabled(context(), true);
        OPNetworkHandler handler = new OPNetworkHandler(context());
        handler.setNetworkHandlerListener(new OPNetworkHandler.OPNetworkHandlerListener() {
            @Override
            public void onResponse(String result) {
                replies.add(result);
            }

            @Override
            public void onFailure(String reason) {
                replies.add("failure " + reason);
            }
        });
        ChatUser budi = new ChatUser(PHONE, "Budi Santoso", "", PHONE, true);
        ChatMessage sent = new ChatMessage("m1", "On my \"way\"", new Date(), null, null, "sent", budi);
        // The send creates dialog "7" with Budi as its only user. The later list calls query user
        // id 7.
        handler.sendChatMessage(new ChatDialog("7", "SHP-1001", "", new ArrayList<>(Collections.singletonList(budi)), sent, 0));
        waitFor(() -> replies.size() == 1);
        Date readAt = new Date();
        // The same message id m1 comes back with status "read" and a 4-second voice file, so the
        // stored copy is replaced, not added.
        ChatMessage read = new ChatMessage("m1", "On my \"way\"", readAt, null, new ChatMessage.Voice("v.ogg", 4), "read", budi);
        handler.updateChatMessage(new ChatDialog("7", "SHP-1001", "", null, read, 0));
        waitFor(() -> replies.size() == 2);
        // the update sends the date in the form the message was sent with
        String update = OPDatabaseHandler.getInstance(context()).getLogs().get(0).get("request_entity");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(readAt),
                new JsonParser().parse(update).getAsJsonObject().get("createdAt").getAsString());
        handler.getChatDialogList(7);
        waitFor(() -> replies.size() == 3);
        handler.getChatMessageList(7, 1);
        waitFor(() -> replies.size() == 4);

        // The third reply is the dialog list for user 7. Replies arrive in call order because each
        // call waits for the previous reply.
        JsonObject dialog = new JsonParser().parse(replies.get(2)).getAsJsonObject().getAsJsonObject("chatDialog");
        assertEquals("SHP-1001", dialog.get("dialogName").getAsString());
        assertEquals(PHONE, dialog.getAsJsonArray("chatUsers").get(0).getAsJsonObject().get("phone").getAsString());
        JsonObject last = dialog.getAsJsonObject("lastMessage");
        assertEquals("On my \"way\" read v.ogg 4", last.get("text").getAsString() + " " + last.get("status").getAsString()
                + " " + last.get("voiceUrl").getAsString() + " " + last.get("voiceDuration").getAsInt());
        // The message list for dialog 7, page 1, and the backend's own store both hold a message
        // equal to the updated lastMessage. This shows the update reached persistent state.
        assertEquals(last, new JsonParser().parse(replies.get(3)).getAsJsonObject().getAsJsonArray("messages").get(0));
        assertEquals(last, server.store().chatDialog("7").getAsJsonObject("lastMessage"));
        // User 8 has no dialog, so the backend answers 404. The handler reports it through
        // onFailure with the status code as the reason.
        handler.getChatDialogList(8);
        waitFor(() -> replies.size() == 5);
        assertEquals("failure 404", replies.get(4));
    }
}
