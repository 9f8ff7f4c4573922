package com.zalritra.bean;

/**
 * A picture attached to a record: its file name (local path) and the server's file id.
 */
public class PickupPicInfo {

    private String fileName;
    private String fileId;

    public PickupPicInfo() {
    }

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
