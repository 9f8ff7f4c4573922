/*
 * Hosts the queued-events screen: it sets the layout and a localized title, and adds the queue
 * fragment to its container.
 */
package com.zalritra.queue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zalritra.delivery.R;
import com.zalritra.lang.OPLanguageHandler;

/**
 * The queue entry of Settings: shows what still waits in the offline queue (OPEventQueueFragment).
 */
public class OPQueueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_op_queue);
        setTitle(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queued_event_title",
                getString(R.string.queue_title)));
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, so adding it again would show two.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.queue_fragment_container, new OPEventQueueFragment())
                    .commit();
        }
    }
}
