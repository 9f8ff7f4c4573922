/*
 * Holds two lists for the POD photo screens, new local paths and DeliveryPicInfo entries, and
 * carries them across screens as a Parcelable. Both lists are non-null once built, whether by the
 * constructor or from a parcel. The lists passed in are kept as given, not copied.
 */
package com.zalritra.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos of a POD handed between UpdatePodActivity and OPAddPhotoActivity
 * ("extra_add_epod_photo"): new local paths and the pictures already known.
 */
public class OPEpodPhotoInfo implements Parcelable {

    private final List<String> paths;
    private final List<DeliveryPicInfo> picInfoList;

    public OPEpodPhotoInfo(List<String> paths, List<DeliveryPicInfo> deliveryPicInfoList) {
        // Null becomes an empty list, so getPicInfoList never returns null and the parcel never
        // holds a null list.
        this.paths = paths == null ? new ArrayList<String>() : paths;
        this.picInfoList = deliveryPicInfoList == null ? new ArrayList<DeliveryPicInfo>() : deliveryPicInfoList;
    }

    public List<DeliveryPicInfo> getPicInfoList() {
        return picInfoList;
    }

    protected OPEpodPhotoInfo(Parcel in) {
        paths = in.createStringArrayList();
        // Must follow the write order below; each element is rebuilt through
        // DeliveryPicInfo.CREATOR as a fileId and a path.
        picInfoList = in.createTypedArrayList(DeliveryPicInfo.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // paths has no getter, so outside this class it is reachable only by unparceling.
        dest.writeStringList(paths);
        dest.writeTypedList(picInfoList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OPEpodPhotoInfo> CREATOR = new Creator<OPEpodPhotoInfo>() {
        @Override
        public OPEpodPhotoInfo createFromParcel(Parcel in) {
            return new OPEpodPhotoInfo(in);
        }

        @Override
        public OPEpodPhotoInfo[] newArray(int size) {
            return new OPEpodPhotoInfo[size];
        }
    };
}
