package com.zalritra.bean;

import android.content.Context;

import com.zalritra.delivery.ShareDataUtils;

/**
 * The signed-in driver, as the setup screens stored it in the "InsightSCSSP" preferences.
 */
public class OPUserInfo {

    /**
     * Each method repeats the "InsightSCSSP" literal, the file OPSettingInfo also uses. A rename
     * must change every one of them.
     */
    public static String getToken(Context context) {
        return ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "token");
    }

    public static String getPhoneNumber(Context context) {
        return ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "phoneNumber");
    }

    public static String getUserName(Context context) {
        return ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "userName");
    }

    /**
     * The driver's login as the setup flow stored it: its user id is the phone number kept under
     * "phoneNumber" ("" when nothing is stored). Read fresh on every call, so a changed number
     * shows at once.
     */
    public static LoginInfo getUserLoginInfo(Context context) {
        // Only the user id is filled in. The other fields of the returned LoginInfo stay as a new
        // instance has them.
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(getPhoneNumber(context));
        return loginInfo;
    }

    /** The user id of the stored login, i.e. the driver's phone number. */
    public static String getUserId(Context context) {
        return getUserLoginInfo(context).getUserId();
    }

    // ---- profile ----

    public static String getRole(Context context) {
        return ShareDataUtils.getSharedStringData(context, "InsightSCSSP", "role");
    }

    // ---- passwords and role flags ----

    /** True after a password reset, until the driver has set a new password. */
    public static boolean isPasswordJustChanged(Context context) {
        return ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "password_just_changed");
    }

    public static void setPasswordJustChanged(Context context, boolean changed) {
        ShareDataUtils.setSharedBooleanData(context, "InsightSCSSP", "password_just_changed", changed);
    }

    public static void setLoginFingerPrintEnabled(Context context, boolean enabled) {
        ShareDataUtils.setSharedBooleanData(context, "InsightSCSSP", "login_fingerprint_enabled", enabled);
    }

    /**
     * The key is camelCase "isDcUser", unlike the snake_case keys next to it. Reader and writer
     * must use the same spelling.
     */
    public static boolean isDcUser(Context context) {
        return ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "isDcUser");
    }

    public static void setDcUser(Context context, boolean isDcUser) {
        ShareDataUtils.setSharedBooleanData(context, "InsightSCSSP", "isDcUser", isDcUser);
    }

    /** Whether the profile shows the rewards wallet; shown unless "walletDisplayed" is stored as false. */
    public static boolean isWalletDisplayed(Context context) {
        // Read straight from the preferences so that a missing key gives true.
        // getSharedBooleanData takes no default.
        return context.getSharedPreferences("InsightSCSSP", Context.MODE_PRIVATE).getBoolean("walletDisplayed", true);
    }
}
