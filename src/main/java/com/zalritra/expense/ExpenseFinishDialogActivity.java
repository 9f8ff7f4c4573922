/*
 * Shows a confirmation screen once an expense is finished: an image chosen by language, two
 * localized subtitle lines with the user's name in one of them, and a done button. The
 * expense_finish extra switches the text to a photo-only variant. Done returns RESULT_OK and
 * closes, and the back key is ignored, so done is the way out. On API 21 and above the status bar
 * is tinted with a translucent color.
 */
package com.zalritra.expense;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.lang.OPLanguageHandler;

public class ExpenseFinishDialogActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onCreate sets this when the expense_finish extra is present, whatever its value; it decides
     * which pair of label keys is used.
     */
    private boolean photoOnly = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_expense_finish_dialog);

        Typeface mTypeFace;

        mTypeFace = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        if(getIntent().hasExtra("expense_finish")) {
            photoOnly = true;
        }

        ImageView goodJobImg = (ImageView) findViewById(R.id.good_job_img);

        // getIdentifier returns 0 when no drawable with the looked-up name exists in the package.
        int resource = getGoodJobImageResource();
        goodJobImg.setImageResource(resource);

        TextView finishLabel = (TextView) findViewById(R.id.finish_expense_subtitle1);
        TextView finishLabel2 = (TextView) findViewById(R.id.finish_expense_subtitle2);
        RatingBar rb = (RatingBar) findViewById(R.id.rating_expense);
        Button doneBtn = (Button) findViewById(R.id.done_button);
        doneBtn.setOnClickListener(this);

        doneBtn.setTypeface(mTypeFace);

        if(photoOnly) {
            finishLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("photo_finish_expense_sub_label"));
            // The photo variant puts the user's name in the second line, while the normal variant
            // below puts it in the first. If the fetched text has no placeholder, String.format
            // ignores the name.
            finishLabel2.setText(String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("photo_finish_expense_sub2_label"), OPUserInfo.getUserName(getApplicationContext())));
        } else {
            finishLabel.setText(String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("finish_expense_sub_label"), OPUserInfo.getUserName(getApplicationContext())));
            finishLabel2.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("finish_expense_sub2_label"));
        }

        doneBtn.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("done_button"));

        // setStatusBarColor exists only from API 21, and the window must have this flag for the
        // status bar color to be drawn.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent_80));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Utils.recordScreenViewForFirebaseAnalytics(this, "Expense Log Good Job", getClass().getSimpleName());
    }

    /**
     * A network type of "0" counts as offline; any other value, null included, counts as online.
     */
    private boolean isOnline() {
        String networkType = SystemUtils.getNetworkType(this);
        if("0".equals(networkType)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.done_button:
                Intent result = new Intent();
                // The result intent carries no extras; RESULT_OK alone tells the caller the user
                // confirmed.
                setResult(RESULT_OK, result);
                finish();
                // Set after finish so this closing animation replaces the default one.
                overridePendingTransition(R.anim.normal, R.anim.topin);
                break;
        }
    }

    /**
     * The empty body keeps the back key from closing the screen or returning a result, so the done
     * button is the exit.
     */
    @Override
    public void onBackPressed() {
        //do nothing
    }

    /**
     * Maps the stored language code to a drawable name and looks it up by name at runtime. A null
     * or empty code falls back to en, and any unknown code takes the default branch, so both show
     * the English image; zh and zh-Hant share one image. Example: a stored "ur" resolves
     * good_job_urdu in this package.
     */
    private int getGoodJobImageResource() {
        int icon = 0;

        String language = OPSettingInfo.getLanguage(getApplicationContext());

        if(language == null || language.equals("")) {
            language = "en";
        }

        switch (language) {
            case "id":
                icon = getResources().getIdentifier("good_job_bahasa", "drawable", getPackageName());
                break;
            case "zh":
                icon = getResources().getIdentifier("good_job_chinese", "drawable", getPackageName());
                break;
            case "zh-Hant":
                icon = getResources().getIdentifier("good_job_chinese", "drawable", getPackageName());
                break;
            case "ur":
                icon = getResources().getIdentifier("good_job_urdu", "drawable", getPackageName());
                break;
            case "hi":
                icon = getResources().getIdentifier("good_job_hindi", "drawable", getPackageName());
                break;
            case "en":
                icon = getResources().getIdentifier("good_job_english", "drawable", getPackageName());
                break;
            default:
                icon = getResources().getIdentifier("good_job_english", "drawable", getPackageName());
                break;
        }

        return icon;
    }
}
