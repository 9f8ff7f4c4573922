/*
 * Validates a typed cash-out amount against the summary's limits and sends it, with the summary's
 * currency, through the network handler. cashOut runs on each confirm tap. The confirm button
 * stays disabled while a request is pending and is re-enabled by either failure callback, while a
 * 202 status broadcasts success and closes the screen. The summary parcel must be in the intent,
 * since onCreate reads it before any view is filled.
 */
package com.zalritra.fiat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPRewardSummaryInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.httprequest.OPMainNetworkHandler;
import com.zalritra.lang.OPLanguageHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash-out: sends an amount of the claimable rewards (extra_reward_summary_info) to the account
 * holder named in the summary. The amount starts at the whole claimable amount and must lie
 * between the least cash-out (minWid) and the claimable amount. When the server takes it, the
 * wallet is told through CASH_OUT_SUCCESS_INTENT_FILTER and this screen closes.
 */
public class OPFiatTransferActivity extends AppCompatActivity {

    /**
     * Action string of the success broadcast; a receiver must register for this exact value to
     * hear it.
     */
    public static final String CASH_OUT_SUCCESS_INTENT_FILTER = "com.zalritra.delivery.CASH_OUT_SUCCESS_INTENT_FILTER";

    private OPRewardSummaryInfo rewardSummaryInfo;
    private EditText amountField;
    private Button confirmButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fiat_transfer);
        rewardSummaryInfo = getIntent().getParcelableExtra("extra_reward_summary_info");
        String symbol = Utils.getFiatCurrencySymbol(rewardSummaryInfo.getCurrency());
        ((TextView) findViewById(R.id.claimable_value_label)).setText(symbol + Utils.getFiatRewardValueFormatted(rewardSummaryInfo.getPayappValue()));
        ((TextView) findViewById(R.id.account_name_label)).setText(rewardSummaryInfo.getName());
        amountField = findViewById(R.id.amount_field);
        // Locale.US keeps a dot as the decimal mark, so the prefilled text parses back in cashOut;
        // for example, 12.5 shows as 12.50.
        amountField.setText(String.format(java.util.Locale.US, "%.2f", rewardSummaryInfo.getPayappValue()));
        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cashOut();
            }
        });
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void cashOut() {
        double amount;
        try {
            // Commas are stripped before parsing, so 1,250.00 reads as 1250.0; empty or
            // non-numeric text falls to 0, which the range check below rejects.
            amount = Double.parseDouble(amountField.getText().toString().replace(",", "").trim());
        } catch (NumberFormatException e) {
            amount = 0;
        }
        // A NaN minimum counts as no minimum.
        double least = Double.isNaN(rewardSummaryInfo.getMinWid()) ? 0 : rewardSummaryInfo.getMinWid();
        // With 50 claimable and a minimum of 10, amounts of 5 and 50.01 are refused, while 10 and
        // 50 go through.
        if (amount <= 0 || amount < least || amount > rewardSummaryInfo.getPayappValue()) {
            Toast.makeText(this, getString(R.string.cash_out_amount_toast), Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(amountField);
            return;
        }
        // Disabled so repeat taps cannot send a second cash-out while this one is pending.
        confirmButton.setEnabled(false);
        OPMainNetworkHandler networkHandler = new OPMainNetworkHandler(this);
        networkHandler.setMainNetworkHandlerListener(new OPMainNetworkHandler.OPMainNetworkHandlerListener() {
            @Override
            public void onResponse(String response) {
                String status;
                try {
                    // optString gives an empty string when status is absent, the same result as an
                    // unparsable body.
                    status = new JSONObject(response).optString("status");
                } catch (JSONException e) {
                    status = "";
                }
                if ("202".equals(status)) {
                    sendBroadcast(new Intent(CASH_OUT_SUCCESS_INTENT_FILTER));
                    Toast.makeText(getApplicationContext(), getString(R.string.cash_out_done_toast), Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Any other status goes down the error path, so it re-enables the button and
                    // shows the status as the error code.
                    onResponseWithErrorCode(status);
                }
            }

            @Override
            public void onResponseWithErrorCode(String errorCode) {
                confirmButton.setEnabled(true);
                // Both 401 and 403 are treated as an expired session.
                if ("401".equals(errorCode) || "403".equals(errorCode)) {
                    Utils.showSessionExpiredDialog(OPFiatTransferActivity.this);
                } else {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("sorry_problem_toast") + ": " + errorCode, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(String message) {
                confirmButton.setEnabled(true);
                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                        .getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
            }
        });
        networkHandler.cashOut(amount, rewardSummaryInfo.getCurrency());
    }
}
