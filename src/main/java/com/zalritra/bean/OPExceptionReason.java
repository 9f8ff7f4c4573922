/*
 * Wraps a single immutable description string and carries it between screens as a Parcelable.
 */
package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reason a driver can report as a problem on a shipment ("exception_reasons").
 */
public class OPExceptionReason implements Parcelable {

    private final String description;

    public OPExceptionReason(String description) {
        this.description = description;
    }

    /**
     * Package-private, so only classes in com.zalritra.bean can read the description.
     */
    String getDescription() {
        return description;
    }

    protected OPExceptionReason(Parcel in) {
        // The parcel holds only this one string, matching writeToParcel.
        description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OPExceptionReason> CREATOR = new Creator<OPExceptionReason>() {
        @Override
        public OPExceptionReason createFromParcel(Parcel in) {
            return new OPExceptionReason(in);
        }

        @Override
        public OPExceptionReason[] newArray(int size) {
            return new OPExceptionReason[size];
        }
    };
}
