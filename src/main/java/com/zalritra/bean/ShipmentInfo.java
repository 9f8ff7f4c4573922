/*
 * Holds one shipment's served fields and moves them only as JSON text. Gson turns the whole bean
 * into JSON to overwrite the database copy in update and to fill a Parcel, and CREATOR turns that
 * JSON back into a new bean. Because every path goes through Gson, each non-static field name is a
 * JSON key, so renaming or removing a field changes what is stored, what is sent between screens
 * and what is read back. Only some fields have setters, so those are the only values a caller can
 * change before calling update or handing the bean on.
 */
package com.zalritra.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.List;

/**
 * One shipment as the server serves it and the app stores it; handed between screens in intents.
 * The fields carry the served JSON keys, so Gson reads the stored JSON straight into it; the
 * Parcel carries the same JSON.
 */
public class ShipmentInfo implements Parcelable {

    /**
     * The key that update passes to the database handler to choose which stored shipment to
     * overwrite, so it must be filled before update is called.
     */
    private String id;
    private String shipmentNumber;
    /**
     * The status text and statusId are separate fields with separate setters, and nothing here
     * keeps them in step, so changing one leaves the other as it was.
     */
    private String shipmentStatus;
    private int statusId;
    private int updateCount;
    private String customerId;
    private String senderId;
    private String recipientName;
    private String etdDate;
    private String pickupDate;
    private String deliveryDate;
    private String eventDate;
    private int legNbr;
    private int sequenceNum;
    private String tag;
    private String vpo;
    private String otp;
    private int maxPictures;
    private int cartonCount;
    private int pickupUnitCount;
    private int deliveredUnitCount;
    /**
     * Plain strings, so whatever text they hold is stored and parcelled as a JSON string value,
     * not as a nested object.
     */
    private String pickupPics;
    private String deliveryPics;
    /**
     * Gson fills this from a JSON array of OPSkuInfo; it stays null when the key is absent, and
     * Gson then leaves it out of the JSON it writes.
     */
    private List<OPSkuInfo> skuList;
    /**
     * Each boolean here, like each int above, stays false or 0 when its key is missing from the
     * JSON Gson reads, so an absent flag acts as off.
     */
    private boolean acknowledgeRequired;
    private boolean acknowledged;
    private boolean classic;
    private boolean receiptReq;
    private boolean signatureEnabled;
    private boolean enableDocComment;
    private boolean pickupPicRequired;
    private boolean deliveryPicRequired;
    private boolean pickupDocIncluded;
    private boolean deliveryDocIncluded;
    private boolean loadingRequested;
    private boolean unloadingRequested;
    private boolean stopLoadAvailable;
    private boolean finishUnloadingAvailable;
    private boolean ldrOpt;
    private boolean rcvrOpt;
    private boolean prepop;
    private boolean pickupDisabled;
    private boolean qtyValidated;
    /**
     * selected and viewed are written into the JSON like the served fields, so they survive a
     * parcel round trip and are also written to the database by update.
     */
    private boolean selected;
    private boolean viewed;
    /**
     * Kept as Gson JsonObject trees rather than beans, so whatever keys the server put in them
     * pass through both the Parcel and update unchanged.
     */
    private JsonObject from;
    private JsonObject to;

    public String getId() {
        return id;
    }

    public String getShipmentNumber() {
        return shipmentNumber;
    }

    public String getShipmentStatus() {
        return shipmentStatus;
    }

    public void setShipmentStatus(String shipmentStatus) {
        this.shipmentStatus = shipmentStatus;
    }

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public int getUpdateCount() {
        return updateCount;
    }

