package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One shipment as the server serves it and the app stores it; handed between screens in intents.
 */
public class ShipmentInfo implements Parcelable {

    private String id;
    private String shipmentNumber;

    public String getId() {
        return id;
    }

    public String getShipmentNumber() {
        return shipmentNumber;
    }

    protected ShipmentInfo(Parcel in) {
        id = in.readString();
        shipmentNumber = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(shipmentNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ShipmentInfo> CREATOR = new Creator<ShipmentInfo>() {
        @Override
        public ShipmentInfo createFromParcel(Parcel in) {
            return new ShipmentInfo(in);
        }

        @Override
        public ShipmentInfo[] newArray(int size) {
            return new ShipmentInfo[size];
        }
    };
}
