/*
 * Builds one row object for a group of shipments. The constructor copies the list and takes the
 * status, classic flag, customer, sender and the ETD, delivery and event dates from the list's
 * first shipment, while the pickup date and both addresses come from the caller. Like
 * ShipmentInfo, it crosses screens as Gson JSON in a Parcel, and each ShipmentInfo in the list is
 * written as JSON nested inside the run's JSON.
 */
package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * A milk run: the shipments of one group (same sender, pickup and drop-off address) shown as one
 * row and handled together. The run's dates and status are those of its first shipment;
 * isClassic is "1" when that shipment uses the classic POD screen. Addresses are the served
 * {name, address, ...} objects as JSON text. The Parcel carries the run as JSON.
 */
public class ShipmentInfoMilkRun implements Parcelable {

    private String shipmentStatus;
    /**
     * Kept as the text "1" or "0", not as a boolean, so callers compare strings; a first shipment
     * whose classic flag is false gives "0".
     */
    private String isClassic;
    private boolean pureMilkrun;
    private String customerId;
    private String senderId;
    private String etdDate;
    private String pickupDate;
    private String deliveryDate;
    private String eventDate;
    private String pickupAddress;
    private String deliveryAddress;
    private List<ShipmentInfo> milkRunShipmentList;

    public ShipmentInfoMilkRun(List<ShipmentInfo> milkRunShipmentList, boolean pureMilkrun, String pickupDate,
                               String pickupAddress, String deliveryAddress) {
        // The list itself is copied, so later adds or removes on the caller's list do not change
        // the run, but the ShipmentInfo objects are shared with the caller.
        this.milkRunShipmentList = new ArrayList<>(milkRunShipmentList);
        this.pureMilkrun = pureMilkrun;
        this.pickupDate = pickupDate;
        this.pickupAddress = pickupAddress;
        this.deliveryAddress = deliveryAddress;
        // An empty list makes get(0) throw IndexOutOfBoundsException, so a run needs at least one
        // shipment. A null list fails earlier, at the copy, with a NullPointerException.
        ShipmentInfo first = milkRunShipmentList.get(0);
        shipmentStatus = first.getShipmentStatus();
        isClassic = first.isClassic() ? "1" : "0";
        customerId = first.getCustomerId();
        senderId = first.getSenderId();
        etdDate = first.getEtdDate();
        deliveryDate = first.getDeliveryDate();
        eventDate = first.getEventDate();
    }

    public String getShipmentStatus() {
        return shipmentStatus;
    }

    public String getIsClassic() {
        return isClassic;
    }

    public boolean isPureMilkrun() {
        return pureMilkrun;
    }

    public String getCustomerId() {
        return customerId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getEtdDate() {
        return etdDate;
    }

    public String getPickupDate() {
        return pickupDate;
    }

    public String getDeliveryDate() {
        return deliveryDate;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getPickupAddress() {
        return pickupAddress;
    }

    public String getDeliveryAddress() {
        return deliveryAddress;
    }

    /**
     * Returns the run's own copy of the list, so a change made through it changes the run.
     */
    public List<ShipmentInfo> getMilkRunShipmentList() {
        return milkRunShipmentList;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShipmentInfoMilkRun> CREATOR = new Creator<ShipmentInfoMilkRun>() {
        @Override
        public ShipmentInfoMilkRun createFromParcel(Parcel in) {
            // The class has no no-argument constructor, so Gson fills the fields straight from the
            // JSON without running the constructor. Nothing is derived from the first shipment
            // again; each value comes back as it was written.
            return new Gson().fromJson(in.readString(), ShipmentInfoMilkRun.class);
        }

        @Override
        public ShipmentInfoMilkRun[] newArray(int size) {
            return new ShipmentInfoMilkRun[size];
        }
    };
}
