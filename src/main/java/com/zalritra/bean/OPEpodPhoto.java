package com.zalritra.bean;

import java.io.File;

/**
 * One photo shown in the POD photo grid: its path (local file, or the server's file id once
 * uploaded) and the local file, if any.
 */
public class OPEpodPhoto {

    private final String path;
    private final File file;
    /**
     * Null for photos made with the constructor; only fromDeliveryPicInfo sets it.
     */
    private String fileId;

    public OPEpodPhoto(String path, File file) {
        this.path = path;
        this.file = file;
    }

    public static OPEpodPhoto fromDeliveryPicInfo(DeliveryPicInfo info) {
        // A null path gives no file, so getFile can return null.
        OPEpodPhoto photo = new OPEpodPhoto(info.getPath(), info.getPath() == null ? null : new File(info.getPath()));
        photo.fileId = info.getFileId();
        return photo;
    }

    public File getFile() {
        return file;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPath() {
        return path;
    }

    /**
     * Carries the file id and path back unchanged.
     */
    public DeliveryPicInfo toDeliveryPicInfo() {
        return new DeliveryPicInfo(fileId, path);
    }
}
