package com.zalritra.bean.event;

/**
 * A single shipment's load or unload event, read back from a pending undo entry.
 */
public class OPLoadUnloadInfo {

    /**
     * There is no constructor. Gson fills these fields from the entry's JSON, and a missing key
     * leaves its field null.
     */
    private String operation;
    private String latitude;
    private String longitude;
    private String eventDate;

    public String getEventDate() {
        return eventDate;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }
}
