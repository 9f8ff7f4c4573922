/*
 * Wraps the app's preferences in static getters and setters so callers never spell key strings
 * themselves. Four private helpers route string and boolean reads and writes through
 * ShareDataUtils under one preferences name. A few typed accessors turn numbers into strings and
 * back, and one boolean read goes straight to getSharedPreferences for its own default of true.
 * The class holds no state: each call reads or writes the store anew, so a value one screen sets
 * is seen by the next read anywhere. A getter and its setter must use the identical key string.
 */
package com.zalritra.bean;

import android.content.Context;

import com.zalritra.delivery.ShareDataUtils;

/**
 * The app's stored settings. Every value lives in the "InsightSCSSP" preferences, under the
 * same keys that the setup and settings screens write directly through ShareDataUtils.
 */
public class OPSettingInfo {

    /**
     * This name is shared with screens that call ShareDataUtils directly, so renaming it or any
     * key below would leave values written under the old names unread.
     */
    private static final String PREFS = "InsightSCSSP";

    /**
     * What comes back for a key never written is decided by ShareDataUtils. getImageQuality and
     * isCountryStored call isEmpty on the result directly, while getXmppPort and
     * getNumDeliveredShipment also accept null.
     */
    private static String get(Context context, String key) {
        return ShareDataUtils.getSharedStringData(context, PREFS, key);
    }

    private static void set(Context context, String key, String value) {
        ShareDataUtils.setSharedStringData(context, PREFS, key, value);
    }

    /**
     * The default for a key never stored comes from ShareDataUtils, unlike
     * isAutomaticPodQueueProcessingEnabled, which picks its own default of true.
     */
    private static boolean is(Context context, String key) {
        return ShareDataUtils.getSharedBooleanData(context, PREFS, key);
    }

    private static void setIs(Context context, String key, boolean value) {
        ShareDataUtils.setSharedBooleanData(context, PREFS, key, value);
    }

    public static String getCustomEndPoint(Context context) {
        return get(context, "custom_end_point");
    }

    public static void setCustomEndPoint(Context context, String endPoint) {
        set(context, "custom_end_point", endPoint);
    }

    /**
     * Its setter is further down with the sign-in keys. Both use "country", which isCountryStored
     * also tests.
     */
    public static String getCountry(Context context) {
        return get(context, "country");
    }

    public static String getLanguage(Context context) {
        return get(context, "language");
    }

    /**
     * This flag is separate from whether getLanguage holds a value; only setLanguageStored changes
     * it.
     */
    public static boolean isLanguageStored(Context context) {
        return is(context, "language_stored");
    }

    public static void setLanguageStored(Context context, boolean stored) {
        setIs(context, "language_stored", stored);
    }

    public static boolean isLoggingEnabled(Context context) {
        return is(context, "logging_enabled");
    }

    public static String getXLatestDate(Context context) {
        return get(context, "x_latest_date");
    }

    public static String getAutoUploadQueue(Context context) {
        return get(context, "auto_upload_queue");
    }

    /**
     * The three ping settings are kept as strings under "distance", "movingTimeInterval" and
     * "stuckTimeInterval", and this class has no setters for them. Any number conversion is left
     * to the caller.
     */
    public static String getPingDistance(Context context) {
        return get(context, "distance");
    }

    public static String getPingMovingTimeInterval(Context context) {
        return get(context, "movingTimeInterval");
    }

    public static String getPingStuckTimeInterval(Context context) {
        return get(context, "stuckTimeInterval");
    }

    /**
     * Current and previous ping data live under separate keys, and nothing here copies one into
     * the other. A caller that wants the old value kept must call setPreviousPingData itself
     * before overwriting the current one.
     */
    public static String getCurrentPingData(Context context) {
        return get(context, "current_ping_data");
    }

    public static void setCurrentPingData(Context context, String data) {
        set(context, "current_ping_data", data);
    }

    public static void setPreviousPingData(Context context, String data) {
        set(context, "previous_ping_data", data);
    }

    public static String getLastPingTime(Context context) {
        return get(context, "last_ping_time");
    }

    public static void setLastPingTime(Context context, String time) {
        set(context, "last_ping_time", time);
    }

    public static String getLastQueueNotificationTime(Context context) {
        return get(context, "last_queue_notification_time");
    }

    public static void setLastQueueNotificationTime(Context context, String time) {
        set(context, "last_queue_notification_time", time);
    }

    /**
     * Latitude and longitude are separate keys written by separate calls, and nothing here ties
     * them together, so keep them updated as a pair.
     */
    public static String getLatitude(Context context) {
        return get(context, "latitude");
    }

