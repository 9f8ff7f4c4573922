package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One POD photo or document of a shipment: the server's file id (empty until uploaded) and the
 * local path of the picture.
 */
public class DeliveryPicInfo implements Parcelable {

    private String fileId;
    private String path;

    public DeliveryPicInfo(String fileId, String path) {
        this.fileId = fileId;
        this.path = path;
    }

    public String getFileId() {
        return fileId;
    }

    public String getPath() {
        return path;
    }

    protected DeliveryPicInfo(Parcel in) {
        fileId = in.readString();
        path = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileId);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeliveryPicInfo> CREATOR = new Creator<DeliveryPicInfo>() {
        @Override
        public DeliveryPicInfo createFromParcel(Parcel in) {
            return new DeliveryPicInfo(in);
        }

        @Override
        public DeliveryPicInfo[] newArray(int size) {
            return new DeliveryPicInfo[size];
        }
    };
}
