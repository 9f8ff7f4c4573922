/*
 * STAND-IN for the delivery app's backend server (NOT the real server): cash advance paths.
 *
 *   POST /delivery/cash-advance-logs                 x-openport-token, CashAdvanceInfo JSON
 *                                                    -> {"status":"202","cashAdvanceLog":{"cashAdvanceLog":ID}}
 *   GET  /delivery/cash-advance-logs                 -> {"status":"200","cashAdvanceLogs":[...]} (the driver's own)
 *   GET  /delivery/cash-advance-logs/signature/{id}  -> the signature image (decoded from its Base64)
 * Seeded from the seed's "cashAdvances" (each with the driver's "phone").
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Base64;

import stub.backend.BackendServer.Reply;

final class CashAdvanceRoutes {

    private static final String[] LISTED = {"amount", "cashAdvanceDate", "cashAdvanceId", "currency", "driver",
            "releasedBy", "driverId", "shipmentNbr"};

    private CashAdvanceRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("POST", "/delivery/cash-advance-logs", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject log = req.json();
            if (!log.has("amount") || log.get("amount").getAsDouble() <= 0) {
                return Reply.error("405", "amount must be above zero");
            }
            if (Store.str(log, "signatureBase64") == null) {
                return Reply.error("405", "signature missing");
            }
            JsonObject id = new JsonObject();
            id.addProperty("cashAdvanceLog", store.addCashAdvance(phone, log));
            return Reply.status("202").with("cashAdvanceLog", id);
        });

        server.route("GET", "/delivery/cash-advance-logs", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonArray logs = new JsonArray();
            for (JsonObject log : store.cashAdvances(phone)) {
                JsonObject listed = new JsonObject();
                for (String field : LISTED) {
                    if (log.has(field)) {
                        listed.add(field, log.get(field));
                    }
                }
                logs.add(listed);
            }
            return Reply.status("200").with("cashAdvanceLogs", logs);
        });

        server.route("GET", "/delivery/cash-advance-logs/signature/{id}", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            for (JsonObject log : store.cashAdvances(phone)) {
                if (req.pathParam("id").equals(Store.str(log, "cashAdvanceId"))) {
                    return Reply.bytes(Base64.getMimeDecoder().decode(Store.str(log, "signatureBase64")), "image/jpeg");
                }
            }
            return Reply.error("404", "no such cash advance");
        });
    }
}
