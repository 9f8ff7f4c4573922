/*
 * STAND-IN for the delivery app's backend server (NOT the real server): proof of delivery of milk
 * runs. Every path needs x-openport-token (else {"status":"403"}).
 *
 *   PUT    /delivery/shipments/multi                  {"operation", "group":[ids], eventDate, latitude,
 *                                                     longitude, and per operation pickedUpQty,
 *                                                     pickupLoaderName, pickupCountReasonCode /
 *                                                     deliveredQty, recipientName, reasonCode}
 *                                                     operation: pickup, pod, load, stopload, unload,
 *                                                     finishunload, undeliverable -> "202" applied to
 *                                                     every shipment of the group; "409" when one is
 *                                                     not at the status the event needs; "404" unknown
 *   POST   /delivery/shipments/multi/upload?id=..     multipart "status" + "file" -> {"status":"202",
 *                                                     "fileId"} kept on the milk run; "404" unknown
 *   DELETE /delivery/shipments/multi/upload/{fileId}?id=..  -> "202" removed; "409" no such file
 * Seeded from the seed's "milkRunPods" (shipments like "shipments", a milk run's sharing "groupId").
 * The query's repeated id parameters reach the handler as one (the last): a file belongs to the
 * whole milk run of that shipment.
 */
package stub.backend;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.backend.BackendServer.Reply;

final class MilkRunRoutes {

    private static final Pattern STATUS_PART = Pattern.compile("name=\"status\"[^\n]*\n(?:[^\r\n]+\r\n)*\r\n([^\r\n]*)\r\n");
    private static final Pattern FILE_PART = Pattern.compile("filename=\"([^\"]*)\"[^\n]*\n(?:[^\r\n]+\r\n)*\r\n");

    private MilkRunRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();
        store.seedMilkRunPods();

        server.route("PUT", "/delivery/shipments/multi", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            List<String> ids = new ArrayList<String>();
            for (JsonElement id : Store.arr(req.json(), "group")) {
                ids.add(id.getAsString());
            }
            String status = store.applyMilkRunEvent(phone, ids, req.json());
            return "202".equals(status) ? Reply.status(status) : Reply.error(status,
                    "404".equals(status) ? "no such shipment" : "409".equals(status) ? "shipment status has changed"
                            : "unknown operation");
        });

        server.route("POST", "/delivery/shipments/multi/upload", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            Matcher status = STATUS_PART.matcher(req.body);
            Matcher file = FILE_PART.matcher(req.body);
            if (!status.find() || !file.find()) {
                return Reply.error("400", "multipart status and file expected");
            }
            int end = req.body.indexOf("\r\n--", file.end());
            String fileId = req.query("id") == null ? null : store.storeMilkRunPodFile(phone, req.query("id"),
                    file.group(1), status.group(1), (end < 0 ? req.body.length() : end) - file.end());
            return fileId == null ? Reply.error("404", "no such shipment") : Reply.status("202").with("fileId", fileId);
        });

        server.route("DELETE", "/delivery/shipments/multi/upload/{fileId}", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            return req.query("id") != null && store.deleteMilkRunPodFile(phone, req.query("id"), req.pathParam("fileId"))
                    ? Reply.status("202") : Reply.error("409", "no such file");
        });
    }
}
