/*
 * Wraps one SQLite database in a single helper built on the application context. Shipments are
 * stored whole as their JSON text in a data column and are filtered, sorted and paged in Java by
 * getShipmentList. Offline work goes into the queue table as rows that a tag tells apart; the
 * create methods fill those rows, and status starts as 'unprocessed' unless a caller sets it. POD
 * files wait separately in pod_queue until they are uploaded. Language labels, the HTTP log, cash
 * advances, expenses and chat data have their own tables, and the logout screens wipe them through
 * the reset methods.
 */
package com.zalritra.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zalritra.bean.CashAdvanceInfo;
import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.chat.model.ChatRoom;
import com.zalritra.chat.xmpp.XMPPGroupChatLog;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.delivery.ShareDataUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local SQLite store: languages and their labels, the HTTP log, shipments and the
 * offline queues of requests and POD files waiting to be sent.
 */
public class OPDatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zalritra_delivery.db";
    // 3: the schema with the queue and shipment tables (logout resets both from version 3 on)
    // 4: a queued POD file keeps the driver's comment on a document
    private static final int DATABASE_VERSION = 4;

    /**
     * The columns returned by getQueues and getQueueList. created_date is not among them, so only
     * getQueueListForView, which selects every column, gives the queued time.
     */
    private static final String[] QUEUE_COLUMNS = {"queue_id", "tag", "shipment_id", "shipment_number",
            "updatetime", "update_count", "reason_code", "recipient_name", "latitude", "longitude",
            "file_path", "file_id", "order_status", "status", "general_1", "general_2", "general_3"};

    private static OPDatabaseHandler instance;

    /**
     * Builds the helper on the application context, so no activity is held for the life of the
     * process. Synchronization stops two threads from each creating a helper.
     */
    public static synchronized OPDatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new OPDatabaseHandler(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Kept for resetQueueAndShipmentTable, which writes a setting after its deletes.
     */
    private final Context context;

    private OPDatabaseHandler(Context context) {
        // SQLiteOpenHelper compares DATABASE_VERSION with the stored version when the database is
        // first opened: it runs onCreate for a new file and onUpgrade for a lower stored version.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE languages (lang TEXT PRIMARY KEY, name TEXT)");
        // The composite key makes each (language, key) pair unique, so insertLabels with
        // CONFLICT_REPLACE overwrites a label instead of adding a second one.
        db.execSQL("CREATE TABLE labels (lang TEXT, label_key TEXT, label_value TEXT, PRIMARY KEY (lang, label_key))");
        db.execSQL("CREATE TABLE logs (log_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, request_time TEXT,"
                + " request_method TEXT, request_url TEXT, request_entity TEXT, request_header TEXT,"
                + " response_time TEXT, response TEXT)");
        db.execSQL("CREATE TABLE shipments (id TEXT PRIMARY KEY, shipment_number TEXT, data TEXT)");
        // status defaults to 'unprocessed', so rows inserted without a status are found by
        // isQueueAvailable.
        db.execSQL("CREATE TABLE queue (queue_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, shipment_id TEXT,"
                + " shipment_number TEXT, updatetime TEXT, update_count TEXT, reason_code TEXT,"
                + " recipient_name TEXT, latitude TEXT, longitude TEXT, file_path TEXT, file_id TEXT,"
                + " order_status TEXT, status TEXT DEFAULT 'unprocessed', general_1 TEXT, general_2 TEXT,"
                + " general_3 TEXT)");
        db.execSQL("CREATE TABLE pod_queue (pod_queue_id INTEGER PRIMARY KEY AUTOINCREMENT, shipment_id TEXT,"
                + " shipment_status TEXT, path TEXT, url TEXT, comment TEXT)");
        // cash_advance_id is the server's id, not generated here, so storing the same advance
        // again replaces its row.
        db.execSQL("CREATE TABLE cash_advances (cash_advance_id INTEGER PRIMARY KEY, amount REAL,"
                + " cash_advance_date TEXT, currency TEXT, driver TEXT, driver_id INTEGER, released_by TEXT,"
                + " shipment_nbr TEXT, shipment_id INTEGER)");
        // local_id is the row's own key and stays fixed; id holds the server's id next to the JSON
        // in data.
        db.execSQL("CREATE TABLE expenses (local_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, data TEXT)");
        db.execSQL("CREATE TABLE chat_rooms (shipment_id TEXT PRIMARY KEY, room_name TEXT, nick_name TEXT, jid_name TEXT)");
        // The UNIQUE stanza_id lets storeChatLog detect a message that is already stored, since
        // its insert then ignores the row.
        db.execSQL("CREATE TABLE chat_logs (stanza_id TEXT UNIQUE, group_id TEXT, date_sent INTEGER, recipient TEXT,"
                + " sender TEXT, body TEXT, owner INTEGER)");
        db.execSQL("CREATE TABLE hidden_shipments (id TEXT PRIMARY KEY)");
        // offline queue list: each queued item keeps when it was queued
        db.execSQL("ALTER TABLE queue ADD COLUMN created_date TEXT");
        // After each insert the trigger writes the device's local time without a zone into the new
        // row, using the format given in the comment above getQueueListForView.
        db.execSQL("CREATE TRIGGER queue_created_date AFTER INSERT ON queue BEGIN UPDATE queue SET created_date ="
                + " strftime('%Y-%m-%dT%H:%M:%S', 'now', 'localtime') WHERE queue_id = NEW.queue_id; END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database at version 3 has no pod_queue.comment column, so this adds it; onCreate
        // already creates the column for new installs.
        if (oldVersion == 3) {
            db.execSQL("ALTER TABLE pod_queue ADD COLUMN comment TEXT");
        }
    }

    // ---- languages and labels ----

    /** Keeps the language list as served: items {lang, name}. */
    public void storeLangCode(JSONArray languageArray) {
        // The delete and the inserts share one transaction, so the list is replaced as a whole or,
        // if anything throws, left as it was.
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("languages", null, null);
            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject item = languageArray.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("lang", item.optString("lang"));
                values.put("name", item.optString("name"));
                // Insert order sets the rowid order that getLangCodes returns. With
                // CONFLICT_REPLACE, a code that appears twice keeps the later name and moves to
                // the later position.
                db.insertWithOnConflict("languages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Replaces the labels of one language with the served items {key, value}. */
    public void storeLabels(Context context, String langCode, JSONArray labels) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the insert share one transaction, so a failure part way keeps the old
            // labels of that language.
            db.delete("labels", "lang = ?", new String[]{langCode});
            insertLabels(db, langCode, labels);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Applies a served label update {lang, langVer, labels}: changed and new labels replace the stored ones. */
    public void updateLanguage(JSONObject langUpdate, Context context) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // No delete happens here: labels absent from the update keep their stored values.
            insertLabels(db, langUpdate.optString("lang"), langUpdate.optJSONArray("labels"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Reached only when the inserts did not throw, so a failed update does not record the new
        // version.
        if (langUpdate.has("langVer")) {
            ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "current_lang_version", langUpdate.optString("langVer"));
        }
    }

    private void insertLabels(SQLiteDatabase db, String langCode, JSONArray labels) {
        // A null labels array skips the loop, so nothing is written.
        for (int i = 0; labels != null && i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("lang", langCode);
            values.put("label_key", label.optString("key"));
            values.put("label_value", label.optString("value"));
            db.insertWithOnConflict("labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Returns an empty map for a language with no stored labels.
     */
    public HashMap<String, String> getLangPack(String langCode) {
        HashMap<String, String> pack = new HashMap<>();
        Cursor cursor = getReadableDatabase().query("labels", new String[]{"label_key", "label_value"},
                "lang = ?", new String[]{langCode}, null, null, null);
        while (cursor.moveToNext()) {
            pack.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return pack;
    }

    // ---- HTTP log ----

    public void storeLog(String tag, String requestTime, String requestMethod, String requestUrl,
                         String requestEntity, String requestHeader, String responseTime, String response) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("request_time", requestTime);
        values.put("request_method", requestMethod);
        values.put("request_url", requestUrl);
        values.put("request_entity", requestEntity);
        values.put("request_header", requestHeader);
        values.put("response_time", responseTime);
        values.put("response", response);
        getWritableDatabase().insert("logs", null, values);
    }

    // ---- shipments ----

    /** Shipments matching the caller's condition part (" AND ..."), each kept as its served JSON. */
    public List<ShipmentInfo> getShipment(String queryStringPart) {
        List<ShipmentInfo> shipments = new ArrayList<>();
        // "WHERE 1 = 1 " lets the caller's text start with AND; an empty string returns every
        // shipment. Each row's data JSON is mapped onto ShipmentInfo with Gson.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM shipments WHERE 1 = 1 " + queryStringPart, null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            shipments.add(gson.fromJson(cursor.getString(0), ShipmentInfo.class));
        }
        cursor.close();
        return shipments;
    }

    // ---- offline queue ----

    public void createPingQueue(String latitude, String longitude, String speed, String bearing, String eventDate) {
        ContentValues values = new ContentValues();
        // A position ping: general_1 holds the event date, general_2 the speed and general_3 the
        // bearing.
        values.put("tag", "submitLaTLngQueue");
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("general_1", eventDate);
        values.put("general_2", speed);
        values.put("general_3", bearing);
        getWritableDatabase().insert("queue", null, values);
    }

    public List<HashMap<String, String>> getQueues() {
        // Every row, whatever its status, in queue_id order, which is insertion order.
        return queryQueue(null, null);
    }

    public List<HashMap<String, String>> getQueueList(String status) {
        return queryQueue("status = ?", new String[]{status});
    }

    private List<HashMap<String, String>> queryQueue(String selection, String[] args) {
        return rows(getReadableDatabase().query("queue", QUEUE_COLUMNS, selection, args, null, null, "queue_id"));
    }

    /** Each row of the cursor as a map of column name to value; closes the cursor. */
    private static List<HashMap<String, String>> rows(Cursor cursor) {
        List<HashMap<String, String>> rows = new ArrayList<>();
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    private boolean hasRows(String table, String selection, String... args) {
        // Asks for at most one row and tests only whether one exists.
        Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null, null, "1");
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    public boolean isQueueAvailable() {
        return hasRows("queue", "status = ?", "unprocessed");
    }

    public boolean isOnHoldQueueAvailable() {
        return hasRows("queue", "status = ?", "on_hold");
    }

    public boolean isQueueAvailableForShipment(String shipmentId) {
        return hasRows("queue", "shipment_id = ? AND status = ?", shipmentId, "unprocessed");
    }

    /**
     * Unlike isQueueAvailableForShipment, this matches a row of any status.
     */
    public boolean isShipmentInQueue(String shipmentId) {
        return hasRows("queue", "shipment_id = ?", shipmentId);
    }

    public void updateQueueStatus(String queueId, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("queue", values, "queue_id = ?", new String[]{queueId});
    }

    public void removeFromQueue(String queueId) {
        getWritableDatabase().delete("queue", "queue_id = ?", new String[]{queueId});
    }

    public void resetQueueAndShipmentTable() {
        SQLiteDatabase db = getWritableDatabase();
        // The two deletes are separate statements, not one transaction.
        db.delete("queue", null, null);
        db.delete("shipments", null, null);
        // older deliveries can be loaded again
        com.zalritra.bean.OPSettingInfo.setLastDeliveredItem(context, false);
    }

    // ---- POD file queue ----

    public boolean isPodQueueAvailable() {
        // A null selection matches any row, so this is true when any POD file is queued.
        return hasRows("pod_queue", null);
    }

    /**
     * Matches the shipment id and status text exactly, oldest first.
     */
    public List<HashMap<String, String>> getPodQueueList(String shipmentId, String shipmentStatus) {
        return rows(getReadableDatabase().query("pod_queue", null, "shipment_id = ? AND shipment_status = ?",
                new String[]{shipmentId, shipmentStatus}, null, null, "pod_queue_id"));
    }

    /** Every queued POD file, oldest first. */
    public List<HashMap<String, String>> getPodQueueList() {
        return rows(getReadableDatabase().query("pod_queue", null, null, null, null, null, "pod_queue_id"));
    }

    public void removeFromPodQueue(String podQueueId) {
        getWritableDatabase().delete("pod_queue", "pod_queue_id = ?", new String[]{podQueueId});
    }

    // ---- cash advances ----

    /**
     * Keeps one cash advance, keyed by its server id: storing an id again replaces the row, so
     * reloading the server list does not duplicate it. The signature is not kept (the read-only
     * form fetches it from the server).
     */
    public void storeCashAdvance(CashAdvanceInfo cashAdvance) {
        ContentValues values = new ContentValues();
        values.put("cash_advance_id", cashAdvance.getCashAdvanceId());
        values.put("amount", cashAdvance.getAmount());
        values.put("cash_advance_date", cashAdvance.getCashAdvanceDate());
        values.put("currency", cashAdvance.getCurrency());
        values.put("driver", cashAdvance.getDriver());
        values.put("driver_id", cashAdvance.getDriverId());
        values.put("released_by", cashAdvance.getReleasedBy());
        values.put("shipment_nbr", cashAdvance.getShipmentNbr());
        values.put("shipment_id", cashAdvance.getShipmentId());
        // CONFLICT_REPLACE on cash_advance_id overwrites the earlier copy of the same advance.
        getWritableDatabase().insertWithOnConflict("cash_advances", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored cash advances, oldest first (by date, then id). With a date ("yyyy-MM-dd") only
     * that day's advances; null gives all of them.
     */
    public List<CashAdvanceInfo> getCashAdvanceList(String date) {
        // Compares only the first ten characters, so a stored value with a time part still matches
        // its day.
        String selection = date == null ? null : "substr(cash_advance_date, 1, 10) = ?";
        String[] args = date == null ? null : new String[]{date};
        Cursor cursor = getReadableDatabase().query("cash_advances", new String[]{"cash_advance_id", "amount",
                        "cash_advance_date", "currency", "driver", "driver_id", "released_by", "shipment_nbr",
                        "shipment_id"}, selection, args, null, null, "cash_advance_date, cash_advance_id");
        List<CashAdvanceInfo> cashAdvances = new ArrayList<>();
        while (cursor.moveToNext()) {
            CashAdvanceInfo cashAdvance = new CashAdvanceInfo();
            // Cursor.getLong gives 0 for a NULL column, which is why date and shipment id are
            // checked with isNull below: a missing date becomes "" and a missing shipment id stays
            // null instead of 0.
            cashAdvance.setCashAdvanceId(cursor.getLong(0));
            cashAdvance.setAmount(cursor.getDouble(1));
            cashAdvance.setCashAdvanceDate(cursor.isNull(2) ? "" : cursor.getString(2));
            cashAdvance.setCurrency(cursor.getString(3));
            cashAdvance.setDriver(cursor.getString(4));
            cashAdvance.setDriverId(cursor.getLong(5));
            cashAdvance.setReleasedBy(cursor.getString(6));
            cashAdvance.setShipmentNbr(cursor.getString(7));
            cashAdvance.setShipmentId(cursor.isNull(8) ? null : cursor.getLong(8));
            cashAdvances.add(cashAdvance);
        }
        cursor.close();
        return cashAdvances;
    }

    /**
     * The days ("yyyy-MM-dd", the first ten characters of the stored dates) that have cash
     * advances, newest first. Dates shorter than a day are left out.
     */
    public List<String> getUniqueCashAdvanceDateList() {
        // For text in the yyyy-MM-dd form, descending text order is also newest-first date order.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT substr(cash_advance_date, 1, 10) AS day"
                + " FROM cash_advances ORDER BY day DESC", null);
        List<String> dates = new ArrayList<>();
        while (cursor.moveToNext()) {
            String day = cursor.getString(0);
            // Drops NULL dates and stored dates shorter than ten characters, which substr returns
            // as they are.
            if (day != null && day.length() == 10) {
                dates.add(day);
            }
        }
        cursor.close();
        return dates;
    }

    // ---- expenses ----

    /**
     * Keeps an expense (id -1 while it is not on the server): a new one gets its own row, one
     * read from here replaces its row.
     */
    public void storeExpense(OPExpenseInfo expense) {
        ContentValues values = new ContentValues();
        values.put("id", expense.getId());
        values.put("data", new Gson().toJson(expense));
        // A new expense is inserted, and insert's returned rowid becomes its local id. If the
        // insert fails, insert returns -1, so the local id stays -1.
        if (expense.getLocalId() == -1) {
            expense.setLocalId(getWritableDatabase().insert("expenses", null, values));
        } else {
            // An existing expense rewrites the row with its local id, so local_id never changes.
            getWritableDatabase().update("expenses", values, "local_id = ?",
                    new String[]{String.valueOf(expense.getLocalId())});
        }
    }

    /** The stored expenses matching the caller's condition part ("AND ..."), newest first. */
    public List<OPExpenseInfo> getExpenseList(String queryStringPart) {
        List<OPExpenseInfo> expenses = new ArrayList<>();
        // The caller's text follows "WHERE 1 = 1 " and comes before the ORDER BY. Ordering by
        // local_id descending puts the last inserted first.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT local_id, data FROM expenses WHERE 1 = 1 "
                + queryStringPart + " ORDER BY local_id DESC", null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            OPExpenseInfo expense = gson.fromJson(cursor.getString(1), OPExpenseInfo.class);
            // The row's key is applied after parsing, so it replaces any local id that was kept in
            // the JSON.
            expense.setLocalId(cursor.getLong(0));
            expenses.add(expense);
        }
        cursor.close();
        return expenses;
    }

    public void removeExpense(long localId) {
        getWritableDatabase().delete("expenses", "local_id = ?", new String[]{String.valueOf(localId)});
    }

    // ---- logout wipes (sign-in screens) ----

    public int getDatabaseVersion() {
        // Opening the database runs onCreate or onUpgrade first, so this normally gives
        // DATABASE_VERSION.
        return getReadableDatabase().getVersion();
    }

    public void resetQueueTable() {
        getWritableDatabase().delete("queue", null, null);
    }

    public void resetLogTable() {
        getWritableDatabase().delete("logs", null, null);
    }

    public void resetExpenseTable() {
        getWritableDatabase().delete("expenses", null, null);
    }

    public void resetChatsTable() {
        getWritableDatabase().delete("chat_rooms", null, null);
        // Both chat tables are cleared: the rooms and their messages.
        getWritableDatabase().delete("chat_logs", null, null);
    }

    // ---- shipment group chats ----

    public void storeChatRoom(ChatRoom chatRoom) {
        ContentValues values = new ContentValues();
        values.put("shipment_id", chatRoom.getShipmentId());
        values.put("room_name", chatRoom.getRoomName());
        values.put("nick_name", chatRoom.getNickName());
        values.put("jid_name", chatRoom.getJIDName());
        // shipment_id is the key, so each shipment keeps one room and storing it again replaces
        // the room.
        getWritableDatabase().insertWithOnConflict("chat_rooms", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<ChatRoom> getChatRooms() {
        List<ChatRoom> rooms = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("chat_rooms", new String[]{"shipment_id", "room_name", "nick_name", "jid_name"},
                null, null, null, null, null);
        while (cursor.moveToNext()) {
            rooms.add(new ChatRoom(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)));
        }
        cursor.close();
        return rooms;
    }

    /** Stores a group chat message; false when one with the same stanza id is stored already. */
    public boolean storeChatLog(XMPPGroupChatLog log) {
        ContentValues values = new ContentValues();
        values.put("stanza_id", log.stanza_id);
        values.put("group_id", log.group_id);
        values.put("date_sent", log.date_sent);
        values.put("recipient", log.recipient);
        values.put("sender", log.sender);
        values.put("body", log.body);
        // SQLite has no boolean type, so owner is stored as 1 or 0.
        values.put("owner", log.owner ? 1 : 0);
        // With CONFLICT_IGNORE a duplicate stanza_id makes insert return -1, so the result is
        // false.
        return getWritableDatabase().insertWithOnConflict("chat_logs", null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    // ---- shipment list ----

    // ---- proof of delivery ----

    /** Queues one request for OPQueueHandler to send; values are queue columns ("tag", "shipment_id", ...). */
    public void addQueueItem(ContentValues values) {
        // Columns left out take their defaults, so the row starts as 'unprocessed'.
        getWritableDatabase().insert("queue", null, values);
    }

    /** e-POD 2.0 pickup with its OTP (general_1) and SKU lines (general_2), for OPQueueHandler to send. */
    public void createSkuPickupQueue(String shipmentId, String shipmentNumber, String updatetime, String updateCount,
                                     String reasonCode, String recipientName, String latitude, String longitude,
                                     String otp, String shipmentDetails) {
        ContentValues values = queueValues("epod_2_submit_pickup", shipmentId, shipmentNumber, updatetime, updateCount,
                reasonCode, recipientName, latitude, longitude);
        values.put("general_1", otp);
        values.put("general_2", shipmentDetails);
        addQueueItem(values);
    }

    /** A SKU's exception photo (general_1: the SKU id), uploaded when the network is back. */
    public void createUploadPictureSkuQueue(String shipmentId, String shipmentNumber, String skuId, String filePath, String orderStatus) {
        ContentValues values = new ContentValues();
        values.put("tag", "sku_photo_upload");
        values.put("shipment_id", shipmentId);
        values.put("shipment_number", shipmentNumber);
        values.put("general_1", skuId);
        values.put("file_path", filePath);
        values.put("order_status", orderStatus);
        addQueueItem(values);
    }

    /** Queues the deletion of an uploaded POD picture, for when the network is back. */
    public void createDeletePictureQueue(String shipmentId, String shipmentNumber, String fileId, String orderStatus) {
        // Only the server file id is queued; file_path stays null.
        insertFileQueue("deletePicRequest", shipmentId, shipmentNumber, null, fileId, orderStatus);
    }

    /** Keeps a shipment as served (its JSON), replacing the stored copy of the same id. */
    public void storeShipmentDataLocally(JSONObject shipment) {
        ContentValues values = new ContentValues();
        // optString gives "" for a missing id or number, so such a shipment is stored under the
        // key "".
        values.put("id", shipment.optString("id"));
        values.put("shipment_number", shipment.optString("shipmentNumber"));
        values.put("data", shipment.toString());
        // Replaces the whole stored JSON; updateShipment is the method that merges fields instead.
        getWritableDatabase().insertWithOnConflict("shipments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isShipmentStored(String id) {
        return hasRows("shipments", "id = ?", id);
    }

    /** True when the stored copy's updateDt is older than the given one (both ISO text). */
    public boolean isShipmentOutdated(String id, String updateDt) {
        List<JSONObject> stored = storedShipments("id = ?", id);
        // Compares the ISO text as plain text, which orders correctly only when both values use
        // the same format. A shipment that is not stored gives false.
        return !stored.isEmpty() && stored.get(0).optString("updateDt").compareTo(updateDt) < 0;
    }

    /** The driver hid the shipment: it no longer shows in the lists. */
    public void hideShipment(String id) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        // Hiding a shipment that is already hidden changes nothing.
        getWritableDatabase().insertWithOnConflict("hidden_shipments", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Rows whose data is not valid JSON are logged and left out of the result.
     */
    private List<JSONObject> storedShipments(String selection, String... args) {
        List<JSONObject> shipments = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query("shipments", new String[]{"data"}, selection, args, null, null, null);
        while (cursor.moveToNext()) {
            try {
                shipments.add(new JSONObject(cursor.getString(0)));
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        return shipments;
    }

    /**
     * One page of a list tab's shipments (JSON, as stored), hidden ones left out. Tabs: pending =
     * ETD, pickup = ETA, delivered = DELIVERED (and the undeliverable, status id 20, while the
     * undelivered tab is off), undelivered = status id 20. The stored filter text (else filter)
     * keeps shipments whose number, customer, sender or place names contain it; the stored sort
     * key (else sortBy) orders them. Shipments more days old (by etdDate) than the stored shipment
     * age, and deliveries more days old (by deliveryDate) than the stored delivered-shipment age,
     * are left out; an age never stored leaves out nothing. The delivered tab gives every page up
     * to page (its list is replaced on each page), the other tabs just that page.
     */
    public JSONArray getShipmentList(Context context, String page, String pageSize, String sortBy, String filter,
                                     boolean forHistory, String fragmentType) {
        // A non-empty stored filter overrides the filter argument, and a non-empty stored sort key
        // overrides sortBy in the same way.
        String storedFilter = com.zalritra.bean.OPSettingInfo.getShipmentFilter(context);
        // Both the filter and the searched text are lower-cased with Locale.ROOT, so matching
        // ignores case. An empty filter matches every shipment.
        String text = (storedFilter.isEmpty() ? filter : storedFilter).toLowerCase(java.util.Locale.ROOT);
        String storedSort = com.zalritra.bean.OPSettingInfo.getSortBy(context);
        final String sortKey = storedSort.isEmpty() ? sortBy : storedSort;
        boolean showUndelivered = com.zalritra.bean.OPSettingInfo.isShowUndelivered(context);
        String shipmentSince = since(com.zalritra.bean.OPSettingInfo.getShipmentAge(context));
        String deliveredSince = since(com.zalritra.bean.OPSettingInfo.getDeliveredShipmentAge(context));
        List<JSONObject> rows = new ArrayList<>();
        // The subquery leaves out every shipment listed in hidden_shipments.
        for (JSONObject shipment : storedShipments("id NOT IN (SELECT id FROM hidden_shipments)")) {
            String status = shipment.optString("shipmentStatus");
            boolean undeliverable = shipment.optInt("statusId") == 20;
            boolean inTab;
            if ("fragment_type_pending".equals(fragmentType)) {
                inTab = "ETD".equals(status);
            } else if ("fragment_type_pickup".equals(fragmentType)) {
                inTab = "ETA".equals(status) && !undeliverable;
            } else if ("fragment_type_delivered".equals(fragmentType)) {
                inTab = "DELIVERED".equals(status) || (undeliverable && !showUndelivered);
            } else {
                // Any fragmentType not named above is treated as the undelivered tab.
                inTab = undeliverable;
            }
            // The fields are joined with newlines, so a filter without a newline cannot match
            // across the end of one field and the start of the next.
            String searched = (shipment.optString("shipmentNumber") + "\n" + shipment.optString("customerId") + "\n"
                    + shipment.optString("senderId") + "\n" + placeField(shipment, "from", "name") + "\n"
                    + placeField(shipment, "to", "name")).toLowerCase(java.util.Locale.ROOT);
            // The age limits use etdDate for every tab and deliveryDate only for DELIVERED
            // shipments; olderThan is false for an empty date or an empty age.
            if (inTab && searched.contains(text) && !olderThan(shipment.optString("etdDate"), shipmentSince)
                    && !("DELIVERED".equals(status) && olderThan(shipment.optString("deliveryDate"), deliveredSince))) {
                rows.add(shipment);
            }
        }
        // Collections.sort is stable, so shipments with equal sort values keep the order in which
        // they were read.
        java.util.Collections.sort(rows, new java.util.Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return sortValue(a, sortKey).compareTo(sortValue(b, sortKey));
            }
        });
        // Both values must be decimal text; anything else throws NumberFormatException.
        int size = Integer.parseInt(pageSize);
        int pageNumber = Integer.parseInt(page);
        // Example with size 20 and page 2: other tabs take rows 20 to 39, while the delivered tab
        // takes rows 0 to 39.
        int from = "fragment_type_delivered".equals(fragmentType) ? 0 : (pageNumber - 1) * size;
        JSONArray result = new JSONArray();
        // The min stops at the list's end, so a page past the end gives an empty array.
        for (int i = from; i < Math.min(rows.size(), pageNumber * size); i++) {
            result.put(rows.get(i));
        }
        return result;
    }

    /** The time ("yyyy-MM-dd HH:mm:ss") that many days back; empty for an age never stored. */
    private static String since(String days) {
        // Days are turned into milliseconds, e.g. "7" gives 7 * 86,400,000 = 604,800,000 ms back.
        // The time is formatted in the default zone, with Locale.US digits.
        return days.isEmpty() ? "" : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - Long.parseLong(days) * 24 * 60 * 60 * 1000));
    }

    /** Whether a date ("yyyy-MM-ddTHH:mm:ss", or with a space for the T) lies before since; not when either is empty. */
    private static boolean olderThan(String date, String since) {
        // Replacing T with a space lets "yyyy-MM-ddTHH:mm:ss" be compared as text against since,
        // which uses a space.
        return !date.isEmpty() && !since.isEmpty() && date.replace('T', ' ').compareTo(since) < 0;
    }

    private static String placeField(JSONObject shipment, String place, String field) {
        // A missing or non-object place gives "", so such shipments still sort and filter.
        JSONObject object = shipment.optJSONObject(place);
        return object == null ? "" : object.optString(field);
    }

    /**
     * Text to order by for a sort key. Status (the default) orders ETD, ETA, DELIVERED, each by
     * its own date, deliveries newest first.
     */
    private static String sortValue(JSONObject shipment, String sortKey) {
        // Every key not listed below, including "Status", uses the status ordering.
        switch (sortKey) {
            case "ShipmentNum":
                return shipment.optString("shipmentNumber");
            case "ETD":
                return shipment.optString("etdDate");
            case "ETA":
                return shipment.optString("deliveryDate");
            case "Sender":
                return shipment.optString("senderId");
            case "Customer":
                return shipment.optString("customerId");
            case "PickupCity":
                return placeField(shipment, "from", "city");
            case "DeliveryCity":
                return placeField(shipment, "to", "city");
            default:
                String status = shipment.optString("shipmentStatus");
                // The leading 1, 2 or 3 groups ETD, then ETA, then every other status; within ETA
                // the eventDate is used.
                if ("ETD".equals(status)) {
                    return "1" + shipment.optString("etdDate");
                } else if ("ETA".equals(status)) {
                    return "2" + shipment.optString("eventDate");
                }
                // Inverting the digits makes a plain ascending sort put the latest deliveryDate
                // first within this group.
                return "3" + invert(shipment.optString("deliveryDate"));
        }
    }

    /** Digits turned around (9 - d), so that text order puts later dates first. */
    private static String invert(String date) {
        StringBuilder inverted = new StringBuilder();
        for (char c : date.toCharArray()) {
            // Example: '3' becomes (char) ('9' - '3' + '0') = '6', so "0123" becomes "9876".
            // Separators are kept, so inverted dates still line up character by character.
            inverted.append(Character.isDigit(c) ? (char) ('9' - c + '0') : c);
        }
        return inverted.toString();
    }

    // ---- offline queue list ----

    /** Every queued item, oldest first, with when it was queued ("created_date", "yyyy-MM-ddTHH:mm:ss"). */
    public List<HashMap<String, String>> getQueueListForView() {
        // Selects every column, so each map also has created_date, which the trigger fills.
        return rows(getReadableDatabase().query("queue", null, null, null, null, null, "queue_id"));
    }

    // ---- settings screens: languages, queue counts, HTTP log ----

    /** The stored languages, code to name, in the order served. */
    public Map<String, String> getLangCodes() {
        Map<String, String> languages = new LinkedHashMap<>();
        // rowid order is the order in which storeLangCode inserted, which is the served order.
        Cursor cursor = getReadableDatabase().query("languages", new String[]{"lang", "name"}, null, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            languages.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return languages;
    }

    public int getQueueNumber() {
        // Counts every row, whatever its status.
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "queue");
    }

    public int getPodQueueNumber() {
        return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "pod_queue");
    }

    public boolean isLogAvailable() {
        return hasRows("logs", null);
    }

    /** The logged HTTP exchanges, newest first. */
    public List<HashMap<String, String>> getLogs() {
        // log_id is autoincrement, so descending order puts the latest logged exchange first.
        return rows(getReadableDatabase().query("logs", null, null, null, null, null, "log_id DESC"));
    }

    // ---- proof of delivery: queued PODs, events and POD files; shipment status changes ----

    private ContentValues queueValues(String tag, String shipmentId, String shipmentNumber, String updatetime, String updateCount,
                                      String reasonCode, String recipientName, String latitude, String longitude) {
        // Fills the columns shared by the shipment-event rows; callers add general_* fields as
        // needed.
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("shipment_id", shipmentId);
        values.put("shipment_number", shipmentNumber);
        values.put("updatetime", updatetime);
        values.put("update_count", updateCount);
        values.put("reason_code", reasonCode);
        values.put("recipient_name", recipientName);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        return values;
    }

    private void insertQueue(String tag, String shipmentId, String shipmentNumber, String updatetime, String updateCount,
                             String reasonCode, String recipientName, String latitude, String longitude) {
        getWritableDatabase().insert("queue", null, queueValues(tag, shipmentId, shipmentNumber, updatetime, updateCount,
                reasonCode, recipientName, latitude, longitude));
    }

    /**
     * Used for both uploads and deletions: uploads pass a path and no file id, deletions a file id
     * and no path.
     */
    private void insertFileQueue(String tag, String shipmentId, String shipmentNumber, String filePath, String fileId, String orderStatus) {
        ContentValues values = new ContentValues();
        values.put("tag", tag);
        values.put("shipment_id", shipmentId);
        values.put("shipment_number", shipmentNumber);
        values.put("file_path", filePath);
        values.put("file_id", fileId);
        values.put("order_status", orderStatus);
        getWritableDatabase().insert("queue", null, values);
    }

    public void createPickupQueue(String shipmentId, String shipmentNumber, String updatetime, String updateCount,
                                  String reasonCode, String recipientName, String latitude, String longitude) {
        insertQueue("pickupShipment", shipmentId, shipmentNumber, updatetime, updateCount, reasonCode, recipientName, latitude, longitude);
    }

    public void createDeliveryQueue(String shipmentId, String shipmentNumber, String updatetime, String updateCount,
                                    String reasonCode, String recipientName, String latitude, String longitude) {
        insertQueue("updateShipment", shipmentId, shipmentNumber, updatetime, updateCount, reasonCode, recipientName, latitude, longitude);
    }

    public void createSkuDeliveryQueue(String shipmentId, String shipmentNumber, String updatetime, String updateCount,
                                       String reasonCode, String recipientName, String latitude, String longitude,
                                       String otp, String shipmentDetails) {
        ContentValues values = queueValues("epod_2_submit_delivery", shipmentId, shipmentNumber, updatetime, updateCount,
                reasonCode, recipientName, latitude, longitude);
        values.put("general_1", otp);
        values.put("general_2", shipmentDetails);
        // The same columns as createSkuPickupQueue under the delivery tag, inserted directly.
        getWritableDatabase().insert("queue", null, values);
    }

    public void createMilkrunPickupQueue(String shipmentIds, String shipmentNumber, String updatetime, String updateCount,
                                         String reasonCode, String recipientName, String latitude, String longitude) {
        // For milk runs, shipment_id holds the ids text of the whole run rather than one id.
        insertQueue("pickup_milkrun_shipment_queue", shipmentIds, shipmentNumber, updatetime, updateCount, reasonCode, recipientName, latitude, longitude);
    }

    public void createMilkrunDeliveryQueue(String shipmentIds, String shipmentNumber, String updatetime, String updateCount,
                                           String reasonCode, String recipientName, String latitude, String longitude) {
        insertQueue("deliver_milkrun_shipment_queue", shipmentIds, shipmentNumber, updatetime, updateCount, reasonCode, recipientName, latitude, longitude);
    }

    /** event is the queue tag (event_loading, event_unloading, event_stop_loading, event_finish_unloading). */
    public void createLoadUnloadEventQueue(String event, String shipmentId, String shipmentNumber, String updatetime,
                                           String latitude, String longitude) {
        // Load and unload events carry no update count, reason or recipient, so those columns stay
        // null.
        insertQueue(event, shipmentId, shipmentNumber, updatetime, null, null, null, latitude, longitude);
    }

    /** event is the queue tag (milkrun_event_loading, _unloading, _stop_loading, _finish_unloading). */
    public void createMilkrunLoadUnloadEventQueue(String event, String shipmentIds, String shipmentNumber, String updatetime,
                                                  String latitude, String longitude) {
        insertQueue(event, shipmentIds, shipmentNumber, updatetime, null, null, null, latitude, longitude);
    }

    public void createUploadPictureQueue(String shipmentId, String shipmentNumber, String filePath, String orderStatus) {
        insertFileQueue("uploadFileRequest", shipmentId, shipmentNumber, filePath, null, orderStatus);
    }

    /** shipmentIds in the query form "id=5&id=7". */
    public void createMilkrunUploadPictureQueue(String shipmentIds, String filePath, String orderStatus) {
        // Milk-run rows store an empty shipment number, and the ids text goes in shipment_id.
        insertFileQueue("picture_upload_milkrun_shipment_queue", shipmentIds, "", filePath, null, orderStatus);
    }

    /** shipmentIds in the query form "id=5&id=7". */
    public void createMilkrunDeletePictureQueue(String shipmentIds, String fileId, String orderStatus) {
        insertFileQueue("milkrun_delete_file_queue", shipmentIds, "", null, fileId, orderStatus);
    }

    public void storePodQueue(OPePodQueueInfo info) {
        ContentValues values = new ContentValues();
        values.put("shipment_id", info.getShipmentId());
        values.put("shipment_status", info.getShipmentStatus());
        values.put("path", info.getPath());
        values.put("url", info.getUrl());
        values.put("comment", info.getComment());
        // pod_queue_id is generated here; the caller's info does not set it.
        getWritableDatabase().insert("pod_queue", null, values);
    }

    public List<OPePodQueueInfo> getPodQueueForShipmentId(String shipmentId, String shipmentStatus) {
        List<OPePodQueueInfo> infos = new ArrayList<>();
        // Copies the id, shipment id, status, path and URL of each matching row into an
        // OPePodQueueInfo.
        for (HashMap<String, String> row : getPodQueueList(shipmentId, shipmentStatus)) {
            OPePodQueueInfo info = new OPePodQueueInfo();
            info.setPodQueueId(row.get("pod_queue_id"));
            info.setShipmentId(row.get("shipment_id"));
            info.setShipmentStatus(row.get("shipment_status"));
            info.setPath(row.get("path"));
            info.setUrl(row.get("url"));
            infos.add(info);
        }
        return infos;
    }

    public void removePodQueue(OPePodQueueInfo info) {
        removeFromPodQueue(info.getPodQueueId());
    }

    /**
     * Writes the given JSON fields over the stored JSON of shipment id (other stored keys stay);
     * a shipment not stored yet is stored as given.
     */
    public void updateShipment(String id, String json) {
        // Merges field by field: stored {a:1, b:2} with json {b:3, c:4} becomes {a:1, b:3, c:4}.
        // Invalid JSON, in the argument or in the stored row, is logged, and nothing is written.
        try {
            JSONObject changed = new JSONObject(json);
            Cursor cursor = getReadableDatabase().query("shipments", new String[]{"data"}, "id = ?",
                    new String[]{id}, null, null, null);
            JSONObject stored = cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : new JSONObject();
            cursor.close();
            java.util.Iterator<String> keys = changed.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                stored.put(key, changed.get(key));
            }
            ContentValues values = new ContentValues();
            values.put("id", id);
            // The shipment number column is taken from the merged JSON, so it follows a changed
            // shipmentNumber.
            values.put("shipment_number", stored.optString("shipmentNumber"));
            values.put("data", stored.toString());
            getWritableDatabase().insertWithOnConflict("shipments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
    }

    /** Sets one field of a stored shipment's JSON. */
    private void updateShipmentField(String shipmentId, String field, Object value) {
        try {
            updateShipment(shipmentId, new JSONObject().put(field, value).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateShipmentStatus(String shipmentId, String status) {
        updateShipmentField(shipmentId, "shipmentStatus", status);
    }

    public void updateShipmentStatusId(String shipmentId, String statusId) {
        // statusId is stored as a number so that the optInt("statusId") == 20 checks read it. A
        // non-numeric statusId throws NumberFormatException, which is not caught here.
        updateShipmentField(shipmentId, "statusId", Integer.parseInt(statusId));
    }

    public void updateShipmentPickupUnitCount(String shipmentId, String count) {
        // Unit counts are stored as the given text, not as numbers.
        updateShipmentField(shipmentId, "pickupUnitCount", count);
    }

    public void updateShipmentDeliveredUnitCount(String shipmentId, String count) {
        updateShipmentField(shipmentId, "deliveredUnitCount", count);
    }

    /** Whether any stored shipment is undeliverable (status id 20). */
    public boolean isUndeliverableShipmentAvailable(Context context) {
        // Parses every stored shipment and stops at the first one with status id 20.
        for (JSONObject shipment : storedShipments(null)) {
            if (shipment.optInt("statusId") == 20) {
                return true;
            }
        }
        return false;
    }

    /** Stores each shipment of the milk run as it is now. */
    public void updateShipmentMilkrun(ShipmentInfoMilkRun milkRun) {
        for (ShipmentInfo shipment : milkRun.getMilkRunShipmentList()) {
            // Gson's JSON of each shipment is merged over the stored copy, so stored keys missing
            // from that JSON are kept.
            updateShipment(shipment.getId(), new Gson().toJson(shipment));
        }
    }

    public void updateMilkrunShipmentStatus(int[] shipmentIds, String status) {
        // Each int id is turned into the text key used in the shipments table.
        for (int id : shipmentIds) {
            updateShipmentStatus(String.valueOf(id), status);
        }
    }

    public void updateMilkrunShipmentStatusId(int[] shipmentIds, String statusId) {
        for (int id : shipmentIds) {
            updateShipmentStatusId(String.valueOf(id), statusId);
        }
    }
}
