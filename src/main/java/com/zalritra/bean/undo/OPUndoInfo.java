/*
 * A plain holder with no logic of its own: fields are set one by one through setters and read back
 * through getters. The request parts are all strings, so entity must already be serialized JSON
 * text when it is set.
 */
package com.zalritra.bean.undo;

import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;

/**
 * An event held back for the undo window: what it is, the request that sends it (method, URL,
 * JSON entity) and a copy of the shipment or milk run it changes.
 */
public class OPUndoInfo {

    private String shipmentId;
    private String eventType;
    private String createdDate;
    private String updatedDate;
    /**
     * status, updatedDate and method have setters but no getters in this class.
     */
    private String status;
    private String entity;
    private String url;
    private String method;
    /**
     * The single-shipment copy and the milk-run copy are separate fields, and nothing here stops
     * both, or neither, from being set, so a reader checks which one is non-null.
     */
    private ShipmentInfo shipmentInfo;
    private ShipmentInfoMilkRun shipmentInfoMilkRun;

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public ShipmentInfo getShipmentInfo() {
        return shipmentInfo;
    }

    public void setShipmentInfo(ShipmentInfo shipmentInfo) {
        this.shipmentInfo = shipmentInfo;
    }

    public ShipmentInfoMilkRun getShipmentInfoMilkRun() {
        return shipmentInfoMilkRun;
    }

    public void setShipmentInfoMilkRun(ShipmentInfoMilkRun shipmentInfoMilkRun) {
        this.shipmentInfoMilkRun = shipmentInfoMilkRun;
    }
}
