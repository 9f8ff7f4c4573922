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
}
