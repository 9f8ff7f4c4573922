package com.zalritra.bean;

/** The placeholder row of an empty shipment list: title, subtitle and icon. */
public class OPNoShipmentInfo {

    /**
     * Immutable: all three values are set once here and have no setters.
     */
    private final String title;
    private final String subtitle;
    private final int iconRes;

    public OPNoShipmentInfo(String title, String subtitle, int iconRes) {
        this.title = title;
        this.subtitle = subtitle;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getIconRes() {
        return iconRes;
    }
}
