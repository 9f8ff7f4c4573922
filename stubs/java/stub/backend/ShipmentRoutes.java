/*
 * STAND-IN for the delivery app's backend server (NOT the real server): the driver's shipment list
 * and accepting shipments. Every path needs x-openport-token (else {"status":"403"}).
 *
 *   GET /delivery/shipments                        -> [{"id","dt"}] today's shipments: all open ones and
 *                                                     the deliveries of the latest delivery day
 *   GET /delivery/shipments/delivered              -> [{"id","dt"}] every delivery, oldest first; with
 *                                                     x-ceiling-date only those delivered up to it
 *   GET /delivery/shipments/{id}                   -> the shipment's JSON (with its uploaded pictures:
 *                                                     PodRoutes.addPics); {"status":"404"} if unknown
 *   PUT /delivery/shipments/{id}/acknowledge       {"operation":"ACK",eventDate,latitude,longitude}
 *   PUT /delivery/shipments/multi/acknowledge      the same with "group":[ids] (a milk run)
 *                                                  -> "202" accepted; "409" when one is no longer waiting
 *                                                     for acceptance; "404" when one is unknown
 * Seeded from the seed's "shipments" (each with the driver's "phone"; a milk run's shipments share
 * "groupId").
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stub.backend.BackendServer.Reply;

final class ShipmentRoutes {

    private ShipmentRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("GET", "/delivery/shipments", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            String latestDay = "";
            for (JsonObject s : store.shipments(phone)) {
                if ("DELIVERED".equals(Store.str(s, "shipmentStatus")) && day(s).compareTo(latestDay) > 0) {
                    latestDay = day(s);
                }
            }
            List<JsonObject> today = new ArrayList<JsonObject>();
            for (JsonObject s : store.shipments(phone)) {
                if (!"DELIVERED".equals(Store.str(s, "shipmentStatus")) || day(s).equals(latestDay)) {
                    today.add(s);
                }
            }
            return idList(today);
        });

        server.route("GET", "/delivery/shipments/delivered", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            String ceiling = req.header("x-ceiling-date");
            List<JsonObject> delivered = new ArrayList<JsonObject>();
            for (JsonObject s : store.shipments(phone)) {
                String date = String.valueOf(Store.str(s, "deliveryDate"));
                if ("DELIVERED".equals(Store.str(s, "shipmentStatus"))
                        && (ceiling == null || ceiling.trim().isEmpty() || date.compareTo(ceiling.trim()) <= 0)) {
                    delivered.add(s);
                }
            }
            Collections.sort(delivered, (a, b) -> String.valueOf(Store.str(a, "deliveryDate"))
                    .compareTo(String.valueOf(Store.str(b, "deliveryDate"))));
            return idList(delivered);
        });

        server.route("GET", "/delivery/shipments/{id}", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject shipment = store.shipment(phone, req.pathParam("id"));
            if (shipment == null) {
                return Reply.error("404", "no such shipment");
            }
            shipment.remove("phone");
            PodRoutes.addPics(shipment);
            return Reply.bytes(shipment.toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });

        server.route("PUT", "/delivery/shipments/multi/acknowledge", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            List<String> ids = new ArrayList<String>();
            for (JsonElement id : Store.arr(req.json(), "group")) {
                ids.add(id.getAsString());
            }
            return acknowledge(store, phone, ids, req.json());
        });

        server.route("PUT", "/delivery/shipments/{id}/acknowledge", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            return acknowledge(store, phone, Collections.singletonList(req.pathParam("id")), req.json());
        });
    }

    private static Reply acknowledge(Store store, String phone, List<String> ids, JsonObject event) {
        if (!"ACK".equals(Store.str(event, "operation")) || ids.isEmpty()) {
            return Reply.error("405", "only ACK of one or more shipments is accepted here");
        }
        String status = store.acknowledge(phone, ids, event);
        return "202".equals(status) ? Reply.status(status)
                : Reply.error(status, "404".equals(status) ? "no such shipment" : "shipment status has changed");
    }

    /** The day ("yyyy-MM-dd") a shipment was delivered, "" when it has no delivery date. */
    private static String day(JsonObject shipment) {
        String date = Store.str(shipment, "deliveryDate");
        return date == null || date.length() < 10 ? "" : date.substring(0, 10);
    }

    /** [{"id","dt"}] of the shipments, dt being their last update. */
    private static Reply idList(List<JsonObject> shipments) {
        JsonArray list = new JsonArray();
        for (JsonObject s : shipments) {
            JsonObject item = new JsonObject();
            item.addProperty("id", Store.str(s, "id"));
            item.addProperty("dt", Store.str(s, "updateDt"));
            list.add(item);
        }
        return Reply.bytes(list.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
