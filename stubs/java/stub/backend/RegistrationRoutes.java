/*
 * STAND-IN for the delivery app's backend server (NOT the real server): registration, activation,
 * password and country paths. "status" is a number here, as the app's screens read it (optInt).
 *
 *   POST /delivery/user/registration           {firstName,lastName,mobileNumber,truckPlate,..}
 *                                               -> 1 registered (activation code issued), 0 number taken, -1 incomplete
 *   POST /delivery/user/registration/activate  {mobileNumber,activationCode} -> 1 ok, 0 no such registration, 2 wrong code
 *   POST /delivery/user/registration/resend    {mobileNumber}   -> 1 new code issued, 0 no such registration, -1 no number
 *   PUT  /delivery/user/password               x-openport-token, {currentPassword,newPassword}
 *                                               -> 1 changed, 0 no valid session, 2 new empty, 3 same as old,
 *                                                  4 old incorrect, -1 new not 6-20 characters
 *   POST /delivery/user/password/reset         {mobileNumber}   -> 1 temporary password set (must be changed), -1 unknown number
 *   POST /delivery/user/password/retrieve      {email,phone}    -> "200" mailed, "400" e-mail not the driver's, "403" unknown phone
 *   POST /delivery/user/password               {userId,currentPassword,newPassword} -> "200", "401" wrong password, "403" unknown
 *   GET  /delivery/countries                   -> {"status":"200","countries":[{"name":..}]}
 * An activation code (or temporary password) would go out by SMS; the Store keeps it for tests.
 * Activation makes the registration a driver, who then sets up the phone by PIN (UserRoutes).
 */
package stub.backend;

import com.google.gson.JsonObject;

import stub.backend.BackendServer.Reply;
import stub.backend.BackendServer.Request;

final class RegistrationRoutes {

    private static final String[] REQUIRED = {"firstName", "lastName", "mobileNumber", "truckPlate", "truckType",
            "carrierCode", "licenseNumber"};

    private RegistrationRoutes() {
    }

    static void register(final BackendServer server) {
        final Store store = server.store();

        server.route("POST", "/delivery/user/registration", req -> {
            for (String field : REQUIRED) {
                if (req.field(field) == null) {
                    return Reply.errorNum(-1, field + " missing");
                }
            }
            String phone = req.field("mobileNumber");
            if (store.isMobileNumberTaken(phone)) {
                return Reply.errorNum(0, "an account with this mobile number exists");
            }
            store.addRegistration(phone, req.json());
            return Reply.statusNum(1);
        });

        server.route("POST", "/delivery/user/registration/activate", req -> {
            String phone = req.field("mobileNumber");
            if (store.registration(phone) == null) {
                return Reply.errorNum(0, "no registration for this mobile number");
            }
            if (!store.activate(phone, req.field("activationCode"))) {
                return Reply.errorNum(2, "invalid activation code");
            }
            return Reply.statusNum(1);
        });

        server.route("POST", "/delivery/user/registration/resend", req -> {
            String phone = req.field("mobileNumber");
            if (phone == null) {
                return Reply.errorNum(-1, "mobileNumber missing");
            }
            if (store.registration(phone) == null) {
                return Reply.errorNum(0, "no registration for this mobile number");
            }
            store.issueActivationCode(phone);
            return Reply.statusNum(1);
        });

        server.route("PUT", "/delivery/user/password", req -> {
            String phone = server.phoneForToken(req);
            if (phone == null) {
                return Reply.errorNum(0, "invalid credential");
            }
            String newPassword = req.field("newPassword");
            String current = store.password(phone);
            if (newPassword == null) {
                return Reply.errorNum(2, "new password empty");
            }
            if (current == null || !current.equals(req.field("currentPassword"))) {
                return Reply.errorNum(4, "old password incorrect");
            }
            if (newPassword.equals(current)) {
                return Reply.errorNum(3, "new and old password are the same");
            }
            if (newPassword.length() < 6 || newPassword.length() > 20) {
                return Reply.errorNum(-1, "password must have 6 to 20 characters");
            }
            store.setPassword(phone, newPassword, false);
            return Reply.statusNum(1);
        });

        server.route("POST", "/delivery/user/password/reset", req -> {
            String phone = req.field("mobileNumber");
            if (!store.isDriver(phone)) {
                return Reply.errorNum(-1, "mobile number not registered");
            }
            store.resetPassword(phone);
            return Reply.statusNum(1);
        });

        server.route("POST", "/delivery/user/password/retrieve", req -> {
            JsonObject driver = store.driver(req.field("phone"));
            if (driver == null) {
                return Reply.error("403", "phone not registered");
            }
            String email = req.field("email");
            if (email == null || !email.equalsIgnoreCase(Store.str(driver, "emailAddress"))) {
                return Reply.error("400", "e-mail address does not match");
            }
            store.mailPassword(email, req.field("phone"));
            return Reply.status("200");
        });

        server.route("POST", "/delivery/user/password", req -> {
            String phone = req.field("userId");
            if (!store.isDriver(phone)) {
                return Reply.error("403", "phone not registered");
            }
            String current = store.password(phone);
            if (current == null || !current.equals(req.field("currentPassword"))) {
                return Reply.error("401", "Current password is incorrect");
            }
            String newPassword = req.field("newPassword");
            if (newPassword == null) {
                return Reply.error("401", "New password is empty");
            }
            store.setPassword(phone, newPassword, false);
            return Reply.status("200");
        });

        server.route("GET", "/delivery/countries", req -> Reply.status("200").with("countries", store.countries()));
    }
}
