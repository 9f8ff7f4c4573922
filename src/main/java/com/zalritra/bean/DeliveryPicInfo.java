package com.zalritra.bean;

/**
 * One delivery POD picture the server holds for a shipment: its file id and name.
 */
public class DeliveryPicInfo extends PickupPicInfo {
}
