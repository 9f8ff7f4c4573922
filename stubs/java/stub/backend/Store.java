/*
 * STAND-IN for the delivery app's backend server (NOT the real server): the in-memory state.
 *
 * Holds what the stand-in knows: drivers (by phone), languages and their labels, the PINs
 * issued per phone, and the sessions (token -> phone). Seeded from a JSON file
 * (default stubs/backend/seed.json) when the server starts; tests read it through
 * BackendServer.store() to assert on what the app did.
 *
 * Start the server (from /work/main):
 *   mvn -q compile exec:java -Dexec.mainClass=stub.backend.BackendServer -Dbackend.port=8089
 */
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Store {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JsonObject seed;
    /** phone -> driver record as in the seed ({phone,userName,role,emailAddress,isDcUser,isBackground,tagProfile}). */
    private final Map<String, JsonObject> drivers = new LinkedHashMap<String, JsonObject>();
    /** [{lang,name}, ...] */
    private final JsonArray languages;
    /** lang -> {"version": "...", "labels": {key: value}} */
    private final Map<String, JsonObject> labels = new LinkedHashMap<String, JsonObject>();
    /** phone -> PIN issued and not yet used */
    private final Map<String, String> pins = new LinkedHashMap<String, String>();
    /** every PIN ever issued, per phone, in order (for tests) */
    private final Map<String, List<String>> pinHistory = new LinkedHashMap<String, List<String>>();
    /** token -> phone */
    private final Map<String, String> sessions = new LinkedHashMap<String, String>();
    private final List<JsonObject> cashAdvances = new ArrayList<JsonObject>();
    private long nextCashAdvanceId = 5100;
    private final JsonObject ping;
    private final String refreshSeconds;

    Store(JsonObject seed) {
        this.seed = seed;
        JsonArray ds = arr(seed, "drivers");
        for (JsonElement e : ds) {
            JsonObject d = e.getAsJsonObject();
            String phone = str(d, "phone");
            if (phone != null) {
                drivers.put(phone, d);
            }
        }
        this.languages = arr(seed, "languages");
        if (seed.has("labels") && seed.get("labels").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("labels").entrySet()) {
                labels.put(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        for (JsonElement e : arr(seed, "sessions")) {
            JsonObject s = e.getAsJsonObject();
            String token = str(s, "token");
            String phone = str(s, "phone");
            if (token != null && phone != null) {
                sessions.put(token, phone);
            }
        }
        for (JsonElement e : arr(seed, "cashAdvances")) {
            cashAdvances.add(e.getAsJsonObject().deepCopy());
        }
        JsonObject p = seed.has("ping") && seed.get("ping").isJsonObject() ? seed.getAsJsonObject("ping") : new JsonObject();
        this.ping = new JsonObject();
        ping.addProperty("distance", orDefault(str(p, "distance"), "50"));
        ping.addProperty("movingTimeInterval", orDefault(str(p, "movingTimeInterval"), "60"));
        ping.addProperty("stuckTimeInterval", orDefault(str(p, "stuckTimeInterval"), "300"));
        this.refreshSeconds = orDefault(str(seed, "refreshSeconds"), "300");
    }

    public static Store fromSeedFile(String path) {
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new Store(new JsonParser().parse(text).getAsJsonObject());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read seed file " + Paths.get(path).toAbsolutePath(), e);
        }
    }

    // ------------------------------------------------------------------ seed data (read-only)

    /** The whole seed document (for later slices that need more seeded data). */
    public JsonObject seed() {
        return seed;
    }

    public synchronized JsonArray languages() {
        return languages.deepCopy();
    }

    /** {"version":..,"labels":{..}} for a language, or null when unknown. */
    public synchronized JsonObject language(String lang) {
        JsonObject l = lang == null ? null : labels.get(lang);
        return l == null ? null : l.deepCopy();
    }

    public String refreshSeconds() {
        return refreshSeconds;
    }

    public JsonObject ping() {
        return ping.deepCopy();
    }

    // ------------------------------------------------------------------ drivers

    public synchronized boolean isDriver(String phone) {
        return phone != null && drivers.containsKey(phone);
    }

    /** Driver record for a phone, or null. */
    public synchronized JsonObject driver(String phone) {
        JsonObject d = phone == null ? null : drivers.get(phone);
        return d == null ? null : d.deepCopy();
    }

    public synchronized List<String> driverPhones() {
        return new ArrayList<String>(drivers.keySet());
    }

    // ------------------------------------------------------------------ PINs

    /** Issues a fresh random 6-digit PIN for the phone (replacing any earlier one) and returns it. */
    public synchronized String issuePin(String phone) {
        String pin = String.format("%06d", RANDOM.nextInt(1000000));
        pins.put(phone, pin);
        List<String> h = pinHistory.get(phone);
        if (h == null) {
            h = new ArrayList<String>();
            pinHistory.put(phone, h);
        }
        h.add(pin);
        return pin;
    }

    /** The PIN currently issued (not yet used) for the phone, or null. */
    public synchronized String pinFor(String phone) {
        return pins.get(phone);
    }

    /** Every PIN ever issued for the phone, oldest first. */
    public synchronized List<String> pinsIssued(String phone) {
        List<String> h = pinHistory.get(phone);
        return h == null ? Collections.<String>emptyList() : new ArrayList<String>(h);
    }

    /** Snapshot phone -> outstanding PIN. */
    public synchronized Map<String, String> pins() {
        return new LinkedHashMap<String, String>(pins);
    }

    /** If pin is the outstanding PIN of the phone, consumes it and returns true. */
    public synchronized boolean consumePin(String phone, String pin) {
        String issued = pins.get(phone);
        if (issued == null || pin == null || !issued.equals(pin)) {
            return false;
        }
        pins.remove(phone);
        return true;
    }

    // ------------------------------------------------------------------ sessions

    /** Creates a session for the phone and returns its new random token. */
    public synchronized String createSession(String phone) {
        String token = newToken();
        sessions.put(token, phone);
        return token;
    }

    /** The phone of the session with this token, or null (null/blank/unknown token). */
    public synchronized String phoneForToken(String token) {
        if (token == null) {
            return null;
        }
        return sessions.get(token.trim());
    }

    /** Replaces oldToken by a new token for the same phone; returns the new token or null if oldToken is unknown. */
    public synchronized String replaceSession(String oldToken) {
        String phone = phoneForToken(oldToken);
        if (phone == null) {
            return null;
        }
        sessions.remove(oldToken.trim());
        return createSession(phone);
    }

    /** Ends a session; returns the phone it belonged to, or null if the token was unknown. */
    public synchronized String endSession(String token) {
        if (token == null) {
            return null;
        }
        return sessions.remove(token.trim());
    }

    /** Snapshot token -> phone. */
    public synchronized Map<String, String> sessions() {
        return new LinkedHashMap<String, String>(sessions);
    }

    /** The tokens currently valid for a phone. */
    public synchronized List<String> tokensFor(String phone) {
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, String> e : sessions.entrySet()) {
            if (e.getValue().equals(phone)) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static String newToken() {
        byte[] b = new byte[20];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ JSON helpers

    /** String value of a field (numbers/booleans as text), trimmed; null when absent, null or blank. */
    public static String str(JsonObject o, String name) {
        if (o == null || !o.has(name)) {
            return null;
        }
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return null;
        }
        String s = e.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    static JsonArray arr(JsonObject o, String name) {
        return o.has(name) && o.get(name).isJsonArray() ? o.getAsJsonArray(name) : new JsonArray();
    }

    /** Copies of the records whose field name holds value, in their order. */
    private static List<JsonObject> copiesWhere(List<JsonObject> records, String name, String value) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject record : records) {
            if (value.equals(str(record, name))) {
                found.add(record.deepCopy());
            }
        }
        return found;
    }

    private static String orDefault(String v, String def) {
        return v == null ? def : v;
    }

    // ------------------------------------------------------------------ cash advances

    /** Stores a driver's new cash advance and returns its id. */
    public synchronized long addCashAdvance(String phone, JsonObject log) {
        JsonObject stored = log.deepCopy();
        long id = nextCashAdvanceId++;
        stored.addProperty("cashAdvanceId", id);
        stored.addProperty("phone", phone);
        cashAdvances.add(stored);
        return id;
    }

    /** A driver's cash advances, oldest first. */
    public synchronized List<JsonObject> cashAdvances(String phone) {
        return copiesWhere(cashAdvances, "phone", phone);
    }

    // ------------------------------------------------------------------ expenses

    /** Expenses as stored (the request JSON plus "id" and "phone"), with their photos apart. */
    private final List<JsonObject> expenses = new ArrayList<JsonObject>();
    /** expense id -> photo bytes */
    private final Map<String, byte[]> expensePhotos = new LinkedHashMap<String, byte[]>();
    private long nextExpenseId = 7100;
    private boolean expensesSeeded;

    private void seedExpenses() {
        if (expensesSeeded) {
            return;
        }
        expensesSeeded = true;
        for (JsonElement e : arr(seed, "expenses")) {
            JsonObject expense = e.getAsJsonObject().deepCopy();
            String photo = str(expense, "photoBase64");
            expense.remove("photoBase64");
            if (photo != null) {
                expensePhotos.put(str(expense, "id"), java.util.Base64.getDecoder().decode(photo));
            }
            expenses.add(expense);
        }
    }

    /** The expense types the server offers (seed "expenseTypes"). */
    public JsonArray expenseTypes() {
        return arr(seed, "expenseTypes").deepCopy();
    }

    /** Stores a driver's new expense and returns its id. */
    public synchronized long addExpense(String phone, JsonObject expense) {
        seedExpenses();
        JsonObject stored = expense.deepCopy();
        long id = nextExpenseId++;
        stored.addProperty("id", id);
        stored.addProperty("phone", phone);
        expenses.add(stored);
        return id;
    }

    /** A driver's expenses, oldest first (photo file name and tag included once a photo came). */
    public synchronized List<JsonObject> expenses(String phone) {
        seedExpenses();
        return copiesWhere(expenses, "phone", phone);
    }

    /** The driver's expense with this id, or null. */
    public synchronized JsonObject expense(String phone, String id) {
        for (JsonObject expense : expenses(phone)) {
            if (String.valueOf(id).equals(str(expense, "id"))) {
                return expense;
            }
        }
        return null;
    }

    /** Keeps the photo of the driver's expense; returns its file id, or null for no such expense. */
    public synchronized String setExpensePhoto(String phone, String id, String fileName, String tag, byte[] photo) {
        if (expense(phone, id) == null) {
            return null;
        }
        for (JsonObject expense : expenses) {
            if (id.equals(str(expense, "id"))) {
                expense.addProperty("photoFileName", fileName);
                expense.addProperty("photoTag", tag);
            }
        }
        expensePhotos.put(id, photo);
        return "expense-photo-" + id;
    }

    /** The photo of the driver's expense, or null. */
    public synchronized byte[] expensePhoto(String phone, String id) {
        return expense(phone, id) == null ? null : expensePhotos.get(id);
    }

    /** Removes the photo of the driver's expense; false when it had none. */
    public synchronized boolean deleteExpensePhoto(String phone, String id) {
        return expense(phone, id) != null && expensePhotos.remove(id) != null;
    }

    // ------------------------------------------------------------------ rewards (points, wallet, leaderboard)

    /** phone -> reward record {lvl,score,pct,currency?,value,apvValue,payappValue,minWid,name,points[],withdrawals[]}. */
    private Map<String, JsonObject> rewards;
    /** phone -> the last profile picture uploaded {fileName, image (Base64)}. */
    private final Map<String, JsonObject> profilePictures = new LinkedHashMap<String, JsonObject>();
    private long nextClaimRef = 2;

    private Map<String, JsonObject> rewards() {
        if (rewards == null) {
            rewards = new LinkedHashMap<String, JsonObject>();
            if (seed.has("rewards") && seed.get("rewards").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("rewards").entrySet()) {
                    rewards.put(e.getKey(), e.getValue().getAsJsonObject().deepCopy());
                }
            }
        }
        return rewards;
    }

    /** The time zone the reward dates are given in. */
    public String rewardTimeZone() {
        return orDefault(str(seed, "rewardTimeZone"), "UTC");
    }

    /** A copy of the driver's reward record, or null when the driver has no points. */
    public synchronized JsonObject rewards(String phone) {
        JsonObject r = rewards().get(phone);
        return r == null ? null : r.deepCopy();
    }

    /** Phones of the drivers with points, highest score first (the leaderboard order). */
    public synchronized List<String> leaderboard() {
        List<String> phones = new ArrayList<String>(rewards().keySet());
        Collections.sort(phones, (a, b) -> Double.compare(rewards().get(b).get("score").getAsDouble(),
                rewards().get(a).get("score").getAsDouble()));
        return phones;
    }

    /**
     * Takes amount off the driver's claimable (payappValue) and total value and records a
     * pending withdrawal; returns its claim reference.
     */
    public synchronized String withdraw(String phone, double amount, String createdDate) {
        JsonObject r = rewards().get(phone);
        r.addProperty("payappValue", r.get("payappValue").getAsDouble() - amount);
        r.addProperty("value", r.get("value").getAsDouble() - amount);
        JsonObject w = new JsonObject();
        w.addProperty("createdDate", createdDate);
        w.addProperty("claimsRefNo", String.format("CLM-%04d", nextClaimRef++));
        w.addProperty("currency", str(r, "currency"));
        w.addProperty("amount", amount);
        r.getAsJsonArray("withdrawals").add(w);
        return str(w, "claimsRefNo");
    }

    public synchronized void storeProfilePicture(String phone, JsonObject picture) {
        profilePictures.put(phone, picture.deepCopy());
    }

    /** The driver's last uploaded profile picture {fileName, image}, or null. */
    public synchronized JsonObject profilePicture(String phone) {
        JsonObject p = profilePictures.get(phone);
        return p == null ? null : p.deepCopy();
    }

    // ------------------------------------------------------------------ chat dialogs

    /** dialog id -> {id,dialogPhoto,dialogName,unreadCount,chatUsers} */
    private final Map<String, JsonObject> chatDialogs = new LinkedHashMap<String, JsonObject>();
    /** dialog id -> its messages, oldest first */
    private final Map<String, List<JsonObject>> chatMessages = new LinkedHashMap<String, List<JsonObject>>();

    /** Keeps a dialog as sent, with its last message added to (or replacing one of) its messages. */
    public synchronized JsonObject storeChatMessage(JsonObject chatDialog) {
        JsonObject dialog = chatDialog.deepCopy();
        JsonObject message = dialog.remove("lastMessage").getAsJsonObject();
        String id = str(dialog, "id");
        chatDialogs.put(id, dialog);
        List<JsonObject> messages = chatMessages.computeIfAbsent(id, k -> new ArrayList<JsonObject>());
        messages.removeIf(m -> str(m, "id").equals(str(message, "id")));
        messages.add(message);
        return chatDialog(id);
    }

    /** Updates a stored message's content and status (its send date stays); null when unknown. */
    public synchronized JsonObject updateChatMessage(JsonObject update) {
        for (List<JsonObject> messages : chatMessages.values()) {
            for (JsonObject message : messages) {
                if (str(message, "id").equals(str(update, "id"))) {
                    for (String field : new String[]{"text", "image", "voiceUrl", "voiceDuration", "status"}) {
                        message.add(field, update.get(field));
                    }
                    return message.deepCopy();
                }
            }
        }
        return null;
    }

    /** A dialog with its newest message as lastMessage; null when unknown. */
    public synchronized JsonObject chatDialog(String id) {
        if (!chatDialogs.containsKey(id)) {
            return null;
        }
        JsonObject dialog = chatDialogs.get(id).deepCopy();
        List<JsonObject> messages = chatMessages.get(id);
        dialog.add("lastMessage", messages.get(messages.size() - 1).deepCopy());
        return dialog;
    }

    /** One page (from 1) of a dialog's messages, newest first; null when the dialog is unknown. */
    public synchronized JsonArray chatMessagePage(String id, int page, int pageSize) {
        if (!chatMessages.containsKey(id)) {
            return null;
        }
        List<JsonObject> messages = chatMessages.get(id);
        JsonArray out = new JsonArray();
        for (int i = messages.size() - 1 - (page - 1) * pageSize; i >= 0 && out.size() < pageSize; i--) {
            out.add(messages.get(i).deepCopy());
        }
        return out;
    }

    // ------------------------------------------------------------------ registrations and passwords
    // (RegistrationRoutes; seeded from the seed's "passwords" and "countries")

    /** phone -> registration waiting for activation ({firstName,lastName,mobileNumber,truckPlate,..}) */
    private final Map<String, JsonObject> registrations = new LinkedHashMap<String, JsonObject>();
    /** phone -> activation code currently valid for its registration */
    private final Map<String, String> activationCodes = new LinkedHashMap<String, String>();
    /** phone -> password (drivers' passwords; a reset puts a temporary one here) */
    private final Map<String, String> passwords = new LinkedHashMap<String, String>();
    /** phones whose password was reset and must be changed */
    private final List<String> passwordChangeRequired = new ArrayList<String>();
    /** e-mail address -> phone, for every password retrieval mailed */
    private final List<String[]> passwordMails = new ArrayList<String[]>();
    private boolean passwordsSeeded;

    private void seedPasswords() {
        if (!passwordsSeeded) {
            passwordsSeeded = true;
            if (seed.has("passwords") && seed.get("passwords").isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("passwords").entrySet()) {
                    passwords.put(e.getKey(), e.getValue().getAsString());
                }
            }
        }
    }

    /** True if the number belongs to a driver or to a registration still waiting for activation. */
    public synchronized boolean isMobileNumberTaken(String phone) {
        return drivers.containsKey(phone) || registrations.containsKey(phone);
    }

    /** Keeps a new registration and issues its first activation code (returned). */
    public synchronized String addRegistration(String phone, JsonObject registration) {
        registrations.put(phone, registration.deepCopy());
        return issueActivationCode(phone);
    }

    /** A registration waiting for activation, or null. */
    public synchronized JsonObject registration(String phone) {
        JsonObject r = phone == null ? null : registrations.get(phone);
        return r == null ? null : r.deepCopy();
    }

    /** Replaces the registration's activation code by a fresh random 6-digit one (returned). */
    public synchronized String issueActivationCode(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        activationCodes.put(phone, code);
        return code;
    }

    /** The activation code currently valid for a registration, or null. */
    public synchronized String activationCode(String phone) {
        return activationCodes.get(phone);
    }

    /** Turns the registration into a driver (who then sets up the phone by PIN); false if the code is wrong. */
    public synchronized boolean activate(String phone, String code) {
        if (code == null || !code.equals(activationCodes.get(phone))) {
            return false;
        }
        JsonObject r = registrations.remove(phone);
        activationCodes.remove(phone);
        JsonObject driver = new JsonObject();
        driver.addProperty("phone", phone);
        driver.addProperty("userName", str(r, "firstName") + " " + str(r, "lastName"));
        driver.addProperty("role", "driver");
        driver.add("registration", r);
        drivers.put(phone, driver);
        return true;
    }

    /** The driver's password, or null. */
    public synchronized String password(String phone) {
        seedPasswords();
        return passwords.get(phone);
    }

    public synchronized void setPassword(String phone, String password, boolean changeRequired) {
        seedPasswords();
        passwords.put(phone, password);
        passwordChangeRequired.remove(phone);
        if (changeRequired) {
            passwordChangeRequired.add(phone);
        }
    }

    /** Sets a fresh random temporary password (to be changed at the next sign-in) and returns it. */
    public synchronized String resetPassword(String phone) {
        String temporary = String.format("%08d", RANDOM.nextInt(100000000));
        setPassword(phone, temporary, true);
        return temporary;
    }

    public synchronized boolean isPasswordChangeRequired(String phone) {
        return passwordChangeRequired.contains(phone);
    }

    /** Records that the driver's password went out to this e-mail address. */
    public synchronized void mailPassword(String email, String phone) {
        passwordMails.add(new String[]{email, phone});
    }

    /** [e-mail, phone] of every password retrieval mailed, oldest first. */
    public synchronized List<String[]> passwordMails() {
        return new ArrayList<String[]>(passwordMails);
    }

    /** [{name}, ...] from the seed's "countries". */
    public JsonArray countries() {
        return arr(seed, "countries").deepCopy();
    }

    // ------------------------------------------------------------------ shipments

    /** Shipments, read from the seed's "shipments" on first use. */
    private List<JsonObject> shipments;

    private List<JsonObject> allShipments() {
        if (shipments == null) {
            shipments = new ArrayList<JsonObject>();
            for (JsonElement e : arr(seed, "shipments")) {
                shipments.add(e.getAsJsonObject().deepCopy());
            }
        }
        return shipments;
    }

    /** A driver's shipments (copies), in seed order. */
    public synchronized List<JsonObject> shipments(String phone) {
        return copiesWhere(allShipments(), "phone", phone);
    }

    /** A driver's shipment (a copy), or null when the driver has none with that id. */
    public synchronized JsonObject shipment(String phone, String id) {
        for (JsonObject s : shipments(phone)) {
            if (id.equals(str(s, "id"))) {
                return s;
            }
        }
        return null;
    }

    /**
     * The driver accepts the shipments (all or none): "404" when one is unknown, "409" when one is
     * not waiting for acceptance (not ETD, acceptance not required or already given), else "202"
     * and each is marked acknowledged, with the event kept as "ackEvent" and a new updateDt.
     */
    public synchronized String acknowledge(String phone, List<String> ids, JsonObject event) {
        List<JsonObject> found = ownShipments(phone, ids);
        if (found == null) {
            return "404";
        }
        for (JsonObject s : found) {
            if (!"ETD".equals(str(s, "shipmentStatus")) || !"true".equals(str(s, "acknowledgeRequired"))
                    || "true".equals(str(s, "acknowledged"))) {
                return "409";
            }
        }
        for (JsonObject s : found) {
            s.addProperty("acknowledged", true);
            s.add("ackEvent", event.deepCopy());
            touch(s);
        }
        return "202";
    }

    /** The shipment changed now: a new updateDt, so the app's list sync fetches it again. */
    synchronized void touch(JsonObject shipment) {
        shipment.addProperty("updateDt",
                new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date()));
    }

    // ------------------------------------------------------------------ location pings and sensor data

    private final List<JsonObject> pings = new ArrayList<JsonObject>();
    private final List<JsonObject> sensorData = new ArrayList<JsonObject>();

    /** Keeps one location ping of the driver (latitude, longitude, speed, bearing, eventDate). */
    public synchronized void addPing(String phone, JsonObject ping) {
        JsonObject kept = ping.deepCopy();
        kept.addProperty("phone", phone);
        pings.add(kept);
    }

    /** The driver's pings in the order received. */
    public synchronized List<JsonObject> pings(String phone) {
        return copiesWhere(pings, "phone", phone);
    }

    /** Keeps one sensor reading sent for a shipment (shipmentId, tagAddress, eventDate, sensorData). */
    public synchronized void addSensorData(String phone, JsonObject reading) {
        JsonObject kept = reading.deepCopy();
        kept.addProperty("phone", phone);
        sensorData.add(kept);
    }

    /** The sensor readings sent for the shipment, in the order received. */
    public synchronized List<JsonObject> sensorData(String shipmentId) {
        return copiesWhere(sensorData, "shipmentId", shipmentId);
    }

    // ------------------------------------------------------------------ app versions
    // (SettingsRoutes; seeded from the seed's "appVersions")

    /** {version, build} of the latest published version of an app, or null for an unknown app. */
    public JsonObject appVersion(String appId) {
        JsonElement versions = seed.get("appVersions");
        if (appId == null || versions == null || !versions.getAsJsonObject().has(appId)) {
            return null;
        }
        return versions.getAsJsonObject().getAsJsonObject(appId).deepCopy();
    }

    // ------------------------------------------------------------------ milk-run proof of delivery

    /** Adds the seed's "milkRunPods" (milk runs set up for proof of delivery) to the shipments. */
    public synchronized void seedMilkRunPods() {
        for (JsonElement e : arr(seed, "milkRunPods")) {
            allShipments().add(e.getAsJsonObject().deepCopy());
        }
    }

    /** The driver's stored shipments with these ids (the stored objects); null when one is unknown. */
    private List<JsonObject> ownShipments(String phone, List<String> ids) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (String id : ids) {
            JsonObject match = null;
            for (JsonObject s : allShipments()) {
                if (phone.equals(str(s, "phone")) && id.equals(str(s, "id"))) {
                    match = s;
                }
            }
            if (match == null) {
                return null;
            }
            found.add(match);
        }
        return found;
    }

    /**
     * Applies a milk-run event to every shipment of its group, all or none: "404" when one is
     * unknown, "409" when one is not at the status the event needs (pickup, load and stop-load: ETD;
     * delivery, unload, finish-unload and undeliverable: ETA), "405" for an unknown operation, else
     * "202". Pickup moves to ETA, delivery to DELIVERED (with their counts, names, reason and
     * time); load, unload, stop-load, finish-unload and undeliverable set status id 13, 14, 22,
     * 24 and 20. Each shipment keeps the events it took in "podEvents".
     */
    public synchronized String applyMilkRunEvent(String phone, List<String> ids, JsonObject event) {
        String operation = String.valueOf(str(event, "operation"));
        String needed;
        int statusId = -1;
        switch (operation) {
            case "pickup": needed = "ETD"; break;
            case "load": needed = "ETD"; statusId = 13; break;
            case "stopload": needed = "ETD"; statusId = 22; break;
            case "pod": needed = "ETA"; break;
            case "unload": needed = "ETA"; statusId = 14; break;
            case "finishunload": needed = "ETA"; statusId = 24; break;
            case "undeliverable": needed = "ETA"; statusId = 20; break;
            default: return "405";
        }
        List<JsonObject> found = ownShipments(phone, ids);
        if (found == null || found.isEmpty()) {
            return "404";
        }
        for (JsonObject s : found) {
            if (!needed.equals(str(s, "shipmentStatus")) || (statusId < 0 && s.has("statusId") && s.get("statusId").getAsInt() == 20)) {
                return "409";
            }
        }
        String now = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.ROOT).format(new java.util.Date());
        for (JsonObject s : found) {
            if ("pickup".equals(operation)) {
                s.addProperty("shipmentStatus", "ETA");
                s.addProperty("pickupDate", str(event, "eventDate"));
                s.addProperty("pickupUnitCount", str(event, "pickedUpQty"));
            } else if ("pod".equals(operation)) {
                s.addProperty("shipmentStatus", "DELIVERED");
                s.addProperty("deliveryDate", str(event, "eventDate"));
                s.addProperty("deliveredUnitCount", str(event, "deliveredQty"));
                s.addProperty("recipientName", str(event, "recipientName"));
                s.addProperty("deliveryLatitude", str(event, "latitude"));
                s.addProperty("deliveryLongitude", str(event, "longitude"));
            } else {
                s.addProperty("statusId", statusId);
            }
            if (!s.has("podEvents")) {
                s.add("podEvents", new JsonArray());
            }
            s.getAsJsonArray("podEvents").add(event.deepCopy());
            s.addProperty("updateDt", now);
        }
        return "202";
    }

    private int podFileCount;

    /**
     * Keeps an uploaded POD file (its name, status tag and size) on every shipment of the milk run
     * that holds shipment id: its new file id, or null when the driver has no such shipment.
     */
    public synchronized String storeMilkRunPodFile(String phone, String id, String fileName, String status, int size) {
        List<JsonObject> group = milkRunOf(phone, id);
        if (group == null) {
            return null;
        }
        String fileId = "pod-" + (++podFileCount);
        for (JsonObject s : group) {
            JsonObject file = new JsonObject();
            file.addProperty("fileId", fileId);
            file.addProperty("fileName", fileName);
            file.addProperty("status", status);
            file.addProperty("size", size);
            if (!s.has("podFiles")) {
                s.add("podFiles", new JsonArray());
            }
            s.getAsJsonArray("podFiles").add(file);
        }
        return fileId;
    }

    /** Removes a POD file from the milk run that holds shipment id; false when it is not there. */
    public synchronized boolean deleteMilkRunPodFile(String phone, String id, String fileId) {
        List<JsonObject> group = milkRunOf(phone, id);
        boolean removed = false;
        for (JsonObject s : group == null ? new ArrayList<JsonObject>() : group) {
            JsonArray files = s.has("podFiles") ? s.getAsJsonArray("podFiles") : new JsonArray();
            for (int i = files.size() - 1; i >= 0; i--) {
                if (fileId.equals(str(files.get(i).getAsJsonObject(), "fileId"))) {
                    files.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    /** The stored shipments of the milk run (same "groupId") that holds shipment id; null if unknown. */
    private List<JsonObject> milkRunOf(String phone, String id) {
        List<JsonObject> one = ownShipments(phone, java.util.Collections.singletonList(id));
        if (one == null) {
            return null;
        }
        String groupId = str(one.get(0), "groupId");
        List<JsonObject> group = new ArrayList<JsonObject>();
        for (JsonObject s : allShipments()) {
            if (phone.equals(str(s, "phone")) && groupId != null && groupId.equals(str(s, "groupId"))) {
                group.add(s);
            }
        }
        return group.isEmpty() ? one : group;
    }

    // ------------------------------------------------------------------ proof of delivery (PodRoutes)

    /** The POD shipments (seed "podShipments"), kept apart from the list's shipments. */
    private final List<JsonObject> podShipments = new ArrayList<JsonObject>();
    private long nextPodFileId = 7000;

    /** Reads the seed's "podShipments" (called once, when PodRoutes registers). */
    synchronized void seedPod() {
        for (JsonElement e : arr(seed, "podShipments")) {
            podShipments.add(e.getAsJsonObject().deepCopy());
        }
    }

    /**
     * A shipment of the driver's, from the POD shipments or else the list's (live, to change under
     * the store's lock), with the lists of what the app sent for it; null when the driver has no
     * such shipment.
     */
    synchronized JsonObject podShipment(String phone, String id) {
        List<JsonObject> all = new ArrayList<JsonObject>(podShipments);
        all.addAll(allShipments());
        for (JsonObject s : all) {
            if (phone.equals(str(s, "phone")) && id.equals(str(s, "id"))) {
                for (String list : new String[]{"events", "files", "exceptions", "sensorTags"}) {
                    if (!s.has(list)) {
                        s.add(list, new JsonArray());
                    }
                }
                return s;
            }
        }
        return null;
    }

    /** Snapshot of a POD shipment with what the app has sent for it (for tests). */
    public synchronized JsonObject podShipment(String id) {
        for (JsonObject s : podShipments) {
            if (id.equals(str(s, "id"))) {
                return s.deepCopy();
            }
        }
        return null;
    }

    /** Keeps an uploaded file's record on the shipment (changed now) and returns its new file id. */
    synchronized String addPodFile(JsonObject shipment, JsonObject file) {
        String fileId = String.valueOf(nextPodFileId++);
        file.addProperty("fileId", fileId);
        shipment.getAsJsonArray("files").add(file);
        touch(shipment);
        return fileId;
    }
}
