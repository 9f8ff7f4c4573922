package com.zalritra.bean;

/**
 * A list row that stands in a swiped shipment's place, offering to hide it or cancel; it keeps
 * the shipment and its list position.
 */
public class HideAndCancelItem {

    /**
     * The list position where this row stands in for the shipment.
     */
    private int position;
    private ShipmentInfo shipmentInfo;

    public void setPosition(int position) {
        this.position = position;
    }

    public ShipmentInfo getShipmentInfo() {
        return shipmentInfo;
    }

    public void setShipmentInfo(ShipmentInfo shipmentInfo) {
        this.shipmentInfo = shipmentInfo;
    }
}
