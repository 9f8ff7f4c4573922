package com.zalritra.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * One expense of the driver: category (type), currency, amount, date, the shipments it is for and
 * its receipt photo. id is the server's id, or -1 while the expense is not yet on the server
 * (pending). Sent as JSON by the form ("expense_create_new"), kept in the local database for the
 * feed (localId is its row there) and passed between screens as a Parcelable.
 */
public class OPExpenseInfo implements Parcelable {

    /**
     * -1 means no stored copy; removeSelf relies on this.
     */
    private long localId = -1;
    private int id = -1;
    private String type;
    private double amount;
    private String date;
    private String description;
    private String driverName;
    private String expenseCurrency;
    private String timestamp;
    private List<String> shipmentIdList = new ArrayList<>();
    /** Shown numbers of the shipments; not stored (the read-only form looks them up from the ids). */
    private transient List<String> shipmentNumList = new ArrayList<>();
    /**
     * Holds the receipt photos; the parcel flattens them into names and ids.
     */
    private List<PickupPicInfo> photos = new ArrayList<>();

    public OPExpenseInfo() {
    }

    protected OPExpenseInfo(Parcel in) {
        localId = in.readLong();
        id = in.readInt();
        type = in.readString();
        amount = in.readDouble();
        date = in.readString();
        description = in.readString();
        driverName = in.readString();
        expenseCurrency = in.readString();
        timestamp = in.readString();
        // The field initializers run before this body, so the lists exist to be filled here.
        in.readStringList(shipmentIdList);
        // transient keeps it out of Gson's reflective output, but it still goes through the
        // parcel.
        in.readStringList(shipmentNumList);
        // Photos travel as two parallel lists; entry i of each makes one photo, e.g. names [a, b]
        // with ids [x, y] give photos (a, x) and (b, y).
        List<String> fileNames = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();
        in.readStringList(fileNames);
        in.readStringList(fileIds);
        // Counts by names; writeToParcel always writes both lists with the same length.
        for (int i = 0; i < fileNames.size(); i++) {
            PickupPicInfo photo = new PickupPicInfo();
            photo.setFileName(fileNames.get(i));
            photo.setFileId(fileIds.get(i));
            photos.add(photo);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(localId);
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeDouble(amount);
        dest.writeString(date);
        dest.writeString(description);
        dest.writeString(driverName);
        dest.writeString(expenseCurrency);
        dest.writeString(timestamp);
        dest.writeStringList(shipmentIdList);
        dest.writeStringList(shipmentNumList);
        List<String> fileNames = new ArrayList<>();
        List<String> fileIds = new ArrayList<>();
        // A photo with no file id yet still adds a null entry, keeping both lists the same length.
        for (PickupPicInfo photo : photos) {
            fileNames.add(photo.getFileName());
            fileIds.add(photo.getFileId());
        }
        dest.writeStringList(fileNames);
        dest.writeStringList(fileIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OPExpenseInfo> CREATOR = new Creator<OPExpenseInfo>() {
        @Override
        public OPExpenseInfo createFromParcel(Parcel in) {
            return new OPExpenseInfo(in);
        }

        @Override
        public OPExpenseInfo[] newArray(int size) {
            return new OPExpenseInfo[size];
        }
    };

    /** The request body of "expense_create_new" (the photo goes up on its own afterwards). */
    public String toJSON() {
        // Sends neither id, localId, the photos nor the shown numbers; null fields are omitted by
        // the default Gson.
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        // The full amount is sent, not the whole units getAmount returns.
        json.addProperty("amount", amount);
        json.addProperty("date", date);
        json.addProperty("description", description);
        json.addProperty("driverName", driverName);
        json.addProperty("expenseCurrency", expenseCurrency);
        json.addProperty("timestamp", timestamp);
        // The ids go as a JSON array of strings; no shipments gives an empty array.
        JsonArray shipmentIds = new JsonArray();
        for (String shipmentId : shipmentIdList) {
            shipmentIds.add(shipmentId);
        }
        json.add("shipmentIdList", shipmentIds);
        return new Gson().toJson(json);
    }

    /** Drops this expense's stored copy (if it was stored) from the local database. */
    public void removeSelf(Context context) {
        if (localId != -1) {
            OPDatabaseHandler.getInstance(context).removeExpense(localId);
            // Reset so that a second call does not remove anything again.
            localId = -1;
        }
    }

    @Override
    public String toString() {
        return "OPExpenseInfo{id=" + id + ", type=" + type + ", amount=" + amount + ", date=" + date
                + ", currency=" + expenseCurrency + ", shipments=" + shipmentNumList + ", photos=" + photos.size() + "}";
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The amount in whole units (the form takes whole numbers only). */
    public int getAmount() {
        // The cast cuts toward zero: 12.9 gives 12, -3.7 gives -3.
        return (int) amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getExpenseCurrency() {
        return expenseCurrency;
    }

    public void setExpenseCurrency(String expenseCurrency) {
        this.expenseCurrency = expenseCurrency;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The live list is returned and there is no setter; callers add ids to it directly.
     */
    public List<String> getShipmentIdList() {
        return shipmentIdList;
    }

    public List<String> getShipmentNumList() {
        return shipmentNumList;
    }

    /**
     * The live list; callers change the photos through it.
     */
    public List<PickupPicInfo> getPhotos() {
        return photos;
    }
}
