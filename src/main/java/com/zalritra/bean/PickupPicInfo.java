package com.zalritra.bean;

/**
 * One pickup POD picture the server holds for a shipment: its file id and name.
 */
public class PickupPicInfo {

    private String fileId;
    private String fileName;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
