/*
 * STAND-IN for the delivery app's backend server (NOT the real server): language paths.
 *
 *   GET /delivery/languages                       -> {"status":200,"languages":[{lang,name},..]}
 *   GET /delivery/labels?lang=XX&version=..       -> {"status":"200","langVer":..,"labels":[{key,value},..]}
 *   GET /delivery/labels/update?lang=XX&version=V -> {"status":"200"[,"updateLanguage":{lang,langVer,labels}]}
 * Data comes from the seed's "languages" and "labels".
 *
 * Start the server (from /work/main):
 *   mvn -q compile exec:java -Dexec.mainClass=stub.backend.BackendServer -Dbackend.port=8089
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import stub.backend.BackendServer.Reply;
import stub.backend.BackendServer.Request;

final class LanguageRoutes {

    private LanguageRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("GET", "/delivery/languages", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                return Reply.statusNum(200).with("languages", store.languages());
            }
        });

        server.route("GET", "/delivery/labels", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String lang = trimmed(req.query("lang"));
                if (lang == null) {
                    return Reply.error("400", "lang missing");
                }
                JsonObject language = store.language(lang);
                if (language == null) {
                    return Reply.error("404", "language '" + lang + "' not found");
                }
                return Reply.status("200")
                        .with("langVer", version(language))
                        .with("labels", labelArray(language));
            }
        });

        server.route("GET", "/delivery/labels/update", new BackendServer.Handler() {
            @Override
            public Reply handle(Request req) {
                String lang = trimmed(req.query("lang"));
                if (lang == null) {
                    return Reply.error("400", "lang missing");
                }
                JsonObject language = store.language(lang);
                if (language == null) {
                    return Reply.error("404", "language '" + lang + "' not found");
                }
                String stored = version(language);
                String sent = trimmed(req.query("version"));
                if (stored.equals(sent)) {
                    return Reply.status("200");
                }
                JsonObject update = new JsonObject();
                update.addProperty("lang", lang);
                update.addProperty("langVer", stored);
                update.add("labels", labelArray(language));
                return Reply.status("200").with("updateLanguage", update);
            }
        });
    }

    private static String version(JsonObject language) {
        String v = Store.str(language, "version");
        return v == null ? "" : v;
    }

    /** {"k":"v",..} -> [{"key":"k","value":"v"},..] in seed order. */
    private static JsonArray labelArray(JsonObject language) {
        JsonArray out = new JsonArray();
        if (language.has("labels") && language.get("labels").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : language.getAsJsonObject("labels").entrySet()) {
                JsonObject kv = new JsonObject();
                kv.addProperty("key", e.getKey());
                kv.add("value", e.getValue());
                out.add(kv);
            }
        }
        return out;
    }

    private static String trimmed(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}
