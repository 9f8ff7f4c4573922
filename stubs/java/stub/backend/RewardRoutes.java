/*
 * STAND-IN for the delivery app's backend server (NOT the real server): rewards and profile paths.
 *
 *   GET  /delivery/rewards/summary              -> the driver's {lvl,score,pct,rnk,currency,value,apvValue,
 *                                                  payappValue,minWid,name}, or exactly {} with no points
 *   GET  /delivery/rewards/leaderboard          -> {"status":"200","top10":[{lvl,rnk,name,score}]}
 *   GET  /delivery/rewards/history/point        -> {"status":"200","timeZone",..,"userPointsData":[...]}
 *   GET  /delivery/rewards/history/withdrawal   -> {"status":"200","timeZone",..,"history":[...]}
 *   POST /delivery/rewards/withdrawals          {amount,currency} -> {"status":"202","claimsRefNo":..}
 *                                                  (405 outside least cash-out .. claimable)
 *   POST /delivery/user/profile-picture         {fileName,image(Base64)} -> {"status":"202"}
 * Every path needs the session token (403 otherwise). Seeded from the seed's "rewards" (per phone)
 * and "rewardTimeZone"; the rank is the place by score among the drivers with points.
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import stub.backend.BackendServer.Reply;

final class RewardRoutes {

    private static final String[] SUMMARY = {"lvl", "score", "pct", "currency", "value", "apvValue", "payappValue",
            "minWid", "name"};

    private RewardRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("GET", "/delivery/rewards/summary", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject rewards = store.rewards(phone);
            JsonObject summary = new JsonObject();
            if (rewards != null) {
                for (String field : SUMMARY) {
                    if (rewards.has(field)) {
                        summary.add(field, rewards.get(field));
                    }
                }
                summary.addProperty("rnk", String.valueOf(store.leaderboard().indexOf(phone) + 1));
            }
            return new Reply(200, summary);
        });

        server.route("GET", "/delivery/rewards/leaderboard", req -> {
            if (server.phoneForToken(req) == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonArray top10 = new JsonArray();
            List<String> ranked = store.leaderboard();
            for (int i = 0; i < ranked.size() && i < 10; i++) {
                JsonObject rewards = store.rewards(ranked.get(i));
                JsonObject entry = new JsonObject();
                entry.add("lvl", rewards.get("lvl"));
                entry.addProperty("rnk", String.valueOf(i + 1));
                entry.addProperty("name", Store.str(store.driver(ranked.get(i)), "userName"));
                entry.add("score", rewards.get("score"));
                top10.add(entry);
            }
            return Reply.status("200").with("top10", top10);
        });

        server.route("GET", "/delivery/rewards/history/{type}", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            boolean points = "point".equals(req.pathParam("type"));
            if (!points && !"withdrawal".equals(req.pathParam("type"))) {
                return Reply.error("404", "no such history");
            }
            JsonObject rewards = store.rewards(phone);
            JsonArray list = rewards == null ? new JsonArray() : Store.arr(rewards, points ? "points" : "withdrawals");
            return Reply.status("200").with("timeZone", store.rewardTimeZone()).with(points ? "userPointsData" : "history", list);
        });

        server.route("POST", "/delivery/rewards/withdrawals", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            JsonObject rewards = store.rewards(phone);
            JsonObject body = req.json();
            if (rewards == null || !body.has("amount")) {
                return Reply.error("405", "nothing to cash out");
            }
            double amount = body.get("amount").getAsDouble();
            double least = rewards.has("minWid") ? rewards.get("minWid").getAsDouble() : 0;
            if (amount <= 0 || amount < least || amount > rewards.get("payappValue").getAsDouble()) {
                return Reply.error("405", "amount outside least cash-out and claimable amount");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone(store.rewardTimeZone()));
            return Reply.status("202").with("claimsRefNo", store.withdraw(phone, amount, format.format(new Date())));
        });

        server.route("POST", "/delivery/user/profile-picture", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.error("403", "invalid session token");
            }
            if (req.field("image") == null) {
                return Reply.error("405", "no picture");
            }
            store.storeProfilePicture(phone, req.json());
            return Reply.status("202");
        });
    }
}
