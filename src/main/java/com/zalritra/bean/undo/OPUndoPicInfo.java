package com.zalritra.bean.undo;

/**
 * A POD photo, document or signature held back for the undo window, with the URL it is posted to.
 */
public class OPUndoPicInfo {

    private String shipmentId;
    private String url;
    private String path;
    private String shipmentNumber;
    private String shipmentStatus;
    private String createdDate;
    /**
     * False unless setSku(true) is called, because the constructors never set it.
     */
    private boolean sku;

    public OPUndoPicInfo(String shipmentId, String url, String path, String shipmentNumber, String shipmentStatus, String createdDate) {
        this.shipmentId = shipmentId;
        this.url = url;
        this.path = path;
        this.shipmentNumber = shipmentNumber;
        this.shipmentStatus = shipmentStatus;
        this.createdDate = createdDate;
    }

    /** A single shipment's picture: the undo timer posts it with the shipment's id (no URL). */
    public OPUndoPicInfo(String shipmentId, String path, String shipmentNumber, String shipmentStatus, String createdDate) {
        this(shipmentId, null, path, shipmentNumber, shipmentStatus, createdDate);
    }

    public String getShipmentId() {
        return shipmentId;
    }

    /**
     * Null for a picture built with the five-argument constructor.
     */
    public String getUrl() {
        return url;
    }

    public String getPath() {
        return path;
    }

    public String getShipmentNumber() {
        return shipmentNumber;
    }

    public String getShipmentStatus() {
        return shipmentStatus;
    }

    public void setSku(boolean sku) {
        this.sku = sku;
    }

    public boolean isSku() {
        return sku;
    }
}
