/*
 * A plain mutable holder for the file id, token and shipment id of one picture request; each field
 * stays null until its setter is called.
 */
package com.zalritra.delivery;

/**
 * What ImageLoaderTask needs to fetch one POD picture from the server.
 */
public class TaskParam {

    private String fileId;
    private String token;
    private String shipmentId;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }
}
