package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The driver's reward summary as "reward_data_summary" returns it (read with Gson): level, score,
 * the fiat value of the rewards with its verified (apv) and claimable (payapp) parts, the least
 * amount a cash-out may take (minWid) and the name the payment goes to. Passed on from the
 * profile to the wallet and from the wallet to the cash-out screen.
 */
public class OPRewardSummaryInfo implements Parcelable {

    private String score;
    private String currency;
    private double value;
    private double apvValue;
    private double payappValue;
    /**
     * NaN means there is no least cash-out. Test it with Double.isNaN, because NaN never equals
     * itself and every comparison with it is false.
     */
    private double minWid = Double.NaN;
    private String name;

    /** Gson builds it through this, so a summary without minWid keeps NaN (no least cash-out). */
    public OPRewardSummaryInfo() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go into both methods at
     * the same position.
     */
    protected OPRewardSummaryInfo(Parcel in) {
        score = in.readString();
        currency = in.readString();
        value = in.readDouble();
        apvValue = in.readDouble();
        payappValue = in.readDouble();
        minWid = in.readDouble();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(score);
        dest.writeString(currency);
        dest.writeDouble(value);
        dest.writeDouble(apvValue);
        dest.writeDouble(payappValue);
        // writeDouble carries NaN across unchanged, so an unset minWid is still NaN after a parcel
        // round trip.
        dest.writeDouble(minWid);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OPRewardSummaryInfo> CREATOR = new Creator<OPRewardSummaryInfo>() {
        @Override
        public OPRewardSummaryInfo createFromParcel(Parcel in) {
            return new OPRewardSummaryInfo(in);
        }

        @Override
        public OPRewardSummaryInfo[] newArray(int size) {
            return new OPRewardSummaryInfo[size];
        }
    };

    public String getScore() {
        return score;
    }

    public String getCurrency() {
        return currency;
    }

    public double getValue() {
        return value;
    }

    public double getApvValue() {
        return apvValue;
    }

    public double getPayappValue() {
        return payappValue;
    }

    public double getMinWid() {
        return minWid;
    }

    public String getName() {
        return name;
    }
}
