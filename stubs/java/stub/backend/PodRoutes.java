/*
 * STAND-IN for the delivery app's backend server (NOT the real server): single-shipment proof of
 * delivery paths. Every path needs the driver's x-openport-token (else 403) and one of the
 * driver's shipments (else 404).
 *
 *   PUT    /delivery/shipments/{id}/pickup        {shipmentNumber,eventDate,count,reasonCode,recipientName,
 *   PUT    /delivery/shipments/{id}/delivery       latitude,longitude[,otp][,shipmentDetails[]]}
 *          -> 202 and ETD->ETA (pickup) / ETA->DELIVERED (delivery); 409 from any other status;
 *             400 when an OTP is sent and is not the shipment's; SKU quantities and conditions are applied per
 *             shipmentDetailId, a delivery's SKU without a line arrived whole
 *   PUT    /delivery/shipments/{id}/undeliverable  {reasonCode,latitude,longitude,eventDate} -> 202; 409 once delivered
 *   GET    /delivery/shipments/{id}/details        -> {"status":200,"shipmentDetails":[...]}; 404 when it has no SKUs
 *   POST   /delivery/shipments/{id}/upload         {fileName,tag,photoBase64}, or multipart "status" + "file"
 *          (+ a document's "comment") -> {"status":"202","fileId":..}; GET /delivery/shipments/{id}
 *          then lists the shipment's pictures as "pickupPics" / "deliveryPics" (addPics)
 *   POST   /delivery/receiving/{id}/{skuId}/upload  same, for one SKU line
 *   DELETE /delivery/shipments/{id}/files/{fileId} -> 202; 409 when no such file
 *   POST   /delivery/shipments/{id}/exceptions     {comment} -> 202 (a reported problem)
 *   POST   /delivery/shipments/{id}/exceptions/upload  {fileName,tag,photoBase64} -> 202 (its photo)
 *   PUT    /delivery/shipments/{id}                {operation: load|unload|stopload|finishunload,latitude,longitude,
 *          eventDate} -> 202 and statusId 13|14|22|24
 *   PUT    /delivery/shipments/{id}/sensor-tag     {tagAddress,tagProfile,latitude,longitude} -> "200"
 * Works on the seed's "podShipments" (kept apart from the list's), and on the list's shipments.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

import stub.backend.BackendServer.Reply;
import stub.backend.BackendServer.Request;

final class PodRoutes {

    private PodRoutes() {
    }

    private interface ShipmentHandler {
        Reply handle(Request req, JsonObject shipment) throws Exception;
    }

    static void register(final BackendServer server) {
        final Store store = server.store();
        store.seedPod();

        route(server, "PUT", "/delivery/shipments/{id}/pickup", (req, shipment) -> applyPod(req, shipment, "ETD", "ETA"));
        route(server, "PUT", "/delivery/shipments/{id}/delivery", (req, shipment) -> applyPod(req, shipment, "ETA", "DELIVERED"));

        route(server, "PUT", "/delivery/shipments/{id}/undeliverable", (req, shipment) -> {
            if ("DELIVERED".equals(Store.str(shipment, "shipmentStatus"))) {
                return Reply.error("409", "shipment already delivered");
            }
            JsonObject event = req.json().deepCopy();
            event.addProperty("operation", "undeliverable");
            shipment.getAsJsonArray("events").add(event);
            shipment.addProperty("undeliverableReason", req.field("reasonCode"));
            return Reply.status("202");
        });

        route(server, "GET", "/delivery/shipments/{id}/details", (req, shipment) -> {
            JsonArray details = Store.arr(shipment, "shipmentDetails");
            if (details.size() == 0) {
                return Reply.errorNum(404, "no SKU for this shipment");
            }
            return Reply.statusNum(200).with("shipmentDetails", details.deepCopy());
        });

        route(server, "POST", "/delivery/shipments/{id}/upload", (req, shipment) -> upload(store, req, shipment, null));
        route(server, "POST", "/delivery/receiving/{id}/{skuId}/upload",
                (req, shipment) -> upload(store, req, shipment, req.pathParam("skuId")));

        route(server, "DELETE", "/delivery/shipments/{id}/files/{fileId}", (req, shipment) -> {
            JsonArray files = shipment.getAsJsonArray("files");
            for (int i = 0; i < files.size(); i++) {
                if (req.pathParam("fileId").equals(Store.str(files.get(i).getAsJsonObject(), "fileId"))) {
                    files.remove(i);
                    store.touch(shipment);
                    return Reply.status("202");
                }
            }
            return Reply.error("409", "no such file");
        });

        route(server, "POST", "/delivery/shipments/{id}/exceptions", (req, shipment) -> {
            if (req.field("comment") == null) {
                return Reply.error("400", "comment missing");
            }
            shipment.getAsJsonArray("exceptions").add(req.json().deepCopy());
            return Reply.status("202");
        });
        route(server, "POST", "/delivery/shipments/{id}/exceptions/upload", (req, shipment) -> upload(store, req, shipment, null));

        route(server, "PUT", "/delivery/shipments/{id}", (req, shipment) -> {
            String operation = req.field("operation");
            int statusId = "load".equals(operation) ? 13 : "unload".equals(operation) ? 14
                    : "stopload".equals(operation) ? 22 : "finishunload".equals(operation) ? 24 : 0;
            if (statusId == 0) {
                return Reply.error("400", "unknown operation");
            }
            shipment.getAsJsonArray("events").add(req.json().deepCopy());
            shipment.addProperty("statusId", statusId);
            return Reply.status("202");
        });

        route(server, "PUT", "/delivery/shipments/{id}/sensor-tag", (req, shipment) -> {
            if (req.field("tagAddress") == null) {
                return Reply.error("400", "tag missing");
            }
            shipment.getAsJsonArray("sensorTags").add(req.json().deepCopy());
            return Reply.status("200");
        });
    }

    /** Registers a path on one of the driver's shipments, under the store's lock. */
    private static void route(final BackendServer server, String method, String pattern, final ShipmentHandler handler) {
        server.route(method, pattern, req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            Store store = server.store();
            synchronized (store) {
                JsonObject shipment = store.podShipment(phone, req.pathParam("id"));
                if (shipment == null) {
                    return Reply.error("404", "no such shipment");
                }
                return handler.handle(req, shipment);
            }
        });
    }

    private static Reply applyPod(Request req, JsonObject shipment, String from, String to) {
        if (!from.equals(Store.str(shipment, "shipmentStatus"))) {
            return Reply.error("409", "shipment status is " + Store.str(shipment, "shipmentStatus"));
        }
        String otp = req.field("otp");
        if (otp != null && !otp.equals(Store.str(shipment, "otp"))) {
            return Reply.error("400", "invalid OTP");
        }
        JsonObject pod = req.json();
        for (JsonElement d : Store.arr(shipment, "shipmentDetails")) {
            JsonObject detail = d.getAsJsonObject();
            JsonObject sent = null;
            for (JsonElement e : Store.arr(pod, "shipmentDetails")) {
                if (String.valueOf(Store.str(e.getAsJsonObject(), "shipmentDetailId")).equals(Store.str(detail, "shipmentDetailId"))) {
                    sent = e.getAsJsonObject();
                }
            }
            if ("ETA".equals(to)) {
                if (sent != null) {
                    detail.add("shippedQty", sent.get("deliveredQty"));
                }
            } else if (sent == null) {
                // a SKU line not sent with the delivery arrived whole
                detail.add("deliveredQty", detail.get("shippedQty"));
                detail.addProperty("damagedQty", 0);
            } else {
                detail.add("deliveredQty", sent.get("deliveredQty"));
                detail.add("damagedQty", sent.get("damagedQty"));
                detail.add("deliveredCondition", sent.get("deliveredCondition"));
            }
        }
        JsonObject event = pod.deepCopy();
        event.remove("shipmentDetails");
        event.addProperty("operation", "ETA".equals(to) ? "pickup" : "pod");
        shipment.getAsJsonArray("events").add(event);
        shipment.addProperty("shipmentStatus", to);
        shipment.addProperty("updateCount", req.field("count"));
        shipment.addProperty("recipientName", req.field("recipientName"));
        shipment.addProperty("reasonCode", req.field("reasonCode"));
        return Reply.status("202");
    }

    /**
     * The shipment's uploaded pictures as the app reads them: "pickupPics" (ETD and Pickup_Document)
     * and "deliveryPics" (ETA and Document), each the text of [{fileId, fileName}]; none when empty.
     */
    static void addPics(JsonObject shipment) {
        JsonArray pickup = new JsonArray();
        JsonArray delivery = new JsonArray();
        for (JsonElement e : Store.arr(shipment, "files")) {
            String tag = String.valueOf(Store.str(e.getAsJsonObject(), "tag"));
            JsonObject pic = new JsonObject();
            pic.addProperty("fileId", Store.str(e.getAsJsonObject(), "fileId"));
            pic.addProperty("fileName", Store.str(e.getAsJsonObject(), "fileName"));
            if (tag.equals("ETD") || tag.equals("Pickup_Document")) {
                pickup.add(pic);
            } else if (tag.equals("ETA") || tag.equals("Document")) {
                delivery.add(pic);
            }
        }
        if (pickup.size() > 0) {
            shipment.addProperty("pickupPics", pickup.toString());
        }
        if (delivery.size() > 0) {
            shipment.addProperty("deliveryPics", delivery.toString());
        }
    }

    /** A picture as JSON {fileName, tag, photoBase64}, or as a multipart form ("status", "file", optional "comment"). */
    private static Reply upload(Store store, Request req, JsonObject shipment, String skuId) {
        JsonObject file = new JsonObject();
        String type = req.header("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : req.body.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String head = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                if (name.find()) {
                    file.addProperty("fileName", name.group(1));
                    file.addProperty("size", content.length());
                } else if (head.contains("name=\"status\"")) {
                    file.addProperty("tag", content);
                } else if (head.contains("name=\"comment\"")) {
                    file.addProperty("comment", content);
                }
            }
        } else if (req.field("photoBase64") != null) {
            file.addProperty("fileName", req.field("fileName"));
            file.addProperty("tag", req.field("tag"));
            file.addProperty("size", Base64.getDecoder().decode(req.field("photoBase64")).length);
        }
        if (!file.has("size")) {
            return Reply.error("400", "photo missing");
        }
        if (skuId != null) {
            file.addProperty("skuId", skuId);
        }
        return Reply.status("202").with("fileId", store.addPodFile(shipment, file));
    }
}
