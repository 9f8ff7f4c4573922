/*
 * Holds one SKU line's shipped and counted quantities, rejection state, reason, comment and image
 * lists, and moves it between Android components as a Parcelable. It is built either with the
 * no-argument constructor and setters, or rebuilt by the Parcel constructor, which reads fields in
 * exactly the order writeToParcel writes them. Photos travel as one string list. Each POD image is
 * split into two parallel lists of file names and file ids, which are rejoined on read.
 */
package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * One SKU line of a shipment (e-POD 2.0): what was shipped, the counted, rejected and over-delivered
 * quantities, the exception reason, comment and photos.
 */
public class OPSkuInfo implements Parcelable {

    private int skuId;
    private String skuNumber;
    private String skuDescription;
    private String shipmentId;
    private String shipmentNumber;
    private String skuUnit;
    private int skuQuantity;
    /**
     * The updated, rejected and overage counts are independent numbers; nothing in this class
     * checks them against skuQuantity or against each other.
     */
    private int updatedSkuQuantity;
    private int rejectedSkuQuantity;
    private int overageSkuQuantity;
    private boolean rejected;
    private String reasonCode;
    private String comment;
    /**
     * Both lists start empty, and the getters return the live lists, so callers add to them
     * directly because there are no setters.
     */
    private List<String> photos = new ArrayList<>();
    private List<PickupPicInfo> podImages = new ArrayList<>();

    public OPSkuInfo() {
    }

    public int getSkuId() {
        return skuId;
    }

    public void setSkuId(int skuId) {
        this.skuId = skuId;
    }

    public String getSkuNumber() {
        return skuNumber;
    }

    public void setSkuNumber(String skuNumber) {
        this.skuNumber = skuNumber;
    }

    public String getSkuDescription() {
        return skuDescription;
    }

    public void setSkuDescription(String skuDescription) {
        this.skuDescription = skuDescription;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setShipmentNumber(String shipmentNumber) {
        this.shipmentNumber = shipmentNumber;
    }

    public String getSkuUnit() {
        return skuUnit;
    }

    public void setSkuUnit(String skuUnit) {
        this.skuUnit = skuUnit;
    }

    public int getSkuQuantity() {
        return skuQuantity;
    }

    public void setSkuQuantity(int skuQuantity) {
        this.skuQuantity = skuQuantity;
    }

    public int getUpdatedSkuQuantity() {
        return updatedSkuQuantity;
    }

    public void setUpdatedSkuQuantity(int updatedSkuQuantity) {
        this.updatedSkuQuantity = updatedSkuQuantity;
    }

    public int getRejectedSkuQuantity() {
        return rejectedSkuQuantity;
    }

    public void setRejectedSkuQuantity(int rejectedSkuQuantity) {
        this.rejectedSkuQuantity = rejectedSkuQuantity;
    }

    public int getOverageSkuQuantity() {
        return overageSkuQuantity;
    }

    public void setOverageSkuQuantity(int overageSkuQuantity) {
        this.overageSkuQuantity = overageSkuQuantity;
    }

    public boolean isRejected() {
        return rejected;
    }

    public void setRejected(boolean rejected) {
        this.rejected = rejected;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public List<String> getPhotos() {
        return photos;
    }

    public List<PickupPicInfo> getPodImages() {
        return podImages;
    }

    /**
     * Reads must follow writeToParcel's order exactly. A new field has to go in the same spot in
     * both methods, or every later read shifts.
     */
    protected OPSkuInfo(Parcel in) {
        skuId = in.readInt();
        skuNumber = in.readString();
        skuDescription = in.readString();
        shipmentId = in.readString();
        shipmentNumber = in.readString();
        skuUnit = in.readString();
        skuQuantity = in.readInt();
        updatedSkuQuantity = in.readInt();
        rejectedSkuQuantity = in.readInt();
        overageSkuQuantity = in.readInt();
        // writeToParcel writes rejected as 1 or 0, and only 1 reads back as true.
        rejected = in.readInt() == 1;
        reasonCode = in.readString();
        comment = in.readString();
        photos = in.createStringArrayList();
        List<String> names = in.createStringArrayList();
        List<String> ids = in.createStringArrayList();
        // Names and ids were written with equal lengths, so index i pairs a file name with its
        // file id. Each rebuilt image is appended to podImages, which the field initialiser has
        // already made empty.
        for (int i = 0; i < names.size(); i++) {
            PickupPicInfo image = new PickupPicInfo();
            image.setFileName(names.get(i));
            image.setFileId(ids.get(i));
            podImages.add(image);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(skuId);
        dest.writeString(skuNumber);
        dest.writeString(skuDescription);
        dest.writeString(shipmentId);
        dest.writeString(shipmentNumber);
        dest.writeString(skuUnit);
        dest.writeInt(skuQuantity);
        dest.writeInt(updatedSkuQuantity);
        dest.writeInt(rejectedSkuQuantity);
        dest.writeInt(overageSkuQuantity);
        dest.writeInt(rejected ? 1 : 0);
        dest.writeString(reasonCode);
        dest.writeString(comment);
        dest.writeStringList(photos);
        // Splits podImages into two parallel lists in the same order. The Parcel constructor
        // rebuilds each PickupPicInfo from just a file name and a file id, so only those two
        // values are sent.
        List<String> names = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (PickupPicInfo image : podImages) {
            names.add(image.getFileName());
            ids.add(image.getFileId());
        }
        // Names are written before ids, the order in which the Parcel constructor reads them.
        dest.writeStringList(names);
        dest.writeStringList(ids);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor and sizes arrays for newArray.
     */
    public static final Creator<OPSkuInfo> CREATOR = new Creator<OPSkuInfo>() {
        @Override
        public OPSkuInfo createFromParcel(Parcel in) {
            return new OPSkuInfo(in);
        }

        @Override
        public OPSkuInfo[] newArray(int size) {
            return new OPSkuInfo[size];
        }
    };
}
