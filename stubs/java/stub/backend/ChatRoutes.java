/*
 * STAND-IN for the delivery app's backend server (NOT the real server): chat API paths
 * (the app's chat/utils/OPNetworkHandler). Every path needs the session token.
 *
 *   PUT  /delivery/chat/message/store              {chatDialog:{id,dialogPhoto,dialogName,unreadCount,chatUsers[],lastMessage{..}}}
 *                                                  -> {"status":"200","chatDialog":{...}} (the dialog as now stored)
 *   POST /delivery/chat/message/update             {id,text,createdAt,image,voiceUrl,voiceDuration,status}
 *                                                  -> {"status":"200","message":{...}}; 404 for an unknown message
 *   GET  /delivery/chat/dialog/{dialogId}          -> {"status":"200","chatDialog":{...,lastMessage}}; 404 when unknown
 *   GET  /delivery/chat/message/list/{dialogId}/{page}
 *                                                  -> {"status":"200","page":N,"messages":[...]} 20 a page, newest first
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import stub.backend.BackendServer.Reply;

final class ChatRoutes {

    private static final int PAGE_SIZE = 20;

    private ChatRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("PUT", "/delivery/chat/message/store", req -> {
            if (server.phoneForToken(req) == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject body = req.json();
            if (!body.has("chatDialog") || !body.getAsJsonObject("chatDialog").has("lastMessage")) {
                return Reply.error("400", "chatDialog with lastMessage expected");
            }
            return Reply.status("200").with("chatDialog", store.storeChatMessage(body.getAsJsonObject("chatDialog")));
        });

        server.route("POST", "/delivery/chat/message/update", req -> {
            if (server.phoneForToken(req) == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject message = store.updateChatMessage(req.json());
            return message == null ? Reply.error("404", "no such message") : Reply.status("200").with("message", message);
        });

        server.route("GET", "/delivery/chat/dialog/{dialogId}", req -> {
            if (server.phoneForToken(req) == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject dialog = store.chatDialog(req.pathParam("dialogId"));
            return dialog == null ? Reply.error("404", "no such dialog") : Reply.status("200").with("chatDialog", dialog);
        });

        server.route("GET", "/delivery/chat/message/list/{dialogId}/{page}", req -> {
            if (server.phoneForToken(req) == null) {
                return Reply.error("403", "invalid session token");
            }
            int page = Integer.parseInt(req.pathParam("page"));
            JsonArray messages = store.chatMessagePage(req.pathParam("dialogId"), page, PAGE_SIZE);
            if (messages == null) {
                return Reply.error("404", "no such dialog");
            }
            Reply reply = Reply.status("200").with("messages", messages);
            reply.body.addProperty("page", page);
            return reply;
        });
    }
}
