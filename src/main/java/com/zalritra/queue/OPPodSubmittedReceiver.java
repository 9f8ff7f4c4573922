package com.zalritra.queue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Once a milk run's pickup or delivery POD has reached the server (SUBMIT_PICKUP_MILKRUN /
 * SUBMIT_DELIVERY_MILKRUN), uploads the POD photos, documents and signature queued for it, as the
 * queue replay does.
 */
public class OPPodSubmittedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both extras are passed on as given. "shipment_ids" must be present, because the handler
        // compares it with each stored row.
        OPPodQueueHandler.getInstance().processQueueForMilkrunShipment(context,
                intent.getStringExtra("shipment_ids"), intent.getStringExtra("shipment_status"));
    }
}
