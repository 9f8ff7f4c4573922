package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalritra.bean.ShipmentInfo;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.setup.OPAccountSetupActivity;

/**
 * Small helpers shared by the screens and background parts.
 */
public class Utils {

    public static final String SUBMIT_PICKUP_INTENT_FILTER = "com.zalritra.delivery.SUBMIT_PICKUP";
    public static final String SUBMIT_DELIVERY_INTENT_FILTER = "com.zalritra.delivery.SUBMIT_DELIVERY";

    /** Tells the app that a queued pickup POD of this shipment has reached the server. */
    public static void sendSubmitPickupBroadcast(Context context, ShipmentInfo shipment) {
        context.sendBroadcast(new Intent(SUBMIT_PICKUP_INTENT_FILTER).putExtra("shipment_info", shipment));
    }

    /** Tells the app that a queued delivery POD of this shipment has reached the server. */
    public static void sendSubmitDeliveryBroadcast(Context context, ShipmentInfo shipment) {
        context.sendBroadcast(new Intent(SUBMIT_DELIVERY_INTENT_FILTER).putExtra("shipment_info", shipment));
    }

    /**
     * The server no longer accepts the session: says so, then sends the driver through the
     * phone and PIN setup again (status_403) and closes the screen.
     */
    public static void showSessionExpiredDialog(final Activity activity) {
        OPLanguageHandler labels = OPLanguageHandler.getInstance(activity);
        new AlertDialog.Builder(activity)
                .setTitle(labels.getStringValue("dialog_logoff_login_title", "Session expired"))
                .setMessage(labels.getStringValue("dialog_logoff_login_message", "Please set up your account again."))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, OPAccountSetupActivity.class);
                        intent.putExtra("status_403", "403");
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .show();
    }
}
