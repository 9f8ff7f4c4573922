/*
 * Supplies fixed fallback label maps for English, Indonesian, Urdu and Chinese, and each map holds
 * the same three keys: the continue button, the done button and the connection-problem dialog
 * message. getInstance creates one shared instance lazily. Every getLang call builds a new map
 * through pack, so a caller may change its map without affecting later calls.
 */
package com.zalritra.lang;

import java.util.HashMap;

/**
 * Labels built into the app, per language, for use before any pack has been downloaded.
 */
public class OPLanguagePack {

    private static OPLanguagePack instance;

    public static synchronized OPLanguagePack getInstance() {
        if (instance == null) {
            instance = new OPLanguagePack();
        }
        return instance;
    }

    private static HashMap<String, String> pack(String continueButton, String doneButton, String tryAgain) {
        HashMap<String, String> labels = new HashMap<>();
        labels.put("continue_button", continueButton);
        labels.put("done_button", doneButton);
        labels.put("dialog_connection_problem_message", tryAgain);
        return labels;
    }

    public HashMap<String, String> getLangEN() {
        return pack("CONTINUE", "DONE", "Connection problem, try again.");
    }

    public HashMap<String, String> getLangID() {
        return pack("LANJUTKAN", "SELESAI", "Masalah koneksi, coba lagi.");
    }

    public HashMap<String, String> getLangUR() {
        return pack("جاری رکھیں", "مکمل", "کنکشن کا مسئلہ، دوبارہ کوشش کریں۔");
    }

    public HashMap<String, String> getLangZH() {
        return pack("继续", "完成", "连接有问题，请重试。");
    }
}
