package com.zalritra.delivery;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalritra.tools.OPDatabaseHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The logged HTTP exchanges (kept while debug logging is on), newest first: time, method, address
 * and the reply.
 */
public class LogListActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_log_list);
        List<String> rows = new ArrayList<>();
        for (HashMap<String, String> log : OPDatabaseHandler.getInstance(getApplicationContext()).getLogs()) {
            rows.add(log.get("request_time") + "  " + log.get("request_method") + " " + log.get("request_url")
                    + "\n" + log.get("tag") + " → " + log.get("response"));
        }
        ListView list = findViewById(R.id.log_list_view);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        findViewById(R.id.log_list_backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
