/*
 * Carries seven text fields a new driver enters across registration steps, from name and mobile
 * number to truck details, carrier code and license number. It travels between screens as a
 * Parcelable and can also be built empty and filled through setters. Parcel reads and writes go
 * field by field in one fixed order.
 */
package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a new driver fills in over the registration steps (personal, truck); handed from step to
 * step as an intent extra and sent to the server as JSON (Gson) when the driver registers.
 */
public class OPDriverRegistrationInfo implements Parcelable {

    private String firstName;
    private String lastName;
    private String mobileNumber;
    private String truckPlate;
    private String truckType;
    private String carrierCode;
    private String licenseNumber;

    public OPDriverRegistrationInfo() {
    }

    /**
     * Reads by position in the same order writeToParcel writes; swapping two lines on either side
     * would put, for example, the truck plate into mobileNumber. Null strings survive the round
     * trip, since readString and writeString both handle null.
     */
    protected OPDriverRegistrationInfo(Parcel in) {
        firstName = in.readString();
        lastName = in.readString();
        mobileNumber = in.readString();
        truckPlate = in.readString();
        truckType = in.readString();
        carrierCode = in.readString();
        licenseNumber = in.readString();
    }

    /**
     * Android finds this by the exact name CREATOR when rebuilding the object from a parcel, so it
     * must stay public, static and final.
     */
    public static final Creator<OPDriverRegistrationInfo> CREATOR = new Creator<OPDriverRegistrationInfo>() {
        @Override
        public OPDriverRegistrationInfo createFromParcel(Parcel in) {
            return new OPDriverRegistrationInfo(in);
        }

        @Override
        public OPDriverRegistrationInfo[] newArray(int size) {
            return new OPDriverRegistrationInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(mobileNumber);
        dest.writeString(truckPlate);
        dest.writeString(truckType);
        dest.writeString(carrierCode);
        dest.writeString(licenseNumber);
    }

    @Override
    public int describeContents() {
        // Zero because no field holds a file descriptor.
        return 0;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getTruckPlate() {
        return truckPlate;
    }

    public void setTruckPlate(String truckPlate) {
        this.truckPlate = truckPlate;
    }

    public String getTruckType() {
        return truckType;
    }

    public void setTruckType(String truckType) {
        this.truckType = truckType;
    }

    public String getCarrierCode() {
        return carrierCode;
    }

    public void setCarrierCode(String carrierCode) {
        this.carrierCode = carrierCode;
    }

    public String getLicenseNumber() {
        return licenseNumber;
    }

    public void setLicenseNumber(String licenseNumber) {
        this.licenseNumber = licenseNumber;
    }

    @Override
    public String toString() {
        // Builds a single line in field order, with null shown as "null": an empty object prints
        // "OPDriverRegistrationInfo{null null, null, null, null, null, null}".
        return "OPDriverRegistrationInfo{" + firstName + " " + lastName + ", " + mobileNumber + ", "
                + truckPlate + ", " + truckType + ", " + carrierCode + ", " + licenseNumber + "}";
    }
}
