/*
 * Parses the "driverStringData" extra as JSON and fills rank, name, level and score labels from
 * its keys, looking up the badge drawable from the level. The close button finishes the activity
 * with its own transition animation.
 */
package com.zalritra.delivery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One leaderboard entry in a box over the profile: rank, name, level badge and score, from the
 * extra driverStringData (the entry's JSON: rnk, name, lvl, score).
 */
public class RewardDialogActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_dialog);
        OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        JSONObject entry;
        // A missing extra or text that is not valid JSON falls back to an empty object, so every
        // optString below returns an empty string and the rank shows just "#".
        try {
            entry = new JSONObject(getIntent().getStringExtra("driverStringData"));
        } catch (JSONException | NullPointerException e) {
            entry = new JSONObject();
        }
        ((TextView) findViewById(R.id.rank_label)).setText("#" + entry.optString("rnk"));
        ((TextView) findViewById(R.id.name_label)).setText(entry.optString("name"));
        ((TextView) findViewById(R.id.level_label)).setText(
                labels.getStringValue("driver_level_label", getString(R.string.reward_level_label)) + " " + entry.optString("lvl"));
        ((TextView) findViewById(R.id.score_label)).setText(
                labels.getStringValue("current_point_label", getString(R.string.reward_points_label)) + " " + entry.optString("score"));
        ((ImageView) findViewById(R.id.badge_icon)).setImageResource(
                getResources().getIdentifier("badge_level_" + entry.optString("lvl"), "drawable", getPackageName()));
        // A level such as "2" selects the drawable "badge_level_2" for the badge above.
        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // Called right after finish so that this animation pair is used for the closing
                // transition.
                overridePendingTransition(R.anim.normal, R.anim.topin);
            }
        });
    }
}
