package com.zalritra.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * The driver's help document, opened in the device's viewer.
 */
public class HelpDocUtil {

    /** Where the help document is published. */
    static final String HELP_DOC_URL = "https://help.zalritra.example/driver-app-guide.pdf";

    /**
     * Starting this needs an app that handles ACTION_VIEW for the link; without one, startActivity
     * throws ActivityNotFoundException.
     */
    public static Intent createDocIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(HELP_DOC_URL));
    }
}