    public static void setLatitude(Context context, String latitude) {
        set(context, "latitude", latitude);
    }

    public static String getLongitude(Context context) {
        return get(context, "longitude");
    }

    public static void setLongitude(Context context, String longitude) {
        set(context, "longitude", longitude);
    }

    public static void setSpeed(Context context, String speed) {
        set(context, "speed", speed);
    }

    public static void setBearing(Context context, String bearing) {
        set(context, "bearing", bearing);
    }

    public static void setConnectedServer(Context context, String server) {
        set(context, "connected_server", server);
    }

    // ---- expenses ----

    /** "true" once the driver has logged out (the logout sequence writes it). */
    public static String getIsLogin(Context context) {
        // The value is a string, not a boolean, so it is compared as "true"/"false" text and the
        // boolean helpers cannot read it.
        return get(context, "isLogin");
    }

    /** JPEG quality of the photos taken (100 keeps them as taken); 0 when never set. */
    public static int getImageQuality(Context context) {
        // setImageQuality stores the number as text; for example, setImageQuality(80) saves "80"
        // and this method returns 80.
        String quality = get(context, "image_quality");
        // An empty value gives 0. Text that is not a whole number makes Integer.parseInt throw
        // NumberFormatException.
        return quality.isEmpty() ? 0 : Integer.parseInt(quality);
    }

    public static void setLastEpodUploaded(Context context, String lastUpdatedTime) {
        set(context, "last_epod_uploaded", lastUpdatedTime);
    }

    /** The last expense types reply of the server, as served ({"expenseTypes":[..]}). */
    public static String getExpenseTypes(Context context) {
        return get(context, "expense_types");
    }

    /**
     * The body is stored as one string; no parsing happens here.
     */
    public static void setExpenseTypes(Context context, String body) {
        set(context, "expense_types", body);
    }

    // ---- profile ----

    public static String getProfilePicturePath(Context context) {
        // Only the file path is stored. The file itself is neither checked nor touched here.
        return get(context, "profile_picture_path");
    }

    public static void setProfilePicturePath(Context context, String filePath) {
        set(context, "profile_picture_path", filePath);
    }

    public static String getProfileBackgroundPath(Context context) {
        return get(context, "profile_background_path");
    }

    public static void setProfileBackgroundPath(Context context, String filePath) {
        set(context, "profile_background_path", filePath);
    }

    // ---- sign-in, registration and country (keys as the setup screens write them) ----

    public static void setCountry(Context context, String country) {
        set(context, "country", country);
    }

    /**
     * isCountryStored does not read this flag; it tests the country string instead.
     */
    public static void setCountryStored(Context context, boolean stored) {
        setIs(context, "country_stored", stored);
    }

    public static void setLanguage(Context context, String language) {
        set(context, "language", language);
    }

    public static void setCurrentLangVersion(Context context, String version) {
        set(context, "current_lang_version", version);
    }

    /** "true" once the driver logged out (or the session ran out); "false" while signed in. */
    public static void setIsLogin(Context context, String isLogin) {
        set(context, "isLogin", isLogin);
    }

    public static void setLoggingEnabled(Context context, boolean enabled) {
        setIs(context, "logging_enabled", enabled);
    }

    public static void setChangePasswordRequired(Context context, boolean required) {
        setIs(context, "change_password_required", required);
    }

    // ---- chat server (XMPP): host, port and XMPP domain ----

    public static String getXmppHost(Context context) {
        // Host, port and domain are separate keys, so a host can be stored while the port still
        // falls back to its default.
        return get(context, "xmpp_host");
    }

    /** 5222, XMPP's client port, unless another is stored. */
    public static int getXmppPort(Context context) {
        String port = get(context, "xmpp_port");
        // null or "" gives 5222, and a stored "5223" gives 5223. Non-numeric text makes parseInt
        // throw NumberFormatException.
        return port == null || port.isEmpty() ? 5222 : Integer.parseInt(port);
    }

    public static String getXmppDomain(Context context) {
        return get(context, "xmpp_domain");
    }

    /** The mobile number of the registration waiting for its activation code. */
    public static String getRegistrationMobileNumber(Context context) {
        return get(context, "registration_mobile_number");
    }

    public static void setRegistrationMobileNumber(Context context, String mobileNumber) {
        set(context, "registration_mobile_number", mobileNumber);
    }

    // ---- shipment list ----

    public static boolean isCountryStored(Context context) {
        // The result comes from "country" being non-empty, not from the "country_stored" flag.
        // isEmpty is called directly on what get returns.
        return !get(context, "country").isEmpty();
    }

