/*
 * Reads three string extras and turns them into a badge, a level line, a points line and a
 * progress bar. Labels come from OPLanguageHandler, falling back to the app's string resources.
 * The progress string is parsed once and used both as the bar's whole-number value and as a
 * two-decimal percentage text.
 */
package com.zalritra.delivery;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalritra.helper.OPTextProgressBar;
import com.zalritra.lang.OPLanguageHandler;

/**
 * The driver's points in detail (the profile's "view details"): level badge, level, points and
 * the progress towards the next level, from the extras currentPoint, currentLevel and
 * currentProgress (strings as the server sent them).
 */
public class RewardDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_detail);
        OPLanguageHandler labels = OPLanguageHandler.getInstance(getApplicationContext());
        // The level picks the badge drawable by name, for example "3" gives "badge_level_3";
        // getIdentifier returns 0 when no drawable has that name.
        String level = getIntent().getStringExtra("currentLevel");
        String progress = getIntent().getStringExtra("currentProgress");
        // A null or empty progress counts as 0; any other text goes to Double.parseDouble, which
        // throws NumberFormatException if it is not a number.
        double percent = progress == null || progress.isEmpty() ? 0 : Double.parseDouble(progress);

        ((ImageView) findViewById(R.id.driver_badge_imageview)).setImageResource(
                getResources().getIdentifier("badge_level_" + level, "drawable", getPackageName()));
        ((TextView) findViewById(R.id.driver_level_label)).setText(
                labels.getStringValue("driver_level_label", getString(R.string.reward_level_label)) + " " + level);
        ((TextView) findViewById(R.id.current_point_label)).setText(
                labels.getStringValue("current_point_label", getString(R.string.reward_points_label)) + " " + getIntent().getStringExtra("currentPoint"));
        OPTextProgressBar progressBar = findViewById(R.id.next_level_progress);
        // The cast drops the fraction, so for "42.5" the bar gets 42 while the text below reads
        // "42.50%"; String.format uses the default locale, so the decimal mark may be a comma.
        progressBar.setProgress((int) percent);
        progressBar.setText(String.format("%.2f", percent) + "%");
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
