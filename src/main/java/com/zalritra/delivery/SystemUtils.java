package com.zalritra.delivery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Build environment, device and network facts.
 * Network type: "0" none, "1" mobile, "2" Wi-Fi; network class: "2G", "3G", "4G" or "?".
 */
public class SystemUtils {

    /** The environment this build talks to: "prod", "dev", "demo", "local", "preprod" or "uat". */
    static final String BUILD_ENVIRONMENT = "uat";

    public static boolean isProd(Context context) {
        return "prod".equals(BUILD_ENVIRONMENT);
    }

    public static boolean isDev(Context context) {
        return "dev".equals(BUILD_ENVIRONMENT);
    }

    public static boolean isDemo(Context context) {
        return "demo".equals(BUILD_ENVIRONMENT);
    }

    public static boolean isLocal(Context context) {
        return "local".equals(BUILD_ENVIRONMENT);
    }

    public static boolean isPreProd(Context context) {
        return "preprod".equals(BUILD_ENVIRONMENT);
    }

    public static boolean isUAT(Context context) {
        return "uat".equals(BUILD_ENVIRONMENT);
    }

    public static String getVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "0";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "2" : "1";
    }

    public static String getNetworkClass(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "?";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "3G";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getIdentify_key(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getMobilePhoneNumber(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? "" : manager.getLine1Number();
        } catch (SecurityException e) {
            return "";
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** The build number (the manifest's versionCode). */
    public static String getBuildNumber(Context context) {
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** Free space on the external storage (where photos are kept), in MB. */
    public static long getAvailableSpaceInMB() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return (long) stat.getAvailableBlocks() * stat.getBlockSize() / (1024 * 1024);
    }
}
