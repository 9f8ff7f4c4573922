/*
 * Keeps the app in its XMPP group chats for shipments and turns incoming room messages into stored
 * logs, notifications or broadcasts. startChatService first waits for XmppChatUtil.connect to
 * succeed and only then starts the service with CHAT_ACTION, which onHandleIntent runs on the
 * worker thread. joinStoredRoomsAndListen joins each stored room, attaches addMessageListener to
 * rooms that joined, and registers an invitation listener that opens chats for matching shipments.
 * addMessageListener stores each message, re-invites occupants, and then either notifies or hands
 * the log to an open chat screen. Room state lives in XmppChatUtil; the static lock serialises
 * invitation handling.
 */
package com.zalritra.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalritra.bean.ShipmentInfo;
import com.zalritra.chat.model.ChatRoom;
import com.zalritra.chat.xmpp.XMPP;
import com.zalritra.chat.xmpp.XMPPGroupChatLog;
import com.zalritra.chat.xmpp.XmppChatUtil;
import com.zalritra.delivery.MainTabActivity;
import com.zalritra.delivery.R;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.muc.Occupant;
import org.jxmpp.jid.EntityBareJid;
import org.jxmpp.jid.EntityFullJid;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.jid.parts.Resourcepart;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ChatIntentService extends IntentService {

  /**
   * The one action onHandleIntent acts on; startChatService sets it.
   */
  private static final String CHAT_ACTION = "com.zalritra.service.action.CHAT_ACTION";
  private static final String CHAT_ADD_ROOM = "com.zalritra.service.action.CHAT_ADD_ROOM";

  /**
   * Shared by createNotificationChannel and the builder in createNotification, so on API 26 and
   * later notifications post to the registered channel.
   */
  private static final String CHANNEL_ID = "CHAT_CHANNEL_01";
  /**
   * Class-wide monitor held by the invitation listener, so the check-then-open on a shipment's
   * room runs for one invitation at a time and two invitations cannot both open the same chat.
   */
  private static final Object lock = new Object();

  public ChatIntentService() {
    super("ChatIntentService");
  }

  /**
   * The intent is sent only when the connect promise resolves. If connecting fails, the error is
   * logged and the service is never started.
   */
  public static void startChatService(Context context) {
    XmppChatUtil.connect(context).then(val -> {
      Intent intent = new Intent(context, ChatIntentService.class);
      intent.setAction(CHAT_ACTION);
      context.startService(intent);
    }).error((e) -> {
      Log.e("ChatIntentService", "Error in loading xmpp chat.");
    });
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // IntentService may deliver a null intent when the service is restarted after its process was
    // killed; that case and any other action do nothing.
    if (intent != null) {
      final String action = intent.getAction();
      if (CHAT_ACTION.equals(action)) {
        joinStoredRoomsAndListen();
      }
    }
  }

  /**
   * Joins the stored group chats and listens for their messages and for invitations.
   */
  private void joinStoredRoomsAndListen() {
    MultiUserChatManager chatManager = MultiUserChatManager.getInstanceFor(XMPP.getConnection());
    // The join loop holds XmppChatUtil.lock, so other code synchronising on it cannot change the
    // stored room list while rooms are being joined.
    synchronized (XmppChatUtil.lock) {
      for (ChatRoom chatRoom : XmppChatUtil.getJoinedGroupChats()) {
        try {
          MultiUserChat room = chatManager.getMultiUserChat(JidCreate.entityBareFrom(chatRoom.getRoomName()));
          // A failed join is logged and the loop moves on, leaving that ChatRoom without a room
          // object.
          room.join(Resourcepart.from(chatRoom.getNickName()));
          chatRoom.setRoom(room);
        } catch (Exception e) {
          Log.e("ChatIntentService", "Unable to join room " + chatRoom, e);
        }
      }
    }
    // The second pass keys on getRoom() != null, so only successful joins get a listener. For
    // example, with three stored rooms and one failed join, two listeners are added.
    for (ChatRoom chatRoom : XmppChatUtil.getJoinedGroupChats()) {
      if (chatRoom.getRoom() != null) {
        // The service itself is passed as the context used for database access, notifications and
        // broadcasts.
        chatRoom.addMessageListener(x -> addMessageListener(chatRoom, this, x));
      }
    }
    chatManager.addInvitationListener((xmppConnection, muc, inviter, reason, password, message, invitation) -> {
      synchronized (lock) {
        // the invitation reason carries the shipment id
        String shipmentId = reason != null ? reason.replace("'", "''") : null;
        // Single quotes in the reason are doubled before it goes into the SQL literal, so a'b
        // becomes a''b. A null reason ends up as the text null inside the quotes.
        List<ShipmentInfo> shipmentInfoList = OPDatabaseHandler.getInstance(this).getShipment(" AND id='" + shipmentId + "'");
        for (ShipmentInfo shipmentInfo : shipmentInfoList) {
          // A shipment that already has a known room is skipped, so repeated invitations do not
          // reopen its chat.
          if (XmppChatUtil.getRoom(shipmentInfo.getId()) == null) {
            XmppChatUtil.openGroupChat(shipmentInfo.getId());
          }
        }
      }
    });

    // Creating a channel with an existing id does not add a second channel, so running this on
    // every service start is harmless.
    createNotificationChannel();
  }

  private void createNotificationChannel() {
    // Create the NotificationChannel, but only on API 26+ because
    // the NotificationChannel class is new and not in the support library
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      CharSequence name = getString(R.string.channel_name);
      String description = getString(R.string.channel_description);
      // From API 26 on, the channel's importance, not the builder's PRIORITY_HIGH, decides how
      // intrusive the notification is.
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
      channel.setDescription(description);
      // Register the channel with the system; you can't change the importance
      // or other notification behaviors after this
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Only group-chat messages with a non-empty body are handled. Each is stored, every visible
   * occupant is re-invited, and then either a notification or a broadcast follows. The static
   * signature lets the lambda in joinStoredRoomsAndListen call it with the service as context.
   */
  public static void addMessageListener(ChatRoom chatRoom, Context context, Message message) {
    if (message.getType() == Message.Type.groupchat && message.getBody() != null && message.getBody().length() != 0) {
      DelayInformation delayInformation = null;
      try {
        // The delay extension is present on messages replayed from room history; its stamp becomes
        // the sent time.
        delayInformation = (DelayInformation) message.getExtension("urn:xmpp:delay");
      } catch (Exception ew) {
        Log.e("XMPP-ERROR", ew.getMessage(), ew);
      }
      XMPPGroupChatLog xmppGroupChatLog = new XMPPGroupChatLog();
      xmppGroupChatLog.stanza_id = message.getStanzaId();
      xmppGroupChatLog.group_id = chatRoom.getShipmentId();
      // -1 marks a message without a delay stamp, or one whose extension could not be read.
      xmppGroupChatLog.date_sent = delayInformation != null ? delayInformation.getStamp().getTime() : -1;
      xmppGroupChatLog.recipient = message.getTo().asBareJid().toString();
      // The resource of a room address is the occupant's nickname; it is an empty string when
      // there is none.
      xmppGroupChatLog.sender = message.getFrom().getResourceOrEmpty().toString();
      xmppGroupChatLog.body = message.getBody();
      // This is a substring test: any nickname containing the room's JID name counts as the owner.
      xmppGroupChatLog.owner = message.getFrom().getResourceOrEmpty().toString().contains(chatRoom.getJIDName());
      // Only a store status of 0 goes on to the notification or broadcast below; any other value
      // stops after the invitations.
      int status = xmppGroupChatLog.store();
      try {
        // Every stored message re-invites each current occupant whose own address the room
        // shows, with the shipment id as the reason. The invitation listener reads that reason
        // to open the chat.
        for (EntityFullJid entity : chatRoom.getRoom().getOccupants()) {
          // The occupant can be gone between listing and lookup, and rooms that hide real
          // addresses give a null JID; both cases are skipped.
          Occupant occupant = chatRoom.getRoom().getOccupant(entity);
          EntityBareJid user = occupant != null && occupant.getJid() != null ? occupant.getJid().asEntityBareJidIfPossible() : null;
          if (user != null) {
            chatRoom.getRoom().invite(user, chatRoom.getShipmentId());
          }
        }
      } catch (Exception e) {
        // A single exception ends the whole loop, so later occupants are not invited. The stored
        // status is still used below.
        Log.e("XMPP-ERROR", e.getMessage(), e);
      }
      if (status == 0) {
        // A chat that is not open, or has no known room, gets a system notification; an open one
        // gets the broadcast.
        if (!isChatRoomOpen(chatRoom.getShipmentId())) {
          // show notification
          ShipmentInfo shipmentInfo = null;
          // Only the first shipment row matching the room's shipment id is used.
          Collection<ShipmentInfo> shipmentInfoCollection = OPDatabaseHandler.getInstance(context).getShipment(" AND id = '" + chatRoom.getShipmentId() + "'");
          for (ShipmentInfo s : shipmentInfoCollection) {
            shipmentInfo = s;
            break;
          }
          if (shipmentInfo != null) {
            // The leg number is this shipment's position among all rows that share its shipment
            // number, counting from 1. For example, with rows [A, B, C] and shipment B, legNumber
            // is 2. It stays 1 if the id is not found.
            List<ShipmentInfo> legInfoCollection = OPDatabaseHandler.getInstance(context).getShipment(" AND shipment_number = '" + shipmentInfo.getShipmentNumber() + "'");
            int legNumber = 1;
            for (int i = 0; i < legInfoCollection.size(); i++) {
              if (legInfoCollection.get(i).getId().equals(shipmentInfo.getId())) {
                legNumber = i + 1;
              }
            }
            // Integer.parseInt throws on a non-numeric shipment id. The parsed id is also the
            // notification id, so a newer message for the same shipment replaces the older
            // notification.
            createNotification(context, String.format("%s (LEG %s)", shipmentInfo.getShipmentNumber(), legNumber), message.getBody(), shipmentInfo, Integer.parseInt(chatRoom.getShipmentId()));
            Log.i("ChatIntentService", "todo");
          }
        } else {
          // chat room currently open, pass the message on to it
          Intent intent = new Intent("com.zalritra.delivery.CHAT_MESSAGE");
          // Receivers of this broadcast get the store status and the stored log object as extras.
          intent.putExtra("status", status);
          intent.putExtra("log", xmppGroupChatLog);
          context.sendBroadcast(intent);
        }
      }
    }
  }


  /**
   * False for a shipment with no known room, which makes addMessageListener notify instead of
   * broadcast.
   */
  private static boolean isChatRoomOpen(String shipmentId) {
    ChatRoom chatRoom = XmppChatUtil.getRoom(shipmentId);
    return chatRoom != null && chatRoom.isChatOpen();
  }


  /**
   * Create and push the notification
   */
  private static void createNotification(Context context, String messageTitle, String messageBody, ShipmentInfo shipmentInfo, int shipmentId) {
    Intent resultIntent = new Intent(context, MainTabActivity.class);
    resultIntent.putExtra("new_chat_message", "new_chat_message");
    resultIntent.putExtra("shipment_info", shipmentInfo);
    // PendingIntent matching ignores extras, so the timestamp action makes each intent distinct.
    // Otherwise FLAG_UPDATE_CURRENT would overwrite the shipment_info of earlier notifications.
    resultIntent.setAction(Long.toString(System.currentTimeMillis()));
    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_insight_logo_reverse)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_insight_logo))
            .setContentTitle(messageTitle)
            .setContentText(messageBody)
            .setContentIntent(resultPendingIntent)
            .setLights(Color.RED, 1000, 1000)
            .setVibrate(new long[]{0, 400, 250, 400})
            .setAutoCancel(true)
            .setPriority(Notification.PRIORITY_HIGH)
            .setContentIntent(resultPendingIntent)
            .setAutoCancel(true)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = mBuilder.build();
    notification.flags = Notification.FLAG_AUTO_CANCEL;
    // Using the shipment id as the notification id keeps one notification per shipment.
    mNotificationManager.notify(shipmentId, notification);
  }
}
