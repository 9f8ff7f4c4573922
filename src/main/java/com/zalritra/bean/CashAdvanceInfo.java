package com.zalritra.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalritra.tools.OPDatabaseHandler;

/**
 * One cash advance handed to the driver: amount, currency, date, the shipment it is for and who
 * released it. Sent as JSON by the form ("cash_advance"), kept in the local database for the
 * feed, and passed between screens as a Parcelable. onTop and total only mark rows in the feed.
 */
public class CashAdvanceInfo implements Parcelable {

    private double amount;
    private String cashAdvanceDate;
    private long cashAdvanceId;
    private String currency;
    private String driver;
    private long driverId;
    private String releasedBy;
    private String shipmentNbr;
    private Long shipmentId;
    private String signatureBase64;
    /**
     * Never sent in toJson, but kept through the parcel so feed rows survive being passed between
     * screens.
     */
    private boolean onTop;
    private boolean total;

    /**
     * Used for rows built in code, such as the day's total row.
     */
    public CashAdvanceInfo() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; a new field must go into
     * both at the same place.
     */
    protected CashAdvanceInfo(Parcel in) {
        amount = in.readDouble();
        cashAdvanceDate = in.readString();
        cashAdvanceId = in.readLong();
        currency = in.readString();
        driver = in.readString();
        driverId = in.readLong();
        releasedBy = in.readString();
        shipmentNbr = in.readString();
        // shipmentId may be null, so it goes through readValue/writeValue, which record null;
        // readLong cannot.
        shipmentId = (Long) in.readValue(Long.class.getClassLoader());
        signatureBase64 = in.readString();
        // Each flag is one byte: 1 for true, 0 for false.
        onTop = in.readByte() != 0;
        total = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(amount);
        dest.writeString(cashAdvanceDate);
        dest.writeLong(cashAdvanceId);
        dest.writeString(currency);
        dest.writeString(driver);
        dest.writeLong(driverId);
        dest.writeString(releasedBy);
        dest.writeString(shipmentNbr);
        // Must stay a value write to match readValue when unparcelling.
        dest.writeValue(shipmentId);
        dest.writeString(signatureBase64);
        dest.writeByte((byte) (onTop ? 1 : 0));
        dest.writeByte((byte) (total ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0.
        return 0;
    }

    /**
     * Android rebuilds the object from a parcel only through this public static CREATOR.
     */
    public static final Creator<CashAdvanceInfo> CREATOR = new Creator<CashAdvanceInfo>() {
        @Override
        public CashAdvanceInfo createFromParcel(Parcel in) {
            return new CashAdvanceInfo(in);
        }

        @Override
        public CashAdvanceInfo[] newArray(int size) {
            return new CashAdvanceInfo[size];
        }
    };

    /**
     * The request body of "cash_advance": amount, cashAdvanceDate, currency, driver, driverId,
     * releasedBy, shipmentNbr, shipmentId and signatureBase64. Fields that are null are left
     * out; the id (given by the server) and the feed flags are never sent.
     */
    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("amount", amount);
        json.addProperty("cashAdvanceDate", cashAdvanceDate);
        json.addProperty("currency", currency);
        json.addProperty("driver", driver);
        // driverId is a primitive, so it is always sent, as 0 when unset.
        json.addProperty("driverId", driverId);
        json.addProperty("releasedBy", releasedBy);
        json.addProperty("shipmentNbr", shipmentNbr);
        json.addProperty("shipmentId", shipmentId);
        json.addProperty("signatureBase64", signatureBase64);
        // A default Gson skips null members when writing, which is what leaves null fields out.
        return new Gson().toJson(json);
    }

    /** Saves this advance in the local database, replacing a stored one with the same id. */
    public void store(Context context) {
        OPDatabaseHandler.getInstance(context).storeCashAdvance(this);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCashAdvanceDate() {
        return cashAdvanceDate;
    }

    public void setCashAdvanceDate(String cashAdvanceDate) {
        this.cashAdvanceDate = cashAdvanceDate;
    }

    public long getCashAdvanceId() {
        return cashAdvanceId;
    }

    public void setCashAdvanceId(long cashAdvanceId) {
        this.cashAdvanceId = cashAdvanceId;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public long getDriverId() {
        return driverId;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public String getReleasedBy() {
        return releasedBy;
    }

    public void setReleasedBy(String releasedBy) {
        this.releasedBy = releasedBy;
    }

    public String getShipmentNbr() {
        return shipmentNbr;
    }

    public void setShipmentNbr(String shipmentNbr) {
        this.shipmentNbr = shipmentNbr;
    }

    public Long getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(Long shipmentId) {
        this.shipmentId = shipmentId;
    }

    /**
     * There is no getter; the signature leaves only through toJson and the parcel.
     */
    public void setSignatureBase64(String signatureBase64) {
        this.signatureBase64 = signatureBase64;
    }

    public boolean isOnTop() {
        return onTop;
    }

    public void setOnTop(boolean onTop) {
        this.onTop = onTop;
    }

    public boolean isTotal() {
        return total;
    }

    public void setTotal(boolean total) {
        this.total = total;
    }
}
