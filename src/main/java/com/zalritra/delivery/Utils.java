package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.setup.OPAccountSetupActivity;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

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

    public static boolean isOnline(Context context) {
        return !"0".equals(SystemUtils.getNetworkType(context));
    }

    /** The currency of the stored country (US dollars where none fits). */
    public static String getCurrency(Context context) {
        switch (OPSettingInfo.getCountry(context)) {
            case "Indonesia": return "IDR";
            case "China": return "CNY";
            case "Hong Kong": return "HKD";
            case "Pakistan": return "PKR";
            case "India": return "INR";
            case "Philippines": return "PHP";
            default: return "USD";
        }
    }

    /** An amount as shown in a field: grouped thousands and two decimals, e.g. 1,250.00. */
    public static String formatFieldValue(double amount) {
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** A field's text without the thousands grouping that formatFieldValue adds. */
    public static String reformatFieldValue(EditText field) {
        return field.getText().toString().replace(",", "").trim();
    }

    /** A date that starts yyyy-MM-dd (time may follow), as e.g. "12 Dec 2026". */
    public static String getHumanReadableDateFormat(String text, Context context) {
        try {
            return new SimpleDateFormat("d MMM yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text.substring(0, 10)));
        } catch (ParseException | IndexOutOfBoundsException e) {
            return text;
        }
    }

    /** The name of a Calendar day of the week (Calendar.SUNDAY = 1). */
    public static String getDayOfWeekName(Context context, int intDayOfWeek) {
        return new DateFormatSymbols(Locale.US).getWeekdays()[intDayOfWeek];
    }

    /** Shakes a field to point the driver at it. */
    public static void goyangTextField(View field) {
        TranslateAnimation shake = new TranslateAnimation(0, 12, 0, 0);
        shake.setDuration(400);
        shake.setInterpolator(new CycleInterpolator(4));
        field.startAnimation(shake);
    }

    // ---- expenses ----

    /** Screen views would go to analytics; this build has no analytics service, so nothing is recorded. */
    public static void recordScreenViewForFirebaseAnalytics(Activity activity, String screenName) {
    }

    public static void recordScreenViewForFirebaseAnalytics(Activity activity, String screenName, String screenClass) {
    }

    /** Tells the driver that the phone's storage is too full to take a photo. */
    public static void createStorageAlert(Activity activity) {
        OPLanguageHandler labels = OPLanguageHandler.getInstance(activity);
        new AlertDialog.Builder(activity)
                .setMessage(labels.getStringValue("storage_full_message", "Not enough free storage to take a photo."))
                .setPositiveButton("OK", null)
                .show();
    }

    /** A free text the server can take: no markup characters (angle brackets). */
    public static boolean isValidFieldValue(String text) {
        return !text.contains("<") && !text.contains(">");
    }

    /**
     * An amount field shows grouped thousands (250,000) while it is not being edited, and the
     * plain number while it is.
     */
    public static void formatFieldValue(boolean focused, EditText amountField) {
        String plain = reformatFieldValue(amountField);
        if (focused) {
            amountField.setText(plain);
        } else if (plain.matches("\\d{1,15}")) {
            amountField.setText(String.format(Locale.US, "%,d", Long.parseLong(plain)));
        }
    }
}
