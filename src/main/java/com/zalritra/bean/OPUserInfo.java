package com.zalritra.bean;

import android.content.Context;

import com.zalritra.delivery.ShareDataUtils;

/**
 * The signed-in driver, as the setup screens stored it in the "InsightSCSSP" preferences.
 */
public class OPUserInfo {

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
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setUserId(getPhoneNumber(context));
        return loginInfo;
    }

    /** The user id of the stored login, i.e. the driver's phone number. */
    public static String getUserId(Context context) {
        return getUserLoginInfo(context).getUserId();
    }

    /** A distribution-centre user assigns sensor tags instead of doing POD (set at sign-in). */
    public static boolean isDcUser(Context context) {
        return com.zalritra.delivery.ShareDataUtils.getSharedBooleanData(context, "InsightSCSSP", "isDcUser");
    }
}
