/*
 * Builds list rows from a JSON array of shipments. parseResult makes one pass that buckets the
 * objects into insertion-ordered maps keyed by group, so rows keep the array's order. A second
 * pass emits a single ShipmentInfo for a one-member bucket, or a ShipmentInfoMilkRun whose pickup,
 * delivery and date come from the bucket's first object. The setters must be called before
 * parseResult. When it is given, the list passed to setShipmentInfos is the caller's own list and
 * gets modified.
 */
package com.zalritra.tools;

import android.content.Context;

import com.google.gson.Gson;
import com.zalritra.bean.LoadMoreItem;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.utils.ShipmentUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns stored shipments (JSON) into list rows: a shipment alone, or the shipments sharing a
 * "groupId" as one milk run (pure when all share the pickup and the drop-off place). On a list
 * fragment's delivered tab a load-more row ends the rows (taken off the rows already shown, so it
 * stays last).
 */
public class OPShipmentJsonParser {

    /**
     * fragment and fragmentType together decide whether a load-more row is appended.
     */
    private boolean fragment;
    private String fragmentType;
    private LoadMoreItem loadMoreItem;
    private List<Object> shipmentInfos;

    public void setFragment(boolean fragment) {
        this.fragment = fragment;
    }

    public void setFragmentType(String fragmentType) {
        this.fragmentType = fragmentType;
    }

    public void setLoadMoreItem(LoadMoreItem loadMoreItem) {
        this.loadMoreItem = loadMoreItem;
    }

    public void setShipmentInfos(List<Object> shipmentInfos) {
        this.shipmentInfos = shipmentInfos;
    }

    public List<Object> parseResult(Context context, JSONArray shipmentArray) {
        Gson gson = new Gson();
        Map<String, List<ShipmentInfo>> groups = new LinkedHashMap<>();
        // Holds the first raw JSON of each bucket, which supplies the milk run's places and its
        // pickupDate.
        Map<String, JSONObject> firstOfGroup = new LinkedHashMap<>();
        for (int i = 0; i < shipmentArray.length(); i++) {
            JSONObject json = shipmentArray.optJSONObject(i);
            String groupId = json.optString("groupId");
            // The prefix keeps a shipment id apart from a group id with the same text: no groupId
            // and id "5" gives "shipment-5", while groupId "5" gives "group-5". Two ungrouped
            // objects with the same id share one bucket.
            String key = groupId.isEmpty() ? "shipment-" + json.optString("id") : "group-" + groupId;
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<ShipmentInfo>());
                firstOfGroup.put(key, json);
            }
            // Each object is converted on its own, so members keep the array's order.
            groups.get(key).add(gson.fromJson(json.toString(), ShipmentInfo.class));
        }
        List<Object> rows = new ArrayList<>();
        for (Map.Entry<String, List<ShipmentInfo>> group : groups.entrySet()) {
            List<ShipmentInfo> members = group.getValue();
            if (members.size() == 1) {
                rows.add(members.get(0));
                continue;
            }
            JSONObject first = firstOfGroup.get(group.getKey());
            String pickup = place(first, "from");
            String delivery = place(first, "to");
            boolean pure = true;
            for (ShipmentInfo member : members) {
                // Both sides are reduced to "name, address, city" text. A first shipment without
                // "from" gives "", and it then matches only members whose from is null or has no
                // text parts.
                pure &= ShipmentUtil.getAddress(pickup, "").equals(placeText(member.getFrom()))
                        && ShipmentUtil.getAddress(delivery, "").equals(placeText(member.getTo()));
            }
            rows.add(new ShipmentInfoMilkRun(members, pure, first.optString("pickupDate"), pickup, delivery));
        }
        // The load-more row is appended only for the delivered tab of a list fragment.
        if (fragment && "fragment_type_delivered".equals(fragmentType)) {
            if (loadMoreItem == null) {
                loadMoreItem = new LoadMoreItem();
            }
            if (shipmentInfos != null) {
                // Removing the same instance from the rows already shown leaves one load-more row,
                // and the new one goes at the end.
                shipmentInfos.remove(loadMoreItem);
            }
            rows.add(loadMoreItem);
        }
        return rows;
    }

    private static String place(JSONObject shipment, String key) {
        JSONObject place = shipment.optJSONObject(key);
        // A missing place becomes "", which getAddress turns into its fallback.
        return place == null ? "" : place.toString();
    }

    private static String placeText(com.google.gson.JsonObject place) {
        return place == null ? "" : ShipmentUtil.getAddress(place.toString(), "");
    }
}
