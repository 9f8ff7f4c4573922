/*
 * Builds a pickup event's request body the same way OPDeliveryInfo builds a delivery body: the
 * constructor sets the fields and toJson writes them as one JSON object. The group form sets the
 * shipment ids. The second form passes a null group and adds the OTP, one shipment and the SKU
 * lines. The lines reuse OPDeliveryInfo.ShipmentDetail, so pickup and delivery write them with the
 * same keys. Null fields are left out of the JSON.
 */
package com.zalritra.bean.event;

import com.google.gson.Gson;

/**
 * A pickup event as the app sends it (PUT /delivery/shipments/multi for a milk run): the picked-up
 * count, loader name and count reason, when and where, and the milk run's shipment ids.
 */
public class OPPickupInfo {

    private String token;
    private String operation;
    /**
     * Kept as a string, so the count goes out as a JSON string value.
     */
    private String pickedUpQty;
    private String eventDate;
    private String latitude;
    private String longitude;
    private String pickupLoaderName;
    private String pickupCountReasonCode;
    private int[] group;
    private String otpValue;
    /**
     * A separate nested class with the same two fields as OPDeliveryInfo.Shipment, so both write
     * an object with id and shipmentNumber keys.
     */
    private Shipment shipment;
    private java.util.List<OPDeliveryInfo.ShipmentDetail> shipmentDetails;

    public OPPickupInfo(String token, String operation, String pickedUpQty, String eventDate, String latitude,
                        String longitude, String pickupLoaderName, String pickupCountReasonCode, int[] group) {
        this.token = token;
        this.operation = operation;
        this.pickedUpQty = pickedUpQty;
        this.eventDate = eventDate;
        this.latitude = latitude;
        this.longitude = longitude;
        this.pickupLoaderName = pickupLoaderName;
        this.pickupCountReasonCode = pickupCountReasonCode;
        this.group = group;
    }

    /** A single shipment's e-POD 2.0 pickup: its OTP and SKU lines. */
    public OPPickupInfo(String token, String operation, String pickedUpQty, String eventDate, String latitude,
                        String longitude, String pickupLoaderName, String pickupCountReasonCode, String otpValue,
                        Shipment shipment, java.util.List<OPDeliveryInfo.ShipmentDetail> shipmentDetails) {
        // The null here is the group argument, so the JSON of this form has no group key.
        this(token, operation, pickedUpQty, eventDate, latitude, longitude, pickupLoaderName, pickupCountReasonCode, null);
        this.otpValue = otpValue;
        this.shipment = shipment;
        this.shipmentDetails = shipmentDetails;
    }

    /** The single shipment an event is for. */
    public static class Shipment {
        private String id;
        private String shipmentNumber;

        public Shipment(String id, String shipmentNumber) {
            this.id = id;
            this.shipmentNumber = shipmentNumber;
        }
    }

    public String getPickedUpQty() {
        return pickedUpQty;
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

    public String getPickupLoaderName() {
        return pickupLoaderName;
    }

    public String getPickupCountReasonCode() {
        return pickupCountReasonCode;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public int[] getGroup() {
        return group;
    }

    public String toJson() {
        // The field names become the JSON keys, for example pickedUpQty and pickupLoaderName, so
        // renaming a field changes the body the server receives.
        return new Gson().toJson(this);
    }
}
