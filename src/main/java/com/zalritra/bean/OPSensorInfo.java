package com.zalritra.bean;

import java.util.HashMap;

/**
 * One queued sensor reading (tag address, readings as key/value pairs, place and time) for a
 * shipment; OPQueueHandler fills it and hands it to MainTask's "sensor_data_upload".
 */
public class OPSensorInfo {

    /**
     * Every value is held as text, coordinates and event date included. A field never set stays
     * null.
     */
    private String shipmentId;
    private String operation;
    private String latitude;
    private String longitude;
    private String eventDate;
    private String tagAddress;
    private HashMap<String, String> sensorData;

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setEventDate(String eventDate) {
        this.eventDate = eventDate;
    }

    public void setTagAddress(String tagAddress) {
        this.tagAddress = tagAddress;
    }

    /**
     * Keeps the caller's map itself, not a copy, so later changes to that map show in this
     * reading.
     */
    public void setSensorData(HashMap<String, String> sensorData) {
        this.sensorData = sensorData;
    }
}
