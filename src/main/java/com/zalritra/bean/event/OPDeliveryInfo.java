/*
 * Collects a delivery event's values and turns them into a request body with toJson. The first
 * constructor fills the common fields and the group of shipment ids. The second calls the first
 * with a null group and then adds the OTP, one Shipment and its ShipmentDetail lines. Gson leaves
 * null fields out, so the body carries group only in the first form, and carries otpValue,
 * shipment and shipmentDetails only in the second, when they are given non-null.
 */
package com.zalritra.bean.event;

import com.google.gson.Gson;

import java.util.List;

/**
 * A delivery (proof of delivery) event as the app sends it (PUT /delivery/shipments/multi for a
 * milk run): the delivered count, recipient and count reason, when and where, and the milk run's
 * shipment ids.
 */
public class OPDeliveryInfo {

    private String token;
    private String operation;
    /**
     * The quantity and the coordinates are strings, so they go out as JSON strings, not numbers.
     */
    private String deliveredQty;
    private String eventDate;
    private String latitude;
    private String longitude;
    private String recipientName;
    private String reasonCode;
    private String otpValue;
    /**
     * Written by Gson as a JSON array of numbers; for example {3, 7} becomes [3,7].
     */
    private int[] group;
    private List<ShipmentDetail> shipmentDetails;
    private Shipment shipment;

    public OPDeliveryInfo(String token, String operation, String deliveredQty, String eventDate, String latitude,
                          String longitude, String recipientName, String reasonCode, int[] group) {
        this.token = token;
        this.operation = operation;
        this.deliveredQty = deliveredQty;
        this.eventDate = eventDate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.recipientName = recipientName;
        this.reasonCode = reasonCode;
        this.group = group;
    }

    /** A single shipment's e-POD 2.0 delivery: its OTP and SKU lines. */
    public OPDeliveryInfo(String token, String operation, String deliveredQty, String eventDate, String latitude,
                          String longitude, String recipientName, String reasonCode, String otpValue, Shipment shipment,
                          List<ShipmentDetail> shipmentDetails) {
        // Passes group as null, so the JSON of this form has no group key.
        this(token, operation, deliveredQty, eventDate, latitude, longitude, recipientName, reasonCode, (int[]) null);
        this.otpValue = otpValue;
        this.shipment = shipment;
        this.shipmentDetails = shipmentDetails;
    }

    /** The single shipment an event is for. */
    public static class Shipment {
        /**
         * Has no getters; its two fields reach the server only as the nested object that toJson
         * writes under the shipment key.
         */
        private String id;
        private String shipmentNumber;

        public Shipment(String id, String shipmentNumber) {
            this.id = id;
            this.shipmentNumber = shipmentNumber;
        }
    }

    /** One SKU line of a delivery with a receipt. */
    public static class ShipmentDetail {
        /**
         * Unlike the event-level deliveredQty string, these quantities are ints and are written as
         * JSON numbers.
         */
        private int orderedQty;
        private int deliveredQty;
        private int damagedQty;
        private String deliveredCondition;
        private int shipmentDetailId;

        public ShipmentDetail(int orderedQty, int deliveredQty, int damagedQty, String deliveredCondition, int shipmentDetailId) {
            this.orderedQty = orderedQty;
            this.deliveredQty = deliveredQty;
            this.damagedQty = damagedQty;
            this.deliveredCondition = deliveredCondition;
            this.shipmentDetailId = shipmentDetailId;
        }
    }

    public String getDeliveredQty() {
        return deliveredQty;
    }

    public String getEventDate() {
        return eventDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getOtpValue() {
        return otpValue;
    }

    /**
     * Returns the stored array itself, so changing its entries changes what toJson writes next.
     */
    public int[] getGroup() {
        return group;
    }

    public List<ShipmentDetail> getShipmentDetails() {
        return shipmentDetails;
    }

    public String toJson() {
        // Builds a new Gson on each call and writes the current field values, including token,
        // leaving out null fields.
        return new Gson().toJson(this);
    }
}
