/*
 * Provides one process-wide map of translated strings looked up by key. The first getInstance call
 * decides where the map comes from. The Context form loads the pack for the language stored in
 * settings through the database handler. The code form picks a built-in pack from OPLanguagePack.
 * Later calls return that same instance whatever they pass, until resetHandler clears it and the
 * next getInstance builds a new one.
 */
package com.zalritra.lang;

import android.annotation.SuppressLint;
import android.content.Context;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.delivery.MainApplication;
import com.zalritra.tools.OPDatabaseHandler;

import java.util.HashMap;

public class OPLanguageHandler {

    /**
     * Holds key-to-text pairs; an unknown language code leaves this map empty, so every lookup
     * returns an empty string.
     */
    private HashMap<String, String> language = new HashMap<String, String>();
    private static OPLanguageHandler instance = null;
    public static final String INIT_INSTALLED_LANG_VERSION = "129";

    @SuppressLint("CommitPrefEdits")
    private OPLanguageHandler(Context context) {
        language = OPDatabaseHandler.getInstance(context).getLangPack(OPSettingInfo.getLanguage(context));
    }

    private OPLanguageHandler(String lang_code) {
        switch (lang_code) {
            case "id":
                language = OPLanguagePack.getInstance().getLangID();
                break;
            case "ur":
                language = OPLanguagePack.getInstance().getLangUR();
                break;
            case "zh":
                language = OPLanguagePack.getInstance().getLangZH();
                break;
            case "en":
                language = OPLanguagePack.getInstance().getLangEN();
                break;
            default:
                break;
        }
    }

    public synchronized static OPLanguageHandler getInstance(Context context) {
        if (instance == null) {
            instance = new OPLanguageHandler(context);
        }

        return instance;
    }

    public synchronized static OPLanguageHandler getInstance(String lang_code) {
        if (instance == null) {
            instance = new OPLanguageHandler(lang_code);
        }

        return instance;
    }

    /**
     * Clears the shared map before dropping the reference, so any caller still holding the old
     * instance also sees no strings.
     */
    public void resetHandler() {
        language.clear();
        instance = null;
    }

    public void setLanguageStored(Context context) {
        OPSettingInfo.setLanguageStored(context, true);
    }

    public boolean isLanguageStored(Context context) {
        return OPSettingInfo.isLanguageStored(context);
    }

    public String getStringValue(String key) {
        String value = language.get(key);
        if (value != null)
            return value;

        return "";
    }

    /**
     * A blank or whitespace-only translation also falls back; a stored value of "  " returns
     * default_value.
     */
    public String getStringValue(String key, String default_value) {
        String value = getStringValue(key);

        if (value == null || value.trim().length() == 0) {
            return default_value;
        }

        return value;
    }

    /**
     * Uses the resource entry name as the lookup key and the bundled string resource as the
     * fallback, so a key with no translation shows the bundled text.
     */
    public static String getStringValue(int res_key) {
        Context context = MainApplication.getContext();
        String key = context.getResources().getResourceEntryName(res_key);
        String default_value = context.getResources().getString(res_key);
        return getInstance(context).getStringValue(key, default_value);
    }
}
