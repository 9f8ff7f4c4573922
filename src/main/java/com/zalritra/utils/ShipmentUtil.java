package com.zalritra.utils;

import com.google.gson.JsonObject;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

/** Address text of shipments and milk runs for list rows and routes. */
public class ShipmentUtil {

    /**
     * Where the driver goes next: the pickup place before pickup (ETD), else the drop-off place;
     * its name only while "show location names" is on in the settings.
     */
    public static String getAddress(ShipmentInfo item) {
        // Only the exact status "ETD" picks the pickup place. Any other status, null included,
        // picks the drop-off place.
        JsonObject place = "ETD".equals(item.getShipmentStatus()) ? item.getFrom() : item.getTo();
        return place == null ? "" : getAddress(place.toString(), "",
                OPSettingInfo.isShowLocationName(MainApplication.getContext()));
    }

    /** "name, address, city" of a served place (JSON text), leaving out empty parts; fallback when there is none. */
    public static String getAddress(String placeJson, String fallback) {
        return getAddress(placeJson, fallback, true);
    }

    private static String getAddress(String placeJson, String fallback, boolean withName) {
        // A null or empty place gives the fallback without parsing.
        if (placeJson == null || placeJson.isEmpty()) {
            return fallback;
        }
        try {
            JSONObject place = new JSONObject(placeJson);
            StringBuilder text = new StringBuilder();
            // Empty parts are skipped, so {"name":"Depot","address":"","city":"North"} gives
            // "Depot, North".
            for (String key : withName ? new String[]{"name", "address", "city"} : new String[]{"address", "city"}) {
                String part = place.optString(key);
                if (!part.isEmpty()) {
                    text.append(text.length() > 0 ? ", " : "").append(part);
                }
            }
            return text.length() > 0 ? text.toString() : fallback;
        } catch (JSONException e) {
            return fallback;
        }
    }
}