    /** "Details" for the detailed rows; anything else is the simple list. */
    public static String getSelectedListView(Context context) {
        return get(context, "selected_list_view");
    }

    /** Rows per page of the shipment list; "" means the default. */
    public static String getListPageSize(Context context) {
        return get(context, "list_page_size");
    }

    /**
     * This is the key that setShipmentGroupedByDate writes.
     */
    public static boolean isGroupedByDate(Context context) {
        return is(context, "shipment_grouped_by_date");
    }

    // ---- proof of delivery: undo, auto refresh, POD queue, counters ----

    public static boolean isVpoGroupingEnabled(Context context) {
        return is(context, "vpo_grouping_enabled");
    }

    public static boolean isShowUndelivered(Context context) {
        return is(context, "show_undelivered");
    }

    public static boolean isLastDeliveredItem(Context context) {
        return is(context, "last_delivered_item");
    }

    /** Whether a load of older deliveries brought none (Load more then only says so). */
    public static void setLastDeliveredItem(Context context, boolean last) {
        setIs(context, "last_delivered_item", last);
    }

    /**
     * The last delivered date and id are written by separate calls, and this class has no getters
     * for them.
     */
    public static void setLastDeliveredDate(Context context, String date) {
        set(context, "last_delivered_date", date);
    }

    public static void setLastDeliveredId(Context context, String id) {
        set(context, "last_delivered_id", id);
    }

    public static void setXLatestDate(Context context, String latestDate) {
        set(context, "x_latest_date", latestDate);
    }

    /** The list's sort key (see OPSortDialogActivity); "" means by status. */
    public static String getSortBy(Context context) {
        return get(context, "sort_by");
    }

    public static void setSortBy(Context context, String sortBy) {
        set(context, "sort_by", sortBy);
    }

    /** Text the shipment list is narrowed to (search); "" shows all. */
    public static String getShipmentFilter(Context context) {
        return get(context, "shipment_filter");
    }

    public static void setShipmentFilter(Context context, String filter) {
        set(context, "shipment_filter", filter);
    }

    /** On unless stored off (nothing in the app stores it), as the event queue's auto upload is. */
    public static boolean isAutomaticPodQueueProcessingEnabled(Context context) {
        // Reads the store directly so a missing key means true. Going through is would use
        // ShareDataUtils' default instead.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("automatic_pod_queue_processing", true);
    }

    // ---- settings screens (SettingActivity, SettingActivityV2, auto-refresh spinner) ----

    public static String getAutoRefresh(Context context) {
        // Auto refresh uses three independent keys: this value, "auto_refresh_on_value" and the
        // "auto_refresh_stored" flag. Writing one never updates the others.
        return get(context, "auto_refresh");
    }

    public static void setAutoRefresh(Context context, String value) {
        set(context, "auto_refresh", value);
    }

    public static String getAutoRefreshOnValue(Context context) {
        return get(context, "auto_refresh_on_value");
    }

    public static void setAutoRefreshOnValue(Context context, String value) {
        set(context, "auto_refresh_on_value", value);
    }

    public static String getDeliveredShipmentAge(Context context) {
        return get(context, "delivered_shipment_age");
    }

    public static void setDeliveredShipmentAge(Context context, String value) {
        set(context, "delivered_shipment_age", value);
    }

    /**
     * Despite the name, this is a string, so is cannot read it. It holds whatever text the setter
     * was given.
     */
    public static String getGpsNotificationEnabled(Context context) {
        return get(context, "gps_notification_enabled");
    }

    public static void setGpsNotificationEnabled(Context context, String value) {
        set(context, "gps_notification_enabled", value);
    }

    public static String getLastLogCatFile(Context context) {
        return get(context, "last_logcat_file");
    }

    public static void setLastLogCatFile(Context context, String value) {
        set(context, "last_logcat_file", value);
    }

    /**
     * Changing the page size does not itself set "list_view_change"; setListViewChange is a
     * separate call.
     */
    public static void setListPageSize(Context context, String value) {
        set(context, "list_page_size", value);
    }

    public static void setSelectedListView(Context context, String value) {
        set(context, "selected_list_view", value);
    }

    public static String getShipmentAge(Context context) {
        return get(context, "shipment_age");
    }

    public static void setShipmentAge(Context context, String value) {
        set(context, "shipment_age", value);
    }

    public static String getUndoDelayInterval(Context context) {
        return get(context, "undo_delay_interval");
    }

    public static void setUndoDelayInterval(Context context, String value) {
        set(context, "undo_delay_interval", value);
    }

