package com.zalritra.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.setup.OPAccountSetupActivity;
import com.zalritra.tools.OPDatabaseHandler;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Small helpers shared by the screens and background parts.
 */
public class Utils {

    /**
     * Receivers must register exactly these action strings.
     */
    public static final String SUBMIT_PICKUP_INTENT_FILTER = "com.zalritra.delivery.SUBMIT_PICKUP";
    public static final String SUBMIT_DELIVERY_INTENT_FILTER = "com.zalritra.delivery.SUBMIT_DELIVERY";

    /** Tells the app that a queued pickup POD of this shipment has reached the server. */
    public static void sendSubmitPickupBroadcast(Context context, ShipmentInfo shipment) {
        // The shipment travels as the parcelable "shipment_info" extra.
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
        // The dialog cannot be cancelled, so OK is the only way on.
        new AlertDialog.Builder(activity)
                .setTitle(labels.getStringValue("dialog_logoff_login_title", "Session expired"))
                .setMessage(labels.getStringValue("dialog_logoff_login_message", "Please set up your account again."))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, OPAccountSetupActivity.class);
                        // "status_403" tells the setup screen why it was opened.
                        intent.putExtra("status_403", "403");
                        activity.startActivity(intent);
                        activity.finish();
                    }
                })
                .show();
    }

    public static boolean isOnline(Context context) {
        // Any connected network counts. One that is still connecting counts as offline.
        return !"0".equals(SystemUtils.getNetworkType(context));
    }

    /** A POD event waits in the queue instead of going out: the connection is slow (2G) and the driver asked for that. */
    public static boolean isEventQueuedOnSlowConnection(Context context) {
        // Both conditions are needed. On Wi-Fi the class is "?", so events there are never held
        // back.
        return OPSettingInfo.isEventQueueOnSlowConnEnabled(context) && "2G".equals(SystemUtils.getNetworkClass(context));
    }

    /** The currency of the stored country (US dollars where none fits). */
    public static String getCurrency(Context context) {
        // Names match exactly, case included. "US" and every unlisted name give "USD".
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
        // Locale.US fixes comma grouping and a dot decimal whatever the device language, e.g. 1250
        // gives "1,250.00".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** A field's text without the thousands grouping that formatFieldValue adds. */
    public static String reformatFieldValue(EditText field) {
        // E.g. "1,250.00" gives "1250.00".
        return field.getText().toString().replace(",", "").trim();
    }

    /** A date that starts yyyy-MM-dd (time may follow), as e.g. "12 Dec 2026". */
    public static String getHumanReadableDateFormat(String text, Context context) {
        try {
            // Only the first ten characters are read, and shorter text comes back unchanged.
            // Parsing is lenient, so month 13 rolls into the next year.
            return new SimpleDateFormat("d MMM yyyy", Locale.US)
                    .format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text.substring(0, 10)));
        } catch (ParseException | IndexOutOfBoundsException e) {
            return text;
        }
    }

    /** The name of a Calendar day of the week (Calendar.SUNDAY = 1). */
    public static String getDayOfWeekName(Context context, int intDayOfWeek) {
        // Valid for 1 (SUNDAY) to 7 (SATURDAY). The names are English whatever the device
        // language.
        return new DateFormatSymbols(Locale.US).getWeekdays()[intDayOfWeek];
    }

    /** Shakes a field to point the driver at it. */
    public static void goyangTextField(View field) {
        // Moves 12 px right. CycleInterpolator(4) makes four back-and-forth swings within the 400
        // ms.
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
        // Only angle brackets are checked; containsBlackListChar refuses more.
        return !text.contains("<") && !text.contains(">");
    }

    /**
     * An amount field shows grouped thousands (250,000) while it is not being edited, and the
     * plain number while it is.
     */
    public static void formatFieldValue(boolean focused, EditText amountField) {
        // Commas are stripped first, so both branches start from the plain number.
        String plain = reformatFieldValue(amountField);
        if (focused) {
            amountField.setText(plain);
        } else if (plain.matches("\\d{1,15}")) {
            amountField.setText(String.format(Locale.US, "%,d", Long.parseLong(plain)));
        }
    }

    // ---- profile and rewards wallet ----

    /** The symbol shown before a fiat amount, e.g. "Rp" for IDR; an unknown currency shows its code. */
    public static String getFiatCurrencySymbol(String currency) {
        // String.valueOf keeps a null currency out of the switch, which would otherwise throw.
        switch (String.valueOf(currency)) {
            case "IDR": return "Rp";
            case "USD": return "$";
            case "CNY": return "\u00A5";
            case "HKD": return "HK$";
            case "PKR": return "Rs";
            case "INR": return "\u20B9";
            case "PHP": return "\u20B1";
            // An unknown code shows with a trailing space, e.g. "EUR ".
            default: return currency + " ";
        }
    }

    /** A fiat amount with grouped thousands and two decimals, e.g. 125,000.00. */
    public static String getFiatRewardValueFormatted(double value) {
        return formatFieldValue(value);
    }

    /** A copy of a drawable tinted with a colour resource. */
    public static Drawable changeDrawableColor(Context context, int drawableRes, int colorRes) {
        // mutate() keeps the tint off other users of the same drawable resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * How long ago a wallet entry happened ("yyyy-MM-dd HH:mm:ss" in the server's time zone tz),
     * e.g. "3 days" or "2 hours"; under a minute it is the "just_now" label.
     */
    public static String getHumanReadableTimeIntervalWalletWithTimeZone(Context context, String date, String tz) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // A null or empty zone reads as UTC. An unknown zone id gives GMT.
        format.setTimeZone(TimeZone.getTimeZone(tz == null || tz.isEmpty() ? "UTC" : tz));
        long seconds;
        try {
            // A time in the future gives negative seconds, which show as just now.
            seconds = (System.currentTimeMillis() - format.parse(date).getTime()) / 1000;
        } catch (ParseException e) {
            return date;
        }
        String justNow = OPLanguageHandler.getInstance(context).getStringValue("just_now", "just now");
        if (seconds < 60) {
            return justNow;
        }
        // A month is 30 days and a year 365 days. E.g. 90,000 s is over 86,400, so "1 day"; 7,200
        // s gives "2 hours".
        long[] sizes = {60L * 60 * 24 * 365, 60L * 60 * 24 * 30, 60L * 60 * 24, 60L * 60, 60L};
        String[] units = {"year", "month", "day", "hour", "minute"};
        for (int i = 0; i < sizes.length; i++) {
            if (seconds >= sizes[i]) {
                long n = seconds / sizes[i];
                // Units are always English, and plural only above 1: "1 day", "2 days".
                return n + " " + units[i] + (n > 1 ? "s" : "");
            }
        }
        // Not reached, because any value of 60 or more matches the minute size.
        return justNow;
    }

    /** The countries the app knows (Api picks each one's server); the server's list is the one shown. */
    public static List<String> getCountryList(Context context) {
        // A fixed order. "US" is spelled to match getCurrency's default case.
        return Arrays.asList("China", "Indonesia", "Hong Kong", "Pakistan", "India", "US", "Philippines");
    }

    // ---- shipment list ----

    public static android.util.DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /** The shown name of a sort key (ShipmentNum, ETD, ETA, Sender, Customer, PickupCity, DeliveryCity). */
    public static String getSortLabel(Context context, String sortKey) {
        // E.g. key "ETD" looks up "sort_by_ETD". A missing label shows the key itself.
        return OPLanguageHandler.getInstance(context).getStringValue("sort_by_" + sortKey, sortKey);
    }

    /**
     * Opens a map app with the route to the shipment's current address (pickup before pickup, else
     * drop-off); with "route from my current location" on, the route starts where the driver was
     * last located.
     */
    public static void startRouteDirection(Context context, ShipmentInfo shipmentInfo) {
        // Encoded, so spaces and commas in the address do not break the URI.
        String address = android.net.Uri.encode(com.zalritra.utils.ShipmentUtil.getAddress(shipmentInfo));
        // With the setting on, the route starts at the last stored position. With it off, the
        // navigation URI starts wherever the device is.
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(OPSettingInfo.isRouteFromCurrentLocationEnabled(context)
                ? "http://maps.google.com/maps?saddr=" + OPSettingInfo.getLatitude(context) + ","
                        + OPSettingInfo.getLongitude(context) + "&daddr=" + address
                : "google.navigation:q=" + address));
        // Needed when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // ---- settings screens ----

    /** The name of a stored language (from the served language list), or its code when unknown. */
    public static String getLanguageName(Context context, String languageCode) {
        // An unknown code shows the code itself.
        String name = OPDatabaseHandler.getInstance(context).getLangCodes().get(languageCode);
        return name == null ? languageCode : name;
    }

    /** The battery charge in percent, or -1 when the device does not tell. */
    public static int getBatteryLevelInPercent(Context context) {
        // A null receiver only reads the last battery broadcast and registers nothing.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer division rounds down, e.g. level 45 of scale 50 gives 90. A missing level or
        // scale gives -1.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    // ---- proof of delivery (milk runs) ----

    public static final String SUBMIT_PICKUP_MILKRUN_INTENT_FILTER = "com.zalritra.delivery.SUBMIT_PICKUP_MILKRUN";
    public static final String SUBMIT_DELIVERY_MILKRUN_INTENT_FILTER = "com.zalritra.delivery.SUBMIT_DELIVERY_MILKRUN";

    /** Tells the app that the pickup POD of these milk-run shipments ("[12, 15]") has reached the server. */
    public static void sendSubmitPickupMilkrunBroadcast(Context context, String shipmentIds, String shipmentStatus) {
        context.sendBroadcast(new Intent(SUBMIT_PICKUP_MILKRUN_INTENT_FILTER).putExtra("shipment_ids", shipmentIds)
                .putExtra("shipment_status", shipmentStatus));
    }

    /** Tells the app that the delivery POD of these milk-run shipments ("[12, 15]") has reached the server. */
    public static void sendSubmitDeliveryMilkrunBroadcast(Context context, String shipmentIds, String shipmentStatus) {
        context.sendBroadcast(new Intent(SUBMIT_DELIVERY_MILKRUN_INTENT_FILTER).putExtra("shipment_ids", shipmentIds)
                .putExtra("shipment_status", shipmentStatus));
    }

    /** The device's UTC offset as "+07:00". */
    public static String getCurrentUtcOffsetString() {
        // The offset at this moment, daylight saving included. E.g. 420 minutes gives "+07:00",
        // -210 gives "-03:30".
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(Locale.US, "%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * A date "yyyy-MM-dd" + separator + "HH:mm[:ss]" as e.g. "12 Dec 2026 14:05"; the text as
     * given when it does not parse.
     */
    public static String getHumanReadableDateTimeFormatV2(String text, Context context, String separator) {
        try {
            // String.split takes the separator as a regex, so "." or "|" must be escaped. Limit 2
            // keeps the time in one piece.
            String[] parts = text.split(separator, 2);
            // The time is cut to HH:mm. A time part shorter than five characters is dropped.
            String time = parts.length > 1 && parts[1].length() >= 5 ? " " + parts[1].substring(0, 5) : "";
            return getHumanReadableDateFormat(parts[0], context) + time;
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** Whole seconds from the first "yyyy-MM-dd HH:mm:ss" time to the second; 0 if either does not parse. */
    public static int getTimeDiff(String startDate, String endDate) {
        // Both times are parsed in the device zone, so the difference only shifts across a
        // daylight-saving change. An end before the start is negative.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        try {
            return (int) ((format.parse(endDate).getTime() - format.parse(startDate).getTime()) / 1000);
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** Whether a name holds a character the server refuses (< > " ' \\ ; & %). */
    public static boolean containsBlackListChar(String text) {
        // .* on both sides lets the character appear anywhere in the text.
        return text.matches(".*[<>\"'\\\\;&%].*");
    }

    /**
     * Opens the signature pad for a proof of delivery (request code 34); the signature's file
     * comes back as "extra_signature_file_path".
     */
    public static void showSignaturePad(Activity activity, String recipientName, String otp, int updateCount,
                                        ShipmentInfo shipmentInfo, ShipmentInfoMilkRun shipmentInfoMilkRun) {
        Intent intent = new Intent(activity, OPSignatureActivity.class);
        intent.putExtra("recipient_name", recipientName);
        intent.putExtra("otp", otp);
        intent.putExtra("update_count", updateCount);
        // The caller's onActivityResult must expect request code 34.
        activity.startActivityForResult(intent, 34);
    }

    public interface DocumentValidationAlertDialogListener {
        void onOkButtonTapped();
    }

    /** Tells the driver the photo does not look like a document (too few characters found). */
    public static void showDocumentValidationAlertDialog(Activity activity, int totalChar, final DocumentValidationAlertDialogListener listener) {
        OPLanguageHandler labels = OPLanguageHandler.getInstance(activity);
        new AlertDialog.Builder(activity)
                .setMessage(String.format(Locale.US, labels.getStringValue("document_validation_message",
                        "This photo does not look like a document (%d characters found). Please take it again."), totalChar))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so the listener always runs once OK is
                        // pressed.
                        listener.onOkButtonTapped();
                    }
                })
                .show();
    }
}
