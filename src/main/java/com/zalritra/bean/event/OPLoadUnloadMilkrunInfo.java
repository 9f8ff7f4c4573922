package com.zalritra.bean.event;

import com.google.gson.Gson;

/**
 * A milk run's load, stop-load, unload or finish-unload event (PUT /delivery/shipments/multi):
 * the operation, where and when, and the milk run's shipment ids.
 */
public class OPLoadUnloadMilkrunInfo {

    private String operation;
    private String latitude;
    private String longitude;
    private String eventDate;
    /**
     * Sent as a JSON array of the shipment ids, e.g. [101,102].
     */
    private int[] group;

    public OPLoadUnloadMilkrunInfo(String operation, String latitude, String longitude, String eventDate, int[] group) {
        this.operation = operation;
        this.latitude = latitude;
        this.longitude = longitude;
        this.eventDate = eventDate;
        this.group = group;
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

    public int[] getGroup() {
        return group;
    }

    /**
     * Default Gson leaves null fields out, so a null location gives no latitude or longitude key.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
