package com.zalritra.bean;

/**
 * Placeholder for the ePOD SKU line (issue 6 writes the bean); here only so that
 * ShipmentInfo's SKU list has its element type.
 */
public class OPSkuInfo {
}
