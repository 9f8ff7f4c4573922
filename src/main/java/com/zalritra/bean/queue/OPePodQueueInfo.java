/*
 * Carries one POD queue row between the app and its database. store hands this whole object to the
 * database handler's storePodQueue, and remove hands it to removePodQueue, each through the
 * handler's getInstance(context). The path names the local file and url names where it is
 * uploaded. The two milk-run lists have no setters, so callers fill them through their getters.
 */
package com.zalritra.bean.queue;

import android.content.Context;

import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * One POD photo, document or signature kept in the POD queue until it can be uploaded to its URL.
 */
public class OPePodQueueInfo {

    private String podQueueId;
    private String shipmentId;
    private String shipmentNumber;
    private String shipmentStatus;
    private String queueStatus;
    private String path;
    private String url;
    private String createdDate;
    private String updatedDate;
    private String comment;
    /**
     * Both lists start empty rather than null, and their getters return these same lists, so
     * adding through a getter changes this object.
     */
    private List<String> milkrunShipmentIdList = new ArrayList<>();
    private List<String> milkrunShipmentNumberList = new ArrayList<>();

    public String getPodQueueId() {
        return podQueueId;
    }

    public void setPodQueueId(String podQueueId) {
        this.podQueueId = podQueueId;
    }

    public String getShipmentId() {
        return shipmentId;
    }

    public void setShipmentId(String shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setShipmentNumber(String shipmentNumber) {
        this.shipmentNumber = shipmentNumber;
    }

    public String getShipmentStatus() {
        return shipmentStatus;
    }

    public void setShipmentStatus(String shipmentStatus) {
        this.shipmentStatus = shipmentStatus;
    }

    public void setQueueStatus(String queueStatus) {
        this.queueStatus = queueStatus;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public List<String> getMilkrunShipmentIdList() {
        return milkrunShipmentIdList;
    }

    public List<String> getMilkrunShipmentNumberList() {
        return milkrunShipmentNumberList;
    }

    /**
     * The handler gets this object itself, so every field set before this call is what it can
     * store.
     */
    public void store(Context context) {
        OPDatabaseHandler.getInstance(context).storePodQueue(this);
    }

    /** The driver's comment on a document photo. */
    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    /**
     * Uses the same handler and the same object type as store, so an entry can be removed by
     * passing its own bean.
     */
    public void remove(Context context) {
        OPDatabaseHandler.getInstance(context).removePodQueue(this);
    }
}
