package com.zalritra.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears the settings screens' AUTO_REFRESH_STORED broadcast and tells the screen that registered
 * with init, so it reads the new refresh period.
 */
public class OPAutoRefreshSettingReceiver extends BroadcastReceiver {

    public interface OPAutoRefreshSettingInterface {
        void autoRefreshSettingDidStored();
    }

    /**
     * Static, so one callback serves the whole process and the last init wins. It keeps a
     * reference to the screen until replaced.
     */
    private static OPAutoRefreshSettingInterface settingCallBack = null;

    /** Replaces the callback shared by all instances. */
    public static void init(Context context, OPAutoRefreshSettingInterface callBack) {
        settingCallBack = callBack;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast that arrives before init is dropped.
        if (settingCallBack != null) {
            settingCallBack.autoRefreshSettingDidStored();
        }
    }
}
