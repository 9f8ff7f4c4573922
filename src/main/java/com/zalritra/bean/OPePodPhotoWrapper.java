package com.zalritra.bean;

import java.util.List;

/**
 * The POD pictures of a shipment as one JSON object ({"infos":[...]}), as kept with the shipment.
 */
public class OPePodPhotoWrapper {

    /**
     * The field name gives the "infos" key of the JSON form, so renaming it changes that key.
     */
    private final List<DeliveryPicInfo> infos;

    public OPePodPhotoWrapper(List<DeliveryPicInfo> infos) {
        this.infos = infos;
    }
}