    /**
     * This class has only a getter for "refreshSeconds", which is separate from the auto_refresh
     * keys.
     */
    public static String getRefreshSeconds(Context context) {
        return get(context, "refreshSeconds");
    }

    public static void setLanguageName(Context context, String value) {
        set(context, "language_name", value);
    }

    /**
     * This boolean is kept apart from the "auto_refresh" string, so setting one leaves the other
     * as it was.
     */
    public static boolean isAutoRefreshStored(Context context) {
        return is(context, "auto_refresh_stored");
    }

    public static void setAutoRefreshStored(Context context, boolean value) {
        setIs(context, "auto_refresh_stored", value);
    }

    public static boolean isEventQueueOnSlowConnEnabled(Context context) {
        return is(context, "event_queue_on_slow_conn");
    }

    public static void setEventQueueOnSlowConnEnabled(Context context, boolean value) {
        setIs(context, "event_queue_on_slow_conn", value);
    }

    public static boolean isNewProfileSeen(Context context) {
        return is(context, "new_profile_seen");
    }

    public static void setNewProfileSeen(Context context, boolean value) {
        setIs(context, "new_profile_seen", value);
    }

    public static boolean isOffline(Context context) {
        return is(context, "offline");
    }

    public static void setOffline(Context context, boolean value) {
        setIs(context, "offline", value);
    }

    public static boolean isRouteFromCurrentLocationEnabled(Context context) {
        return is(context, "route_from_current_location");
    }

    public static void setRouteFromCurrentLocationEnabled(Context context, boolean value) {
        setIs(context, "route_from_current_location", value);
    }

    public static boolean isShowLocationName(Context context) {
        return is(context, "show_location_name");
    }

    public static void setShowLocationName(Context context, boolean value) {
        setIs(context, "show_location_name", value);
    }

    public static void setShowUndelivered(Context context, boolean value) {
        setIs(context, "show_undelivered", value);
    }

    public static boolean isUndoEnabled(Context context) {
        return is(context, "undo_enabled");
    }

    public static void setUndoEnabled(Context context, boolean value) {
        setIs(context, "undo_enabled", value);
    }

    public static void setVpoGroupingEnabled(Context context, boolean value) {
        setIs(context, "vpo_grouping_enabled", value);
    }

    public static void setShipmentGroupedByDate(Context context, boolean value) {
        setIs(context, "shipment_grouped_by_date", value);
    }

    public static boolean isMilkrunOnRouteVisualEnabled(Context context) {
        return is(context, "milkrun_on_route_visual");
    }

    /**
     * This is the setter for isMilkrunOnRouteVisualEnabled despite the different name; both use
     * "milkrun_on_route_visual".
     */
    public static void setEnableMilkrunOnRouteVisual(Context context, boolean value) {
        setIs(context, "milkrun_on_route_visual", value);
    }

    public static boolean isShowTabIcons(Context context) {
        return is(context, "show_tab_icons");
    }

    public static void setShowTabIcons(Context context, boolean value) {
        setIs(context, "show_tab_icons", value);
    }

    /** The tab text switch stores "ON" or "OFF". */
    public static boolean isShowTabText(Context context) {
        // equals is called on the literal, so a missing (null) value reads as off. Case matters
        // too: "on" also reads as off.
        return "ON".equals(get(context, "show_tab_text"));
    }

    public static void setShowTabText(Context context, String value) {
        set(context, "show_tab_text", value);
    }

    /**
     * Stored as decimal text, for example 100 becomes "100", which getImageQuality parses back.
     */
    public static void setImageQuality(Context context, int quality) {
        set(context, "image_quality", String.valueOf(quality));
    }

    /** Set when the list look or page size changed, so the shipment list rebuilds. */
    public static void setListViewChange(Context context, boolean changed) {
        // Only written here; no getter in this class reads "list_view_change".
        setIs(context, "list_view_change", changed);
    }

    public static int getNumDeliveredShipment(Context context) {
        String num = get(context, "num_delivered_shipment");
        // null or "" gives 0, and "12" gives 12. Any other text makes parseInt throw
        // NumberFormatException.
        return num == null || num.equals("") ? 0 : Integer.parseInt(num);
    }

    /**
     * Counting up means reading with getNumDeliveredShipment, adding, and writing here; nothing in
     * this class makes that sequence atomic.
     */
    public static void setNumDeliveredShipment(Context context, int num) {
        set(context, "num_delivered_shipment", String.valueOf(num));
    }

    public static void setRewardAnimationPlayed(Context context, boolean played) {
        setIs(context, "reward_animation_played", played);
    }
}
