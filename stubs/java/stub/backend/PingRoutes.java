/*
 * STAND-IN for the delivery app's backend server (NOT the real server): location pings and
 * sensor readings sent by the background tracking (TimerService) and the offline queue.
 *
 *   PUT /delivery/user/ping         x-openport-token, {latitude,longitude,speed,bearing,eventDate}
 *                                   -> {"status":"200"}; unknown token -> {"status":"403"}
 *   PUT /delivery/shipments/sensor  x-openport-token, {shipmentId,operation,latitude,longitude,eventDate,
 *                                   tagAddress,sensorData{..}} -> {"status":"202"}; 403 as above;
 *                                   no shipmentId or no readings -> {"status":"405"}
 */
package stub.backend;

import com.google.gson.JsonObject;

import stub.backend.BackendServer.Reply;

final class PingRoutes {

    private PingRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("PUT", "/delivery/user/ping", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject ping = req.json();
            if (req.field("latitude") == null || req.field("longitude") == null) {
                return Reply.error("405", "latitude and longitude required");
            }
            store.addPing(phone, ping);
            return Reply.status("200");
        });

        server.route("PUT", "/delivery/shipments/sensor", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject reading = req.json();
            if (req.field("shipmentId") == null || !reading.has("sensorData")) {
                return Reply.error("405", "shipmentId and sensorData required");
            }
            store.addSensorData(phone, reading);
            return Reply.status("202");
        });
    }
}
