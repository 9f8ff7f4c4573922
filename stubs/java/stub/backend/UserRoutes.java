/*
 * STAND-IN for the delivery app's backend server (NOT the real server): account paths.
 *
 *   POST /delivery/user/pin       LoginInfo {userId: phone, ..}          -> {"status":202,"pin":"123456"}
 *   POST /delivery/user/register  LoginInfo {userId, password: PIN, ..}  -> {"status":"202","token":{accessToken,expires},..}
 *   POST /delivery/user/migrate   x-openport-token: old token, {userId}  -> {"status":"202","token":{accessToken},..}
 *   POST /delivery/user/logout    x-openport-token                       -> {"status":"1"}
 * Drivers come from the seed's "drivers"; PINs and sessions live in the Store.
 *
 * Start the server (from /work/main):
 *   mvn -q compile exec:java -Dexec.mainClass=stub.backend.BackendServer -Dbackend.port=8089
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import stub.backend.BackendServer.Reply;
import stub.backend.BackendServer.Request;

final class UserRoutes {

    /** Session lifetime announced in register's token.expires. */
    static final int SESSION_DAYS = 30;

    private UserRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        // Numeric "status" in this reply (202/400/403), as the real backend sends it.
        server.route("POST", "/delivery/user/pin", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String phone = req.field("userId");
                if (phone == null) {
                    return Reply.errorNum(400, "userId missing");
                }
                if (!store.isDriver(phone)) {
                    return Reply.errorNum(403, "phone not registered");
                }
                return Reply.statusNum(202).with("pin", store.issuePin(phone));
            }
        });

        server.route("POST", "/delivery/user/register", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String phone = req.field("userId");
                if (phone == null) {
                    return Reply.error("400", "userId missing");
                }
                JsonObject driver = store.driver(phone);
                if (driver == null) {
                    return Reply.error("403", "phone not registered");
                }
                if (!store.consumePin(phone, req.field("password"))) {
                    return Reply.error("401", "Invalid PIN");
                }
                JsonObject token = new JsonObject();
                token.addProperty("accessToken", store.createSession(phone));
                token.addProperty("expires",
                        Instant.now().plus(SESSION_DAYS, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
                return sessionReply(store, driver, token);
            }
        });

        server.route("POST", "/delivery/user/migrate", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String oldToken = req.token();
                String owner = store.phoneForToken(oldToken);
                if (owner == null) {
                    return Reply.error("403", "invalid session token");
                }
                String phone = req.field("userId");
                if (phone == null) {
                    return Reply.error("400", "userId missing");
                }
                if (!owner.equals(phone)) {
                    return Reply.error("403", "session token belongs to another phone");
                }
                JsonObject driver = store.driver(phone);
                if (driver == null) {
                    return Reply.error("403", "phone not registered");
                }
                String newToken = store.replaceSession(oldToken);
                if (newToken == null) {
                    return Reply.error("403", "invalid session token");
                }
                JsonObject token = new JsonObject();
                token.addProperty("accessToken", newToken);
                return sessionReply(store, driver, token);
            }
        });

        server.route("POST", "/delivery/user/logout", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                if (store.endSession(req.token()) == null) {
                    return Reply.error("403", "invalid session token");
                }
                return Reply.status("1");
            }
        });
    }

    /** The reply shared by register and migrate, built from the driver record. */
    static Reply sessionReply(Store store, JsonObject driver, JsonObject token) {
        JsonObject user = new JsonObject();
        user.addProperty("userName", orEmpty(Store.str(driver, "userName")));
        user.addProperty("role", orEmpty(Store.str(driver, "role")));
        user.addProperty("emailAddress", orEmpty(Store.str(driver, "emailAddress")));
        user.addProperty("isDcUser", bool(driver, "isDcUser"));
        user.addProperty("isBackground", bool(driver, "isBackground"));
        JsonArray tags = new JsonArray();
        JsonElement t = driver.get("tagProfile");
        if (t != null && t.isJsonArray()) {
            tags = t.getAsJsonArray().deepCopy();
        }
        return Reply.status("202")
                .with("token", token)
                .with("refreshSeconds", store.refreshSeconds())
                .with("ping", store.ping())
                .with("user", user)
                .with("tagProfile", tags);
    }

    private static boolean bool(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonPrimitive()) {
            return false;
        }
        return e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equalsIgnoreCase(e.getAsString().trim());
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
