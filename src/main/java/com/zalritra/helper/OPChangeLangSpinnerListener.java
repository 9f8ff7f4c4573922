package com.zalritra.helper;

/**
 * Language-change hook of the settings screens: a screen that implements the interface reloads
 * its labels once a new language is stored.
 */
public class OPChangeLangSpinnerListener {

    public interface OPChangeLangSettingInterface {

        /**
         * Called after the new language is stored, not on selection.
         */
        void onChangeLangSettingStored();
    }
}