    public void setUpdateCount(int updateCount) {
        this.updateCount = updateCount;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getEtdDate() {
        return etdDate;
    }

    /**
     * pickupDate has no getter in this class, so its value leaves only through the JSON that
     * update and writeToParcel produce.
     */
    public void setPickupDate(String pickupDate) {
        this.pickupDate = pickupDate;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public String getEventDate() {
        return eventDate;
    }

    public int getLegNbr() {
        return legNbr;
    }

    public int getSequenceNum() {
        return sequenceNum;
    }

    public String getTag() {
        return tag;
    }

    public String getVpo() {
        return vpo;
    }

    public String getOtp() {
        return otp;
    }

    public int getMaxPictures() {
        return maxPictures;
    }

    public int getCartonCount() {
        return cartonCount;
    }

    public int getPickupUnitCount() {
        return pickupUnitCount;
    }

    public int getDeliveredUnitCount() {
        return deliveredUnitCount;
    }

    public String getPickupPics() {
        return pickupPics;
    }

    public void setPickupPics(String pickupPics) {
        this.pickupPics = pickupPics;
    }

    public String getDeliveryPics() {
        return deliveryPics;
    }

    public void setDeliveryPics(String deliveryPics) {
        this.deliveryPics = deliveryPics;
    }

    public List<OPSkuInfo> getSkuList() {
        return skuList;
    }

    public void setSkuList(List<OPSkuInfo> skuList) {
        this.skuList = skuList;
    }

    public boolean isAcknowledgeRequired() {
        return acknowledgeRequired;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    public boolean isClassic() {
        return classic;
    }

    public boolean isReceiptReq() {
        return receiptReq;
    }

    public boolean isSignatureEnabled() {
        return signatureEnabled;
    }

    public boolean isEnableDocComment() {
        return enableDocComment;
    }

    public boolean isPickupPicRequired() {
        return pickupPicRequired;
    }

    public boolean isDeliveryPicRequired() {
        return deliveryPicRequired;
    }

    /**
     * Like pickupDate, the two doc-included flags have setters but no getters here, so they matter
     * only as keys in the written JSON.
     */
    public void setPickupDocIncluded(boolean pickupDocIncluded) {
        this.pickupDocIncluded = pickupDocIncluded;
    }

    public void setDeliveryDocIncluded(boolean deliveryDocIncluded) {
        this.deliveryDocIncluded = deliveryDocIncluded;
    }

    public boolean isLoadingRequested() {
        return loadingRequested;
    }

    public boolean isUnloadingRequested() {
        return unloadingRequested;
    }

    public boolean isStopLoadAvailable() {
        return stopLoadAvailable;
    }

    public boolean isFinishUnloadingAvailable() {
        return finishUnloadingAvailable;
    }

    public boolean isLdrOpt() {
        return ldrOpt;
    }

    public boolean isRcvrOpt() {
        return rcvrOpt;
    }

    public boolean isPrepop() {
        return prepop;
    }

    public boolean isPickupDisabled() {
        return pickupDisabled;
    }

    public boolean isQtyValidated() {
        return qtyValidated;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isViewed() {
        return viewed;
    }

    /** Pickup place as served: name, address, city. */
    public JsonObject getFrom() {
        return from;
    }

    /** Drop-off place as served: name, address, city. */
    public JsonObject getTo() {
        return to;
    }

    /** Writes this shipment's fields over the stored copy of it (keys the bean does not know stay). */
    public void update(Context context) {
        // The JSON is built from the field values at call time, with null fields left out by
        // Gson's default, so changes made after this returns reach the database only on the next
        // call.
        OPDatabaseHandler.getInstance(context).updateShipment(id, new Gson().toJson(this));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole shipment, SKU list included, travels as one string, so its size counts against
        // the Binder transaction limit of the intent that carries it. createFromParcel reads back
        // exactly this one string.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        // 0 because the Parcel holds only a string and no file descriptors.
        return 0;
    }

    public static final Creator<ShipmentInfo> CREATOR = new Creator<ShipmentInfo>() {
        @Override
        public ShipmentInfo createFromParcel(Parcel in) {
            // Gson builds a new bean through the implicit no-argument constructor and sets each
            // field found in the JSON; a field missing from the JSON keeps its Java default.
            return new Gson().fromJson(in.readString(), ShipmentInfo.class);
        }

        @Override
        public ShipmentInfo[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable requires for typed
            // arrays.
            return new ShipmentInfo[size];
        }
    };
}
