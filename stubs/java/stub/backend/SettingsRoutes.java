/*
 * STAND-IN for the delivery app's backend server (NOT the real server): the settings screens' path.
 *
 *   GET /delivery/app/version?appId=PACKAGE -> {"status":"200","version":..,"build":..} the latest
 *                                              published version of that app; 404 for an unknown app
 * Published versions come from the seed's "appVersions" (appId -> {version, build}).
 * (Countries are RegistrationRoutes' GET /delivery/countries; logout is UserRoutes'.)
 */
package stub.backend;

import com.google.gson.JsonObject;

import stub.backend.BackendServer.Reply;

final class SettingsRoutes {

    private SettingsRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("GET", "/delivery/app/version", req -> {
            JsonObject published = store.appVersion(req.query("appId"));
            if (published == null) {
                return Reply.error("404", "unknown app");
            }
            return Reply.status("200").with("version", Store.str(published, "version"))
                    .with("build", Store.str(published, "build"));
        });
    }
}
