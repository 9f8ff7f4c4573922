package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.setup.OPAccountSetupActivity;

/**
 * The launcher: hands the start on to the account setup flow, which opens the setup step that
 * fits the stored state or the main screen; after a logout, to the sign-in screen.
 */
public class OPSplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked first, so the queue reminder wins over the login state.
        if (getIntent().hasExtra("extra_pending_intent_action_queue")) {
            // TimerService's reminder: items wait in the offline queue; show them.
            startActivity(new Intent(this, EventQueueActivity.class));
        } else if ("true".equals(OPSettingInfo.getIsLogin(this))) {
            // Logged out: signing in again (the PIN step) stores "false".
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, OPAccountSetupActivity.class));
        }
        // Finished, so Back from the next screen does not return to this one.
        finish();
    }
}
