package com.zalritra.tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.zalritra.bean.CashAdvanceInfo;
import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.ShareDataUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's local SQLite store: languages and their labels, the HTTP log, shipments and the
 * offline queues of requests and POD files waiting to be sent.
 */
public class OPDatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "zalritra_delivery.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] QUEUE_COLUMNS = {"queue_id", "tag", "shipment_id", "shipment_number",
            "updatetime", "update_count", "reason_code", "recipient_name", "latitude", "longitude",
            "file_path", "file_id", "order_status", "status", "general_1", "general_2", "general_3"};

    private static OPDatabaseHandler instance;

    public static synchronized OPDatabaseHandler getInstance(Context context) {
        if (instance == null) {
            instance = new OPDatabaseHandler(context.getApplicationContext());
        }
        return instance;
    }

    private OPDatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE languages (lang TEXT PRIMARY KEY, name TEXT)");
        db.execSQL("CREATE TABLE labels (lang TEXT, label_key TEXT, label_value TEXT, PRIMARY KEY (lang, label_key))");
        db.execSQL("CREATE TABLE logs (log_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, request_time TEXT,"
                + " request_method TEXT, request_url TEXT, request_entity TEXT, request_header TEXT,"
                + " response_time TEXT, response TEXT)");
        db.execSQL("CREATE TABLE shipments (id TEXT PRIMARY KEY, shipment_number TEXT, data TEXT)");
        db.execSQL("CREATE TABLE queue (queue_id INTEGER PRIMARY KEY AUTOINCREMENT, tag TEXT, shipment_id TEXT,"
                + " shipment_number TEXT, updatetime TEXT, update_count TEXT, reason_code TEXT,"
                + " recipient_name TEXT, latitude TEXT, longitude TEXT, file_path TEXT, file_id TEXT,"
                + " order_status TEXT, status TEXT DEFAULT 'unprocessed', general_1 TEXT, general_2 TEXT,"
                + " general_3 TEXT)");
        db.execSQL("CREATE TABLE pod_queue (pod_queue_id INTEGER PRIMARY KEY AUTOINCREMENT, shipment_id TEXT,"
                + " shipment_status TEXT, path TEXT, url TEXT)");
        db.execSQL("CREATE TABLE cash_advances (cash_advance_id INTEGER PRIMARY KEY, amount REAL,"
                + " cash_advance_date TEXT, currency TEXT, driver TEXT, driver_id INTEGER, released_by TEXT,"
                + " shipment_nbr TEXT, shipment_id INTEGER)");
        db.execSQL("CREATE TABLE expenses (local_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- languages and labels ----

    /** Keeps the language list as served: items {lang, name}. */
    public void storeLangCode(JSONArray languageArray) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("languages", null, null);
            for (int i = 0; i < languageArray.length(); i++) {
                JSONObject item = languageArray.optJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("lang", item.optString("lang"));
                values.put("name", item.optString("name"));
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
            insertLabels(db, langUpdate.optString("lang"), langUpdate.optJSONArray("labels"));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        if (langUpdate.has("langVer")) {
            ShareDataUtils.setSharedStringData(context, "InsightSCSSP", "current_lang_version", langUpdate.optString("langVer"));
        }
    }

    private void insertLabels(SQLiteDatabase db, String langCode, JSONArray labels) {
        for (int i = 0; labels != null && i < labels.length(); i++) {
            JSONObject label = labels.optJSONObject(i);
            ContentValues values = new ContentValues();
            values.put("lang", langCode);
            values.put("label_key", label.optString("key"));
            values.put("label_value", label.optString("value"));
            db.insertWithOnConflict("labels", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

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
        Cursor cursor = getReadableDatabase().rawQuery("SELECT data FROM shipments WHERE 1 = 1 " + queryStringPart, null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            shipments.add(gson.fromJson(cursor.getString(0), ShipmentInfo.class));
        }
        cursor.close();
        return shipments;
    }

    /** PLACEHOLDER (owned by issue 4): keeps one served shipment as its JSON. */
    public void storeShipmentDataLocally(JSONObject jsonShipmentData) {
        ContentValues values = new ContentValues();
        values.put("id", jsonShipmentData.optString("id"));
        values.put("shipment_number", jsonShipmentData.optString("shipmentNumber"));
        values.put("data", jsonShipmentData.toString());
        getWritableDatabase().insertWithOnConflict("shipments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ---- offline queue ----

    public void createPingQueue(String latitude, String longitude, String speed, String bearing, String eventDate) {
        ContentValues values = new ContentValues();
        values.put("tag", "submitLaTLngQueue");
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("general_1", eventDate);
        values.put("general_2", speed);
        values.put("general_3", bearing);
        getWritableDatabase().insert("queue", null, values);
    }

    public List<HashMap<String, String>> getQueues() {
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
        db.delete("queue", null, null);
        db.delete("shipments", null, null);
    }

    // ---- POD file queue ----

    public boolean isPodQueueAvailable() {
        return hasRows("pod_queue", null);
    }

    public List<HashMap<String, String>> getPodQueueList(String shipmentId, String shipmentStatus) {
        return rows(getReadableDatabase().query("pod_queue", null, "shipment_id = ? AND shipment_status = ?",
                new String[]{shipmentId, shipmentStatus}, null, null, "pod_queue_id"));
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
        getWritableDatabase().insertWithOnConflict("cash_advances", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored cash advances, oldest first (by date, then id). With a date ("yyyy-MM-dd") only
     * that day's advances; null gives all of them.
     */
    public List<CashAdvanceInfo> getCashAdvanceList(String date) {
        String selection = date == null ? null : "substr(cash_advance_date, 1, 10) = ?";
        String[] args = date == null ? null : new String[]{date};
        Cursor cursor = getReadableDatabase().query("cash_advances", new String[]{"cash_advance_id", "amount",
                        "cash_advance_date", "currency", "driver", "driver_id", "released_by", "shipment_nbr",
                        "shipment_id"}, selection, args, null, null, "cash_advance_date, cash_advance_id");
        List<CashAdvanceInfo> cashAdvances = new ArrayList<>();
        while (cursor.moveToNext()) {
            CashAdvanceInfo cashAdvance = new CashAdvanceInfo();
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
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT substr(cash_advance_date, 1, 10) AS day"
                + " FROM cash_advances ORDER BY day DESC", null);
        List<String> dates = new ArrayList<>();
        while (cursor.moveToNext()) {
            String day = cursor.getString(0);
            if (day != null && day.length() == 10) {
                dates.add(day);
            }
        }
        cursor.close();
        return dates;
    }

    // ---- shipment list (issue 4) ----

    /**
     * Writes the given JSON fields over the stored JSON of shipment id (other stored keys stay);
     * a shipment not stored yet is stored as given.
     */
    public void updateShipment(String id, String json) {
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
            values.put("shipment_number", stored.optString("shipmentNumber"));
            values.put("data", stored.toString());
            getWritableDatabase().insertWithOnConflict("shipments", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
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
        if (expense.getLocalId() == -1) {
            expense.setLocalId(getWritableDatabase().insert("expenses", null, values));
        } else {
            getWritableDatabase().update("expenses", values, "local_id = ?",
                    new String[]{String.valueOf(expense.getLocalId())});
        }
    }

    /** The stored expenses matching the caller's condition part ("AND ..."), newest first. */
    public List<OPExpenseInfo> getExpenseList(String queryStringPart) {
        List<OPExpenseInfo> expenses = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT local_id, data FROM expenses WHERE 1 = 1 "
                + queryStringPart + " ORDER BY local_id DESC", null);
        Gson gson = new Gson();
        while (cursor.moveToNext()) {
            OPExpenseInfo expense = gson.fromJson(cursor.getString(1), OPExpenseInfo.class);
            expense.setLocalId(cursor.getLong(0));
            expenses.add(expense);
        }
        cursor.close();
        return expenses;
    }

    public void removeExpense(long localId) {
        getWritableDatabase().delete("expenses", "local_id = ?", new String[]{String.valueOf(localId)});
    }

    // ---- proof of delivery (issue 6) ----

    /** Queues one request for OPQueueHandler to send; values are queue columns ("tag", "shipment_id", ...). */
    public void addQueueItem(ContentValues values) {
        getWritableDatabase().insert("queue", null, values);
    }
}
