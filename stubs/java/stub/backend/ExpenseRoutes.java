/*
 * STAND-IN for the delivery app's backend server (NOT the real server): expense paths.
 *
 *   POST   /delivery/expense                  x-openport-token, OPExpenseInfo JSON
 *                                             -> {"status":"202","expenseInfo":{"id":ID,"expenseLogId":"EXP-ID"}}
 *   POST   /delivery/expense/{id}/pic         {fileName, tag, expenseLogId, photoBase64}
 *                                             -> {"status":"202","fileId":...} (replaces an earlier photo)
 *   DELETE /delivery/expense/{id}/pic         -> {"status":"202"}, or "409" when it has no photo
 *   GET    /delivery/expense/pic/get/{id}     -> the photo's bytes (image/jpeg)
 *   GET    /delivery/expense/types            -> {"status":"200","expenseTypes":[...]} (seed "expenseTypes")
 * Each answers "403" for an unknown session token and "404" for another driver's or an unknown
 * expense. Seeded from the seed's "expenses" (each with the driver's "phone" and its "photoBase64").
 */
package stub.backend;

import com.google.gson.JsonObject;

import java.util.Base64;

import stub.backend.BackendServer.Reply;

final class ExpenseRoutes {

    private ExpenseRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("POST", "/delivery/expense", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject expense = req.json();
            if (!expense.has("amount") || expense.get("amount").getAsDouble() <= 0) {
                return Reply.error("405", "amount must be above zero");
            }
            if (Store.str(expense, "type") == null) {
                return Reply.error("405", "expense type missing");
            }
            long id = store.addExpense(phone, expense);
            JsonObject info = new JsonObject();
            info.addProperty("id", id);
            info.addProperty("expenseLogId", "EXP-" + id);
            return Reply.status("202").with("expenseInfo", info);
        });

        server.route("POST", "/delivery/expense/{id}/pic", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            String photo = req.field("photoBase64");
            if (photo == null) {
                return Reply.error("405", "photo missing");
            }
            String fileId = store.setExpensePhoto(phone, req.pathParam("id"), req.field("fileName"),
                    req.field("tag"), Base64.getDecoder().decode(photo));
            return fileId == null ? Reply.error("404", "no such expense") : Reply.status("202").with("fileId", fileId);
        });

        server.route("DELETE", "/delivery/expense/{id}/pic", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            if (store.expense(phone, req.pathParam("id")) == null) {
                return Reply.error("404", "no such expense");
            }
            return store.deleteExpensePhoto(phone, req.pathParam("id")) ? Reply.status("202")
                    : Reply.error("409", "the expense has no photo");
        });

        server.route("GET", "/delivery/expense/pic/get/{id}", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            byte[] photo = store.expensePhoto(phone, req.pathParam("id"));
            return photo == null ? Reply.error("404", "no such photo") : Reply.bytes(photo, "image/jpeg");
        });

        server.route("GET", "/delivery/expense/types", req -> {
            if (server.phoneForToken(req) == null) {
                return Reply.error("403", "invalid session token");
            }
            return Reply.status("200").with("expenseTypes", store.expenseTypes());
        });
    }
}
