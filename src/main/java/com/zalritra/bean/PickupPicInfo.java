package com.zalritra.bean;

/**
 * One photo taken in the app: the local file it is kept in and, once uploaded, the id the server
 * gave it.
 */
public class PickupPicInfo {

    private String fileName;
    /**
     * Stays null until setFileId is called.
     */
    private String fileId;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }
}
