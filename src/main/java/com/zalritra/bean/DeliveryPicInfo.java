package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One delivery POD picture of a shipment: the server's file id (empty until uploaded) and its
 * name, the local path of the picture.
 */
public class DeliveryPicInfo extends PickupPicInfo implements Parcelable {

    public DeliveryPicInfo() {
    }

    public DeliveryPicInfo(String fileId, String path) {
        setFileId(fileId);
        // The path is kept as the file name; getPath reads it back.
        setFileName(path);
    }

    public String getPath() {
        return getFileName();
    }

    protected DeliveryPicInfo(Parcel in) {
        // Java evaluates arguments left to right, so the id is read before the path, matching
        // writeToParcel.
        this(in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the file id and file name go into the parcel.
        dest.writeString(getFileId());
        dest.writeString(getFileName());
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
