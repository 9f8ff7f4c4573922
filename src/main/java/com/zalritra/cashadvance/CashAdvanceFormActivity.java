/*
 * Collects one cash-advance entry (shipment, currency, expense date, amount, released-by name and
 * a drawn signature) and submits it, or shows an already saved entry read-only with its signature
 * image fetched from the server. A single CashAdvanceInfo object is the shared state: onCreate
 * creates or receives it, and the date picker, the currency and shipment pickers (through
 * onActivityResult) and the submit handler each write their part into it. The signature listener
 * keeps isSigned current, and submit refuses to send until it is true. Submit checks the fields in
 * a fixed order, turns the signature pad into Base64 JPEG text, and sends the object through
 * MainTask. The reply is then handled by status code.
 */
package com.zalritra.cashadvance;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zalritra.bean.CashAdvanceInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.epod.ReasonCodeDialogActivity;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.utils.ImageUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for creating or viewing a cash advance; the intent extra "cash_advance_read_only" decides
 * which mode onCreate sets up.
 */
public class CashAdvanceFormActivity extends AppCompatActivity {

    private TextView currencyLabel;
    private EditText shipmentNumLabel;
    private EditText releasedByField;
    private EditText expenseDateField;
    private EditText amountField;
    /**
     * Request payload and read-only source. In edit mode it is filled piece by piece before submit
     * serialises it with toJson.
     */
    private CashAdvanceInfo info;
    private RelativeLayout undoLayout;
    private SignaturePad signaturePad;

    private RelativeLayout signaturePadContainer;
    /**
     * Set and cleared only by the signature pad listener; submit rejects the form while it is
     * false.
     */
    private boolean isSigned = false;
    /**
     * Created in onCreate and reused by onDateClick, so the date picker relies on onCreate having
     * run first.
     */
    private SimpleDateFormat timeFormat;
    private Button submitButton;
    private Button cancelButton;

    private LitteraHud litteraHud;
    private RelativeLayout progressLayout;

    /**
     * True only when the launching intent carries "cash_advance_read_only" set to true; any other
     * case gives the editable form.
     */
    private boolean readOnly = false;
    private ImageView signatureImg;
    private TextView titleTextView;
    private Button backButton;
    private Button rightButton;

    /**
     * Request code for the currency picker. The shipment picker uses the literal 121, and
     * onActivityResult tells the two apart by these values.
     */
    private static final int MY_REQUEST_CODE_EXPENSE_CURRENCY = 6;

    /**
     * Binds the undo button and the signature pad, and keeps the signed flag and the undo button's
     * enabled look in step with the pad.
     */
    private void initializeSignaturePad() {
        this.undoLayout = (RelativeLayout) findViewById(R.id.undo_button_layout);
        // Undo clears the pad rather than removing one stroke.
        this.undoLayout.setOnClickListener(v -> CashAdvanceFormActivity.this.signaturePad.clear());
        this.signaturePadContainer = (RelativeLayout) findViewById(R.id.signature_pad_container);
        this.signaturePad = (SignaturePad) findViewById(R.id.signature_pad);
        this.signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            public void onStartSigning() {
            }

            // Fired after a stroke ends, so even a single dot counts as signed.
            public void onSigned() {
                CashAdvanceFormActivity.this.isSigned = true;
                CashAdvanceFormActivity.this.undoLayout.setEnabled(true);
                CashAdvanceFormActivity.this.undoLayout.setBackgroundResource(R.drawable.undo_signature_bg_enabled);
            }

            // Runs when the pad is cleared, which resets the flag so submit asks for a signature
            // again.
            public void onClear() {
                CashAdvanceFormActivity.this.isSigned = false;
                CashAdvanceFormActivity.this.undoLayout.setEnabled(false);
                CashAdvanceFormActivity.this.undoLayout.setBackgroundResource(R.drawable.undo_signature_bg_disabled);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All views are looked up after this call; a layout without these ids makes the casts and
        // setters below fail.
        setContentView(R.layout.activity_cash_advance_form);

        this.signatureImg = (ImageView) findViewById(R.id.signature_img);
        this.titleTextView = (TextView) findViewById(R.id.title_label);
        this.titleTextView.setText(OPLanguageHandler.getStringValue(R.string.log_cash_advances_label));
        this.backButton = (Button) findViewById(R.id.back_btn);
        this.backButton.setOnClickListener(this::onBackButtonClick);
        this.rightButton = (Button) findViewById(R.id.right_btn);
        this.rightButton.setOnClickListener(this::onRightButtonClick);

        this.submitButton = (Button) findViewById(R.id.submit_button);
        this.submitButton.setOnClickListener(this::onSubmitButtonClick);
        this.submitButton.setText(OPLanguageHandler.getStringValue(R.string.button_submit_label));
        this.cancelButton = (Button) findViewById(R.id.cancel_button);
        this.cancelButton.setOnClickListener(this::onCancelButtonClick);
        this.cancelButton.setText(OPLanguageHandler.getStringValue(R.string.button_cancel_label));

        this.shipmentNumLabel = (EditText) findViewById(R.id.shipment_label);
        this.shipmentNumLabel.setOnClickListener(this::onShipmentNumLabelClick);

        this.expenseDateField = (EditText) findViewById(R.id.expense_date_field);
        this.currencyLabel = (TextView) findViewById(R.id.currency_label);
        this.amountField = (EditText) findViewById(R.id.amount_label);
        this.releasedByField = (EditText) findViewById(R.id.released_by_field);

        TextView dateTextView = (TextView) findViewById(R.id.expense_date_picker);
        dateTextView.setOnClickListener(this::onDateClick);
        this.expenseDateField.setOnClickListener(this::onDateClick);

        // One timestamp supplies both the date text shown and the date-plus-time value stored in
        // edit mode, so the two always agree.
        Date now = new Date();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = dateFormat.format(now);

        this.timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
        String nowTime = this.timeFormat.format(now);

        // The field shows only the readable date; the full timestamp lives in info.
        this.expenseDateField.setText(Utils.getHumanReadableDateFormat(nowDate, getApplicationContext()));


        this.readOnly = (getIntent().hasExtra("cash_advance_read_only") && getIntent().getBooleanExtra("cash_advance_read_only", false));

        this.currencyLabel.setOnClickListener(this::onCurrencyClick);
        this.currencyLabel.setText(Utils.getCurrency(getApplicationContext()));

        // Runs before the read-only branch below, because that branch hides signaturePadContainer,
        // which this method looks up.
        initializeSignaturePad();

        this.progressLayout = ((RelativeLayout) findViewById(R.id.progress_layout));
        this.progressLayout.setVisibility(View.GONE);

        this.litteraHud = (LitteraHud) findViewById(R.id.litterahud);
        // The HUD is configured once here and kept hidden; submit shows it and changes only its
        // status text.
        this.litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        this.litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loading_label"));
        this.litteraHud.setVisibility(View.GONE);

        // Read-only mode fills every field from the passed CashAdvanceInfo, hides all editing
        // controls and removes the click listeners, so no picker can change the shown entry.
        if (this.readOnly) {
            this.info = getIntent().getParcelableExtra("cash_advance");

            this.shipmentNumLabel.setText(this.info.getShipmentNbr());
            this.currencyLabel.setText(this.info.getCurrency());
            this.releasedByField.setText(this.info.getReleasedBy());
            this.expenseDateField.setText(Utils.getHumanReadableDateFormat(this.info.getCashAdvanceDate(), getApplicationContext()));
            // Appending an empty string turns the numeric amount into text for the field.
            this.amountField.setText(this.info.getAmount() + "");

            this.submitButton.setVisibility(View.GONE);
            this.rightButton.setVisibility(View.GONE);
            this.signaturePadContainer.setVisibility(View.GONE);
            this.cancelButton.setVisibility(View.GONE);

            this.expenseDateField.setEnabled(false);
            dateTextView.setEnabled(false);
            this.shipmentNumLabel.setEnabled(false);
            this.releasedByField.setEnabled(false);
            this.amountField.setEnabled(false);
            this.shipmentNumLabel.setOnClickListener(null);
            this.currencyLabel.setOnClickListener(null);
            this.expenseDateField.setOnClickListener(null);

            this.signatureImg.setVisibility(View.VISIBLE);

            // Downloads the stored signature with the user's token and shows it from the local
            // file path returned to the callback.
            ImageUtil.getImageFromURL(
                    Api.getApiUrl(getApplicationContext()) + "/delivery/cash-advance-logs/signature/" + this.info.getCashAdvanceId(),
                    OPUserInfo.getToken(getApplicationContext())).then(o -> signatureImg.setImageURI(Uri.fromFile(new File(o.toString()))));

        } else {
            // Edit mode starts with a fresh object whose date is now, as "yyyy-MM-dd" + "T" +
            // "HH:mm:ss.SSS", and whose currency is the app's default currency.
            this.info = new CashAdvanceInfo();
            this.info.setCashAdvanceDate(nowDate + "T" + nowTime);
            this.info.setCurrency(Utils.getCurrency(getApplicationContext()));
        }
    }


    public void onCurrencyClick(View view) {
        // The currency label stays disabled until the picker returns, with or without a result.
        currencyLabel.setEnabled(false);
        // Reuses the generic reason-code dialog in currency mode; onActivityResult reads the
        // chosen value from the "expenseCurrency" extra.
        Intent intent = new Intent(this, ReasonCodeDialogActivity.class);
        intent.putExtra("reason_code_dialog_type", "reason_code_dialog_type_currency");
        startActivityForResult(intent, MY_REQUEST_CODE_EXPENSE_CURRENCY);
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
    }

    /**
     * Opens a date picker set to today. The chosen date is padded to "yyyy-MM-dd" and stored with
     * the current time of day.
     */
    public void onDateClick(View view) {
        final Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        new DatePickerDialog(this, (view1, year1, monthOfYear, dayOfMonth) -> {

            String dayText = String.valueOf(dayOfMonth);
            if (dayText.length() == 1)
                dayText = "0" + dayText;

            // DatePickerDialog months start at zero, so monthOfYear 0 becomes "1" and then "01"; a
            // dayOfMonth of 5 likewise becomes "05".
            String monthText = String.valueOf((monthOfYear + 1));

            if (monthText.length() == 1)
                monthText = "0" + monthText;

            String expenseDate = String.valueOf(year1) + "-" + monthText + "-" + dayText;

            Date now = new Date();
            String nowTime = CashAdvanceFormActivity.this.timeFormat.format(now);

            // The stored value carries the current time; the field shows only the date
            CashAdvanceFormActivity.this.info.setCashAdvanceDate(expenseDate + "T" + nowTime);
            CashAdvanceFormActivity.this.expenseDateField.setText(Utils.getHumanReadableDateFormat(expenseDate, getApplicationContext()));
        }, year, month, day).show();
    }


    /**
     * Opens the same dialog in shipment mode for a single shipment and passes the current info
     * object with it; the result comes back under request code 121.
     */
    public void onShipmentNumLabelClick(View view) {
        Intent intent = new Intent(this, ReasonCodeDialogActivity.class);
        intent.putExtra("callerActivity", getClass().getSimpleName());
        intent.putExtra("reason_code_dialog_type", "reason_code_dialog_type_expense_shipment_num");
        intent.putExtra("expense_info", this.info);
        intent.putExtra("singleShipmentSelect", true);
        startActivityForResult(intent, 121);
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
    }


    public void onCancelButtonClick(View v) {
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }




    /**
     * Checks the input in order (amount length, positive amount, signature, shipment, released-by)
     * and stops at the first failure. Each failure shows a toast and re-enables submit, which is
     * disabled on entry so a second tap cannot send twice. If all pass, it fills info, shows
     * progress and sends it.
     */
    public void onSubmitButtonClick(View v) {
        submitButton.setEnabled(false);

        // Length limit on the cleaned text: "12345.67" (8 characters) passes, "123456789" (9) is
        // rejected before any parsing.
        if (Utils.reformatFieldValue(this.amountField).length() > 8) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_valid_amount_toast"), Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(this.amountField);
            this.submitButton.setEnabled(true);
            return;
        }

        // An empty or non-numeric field counts as zero, so it takes the amount check below.
        String amountText = Utils.reformatFieldValue(this.amountField);
        double amount;
        try {
            amount = amountText.isEmpty() ? 0 : Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            amount = 0;
        }


        // Zero and negative amounts are rejected, and so are empty or unparsable text, since both
        // become 0 above.
        if (amount <= 0) {
            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("amount_must_be_toast"), Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(this.amountField);
            this.submitButton.setEnabled(true);
            return;
        }

        if (!this.isSigned) {
            Toast.makeText(this, OPLanguageHandler.getStringValue(R.string.signature_required_label), Toast.LENGTH_SHORT).show();
            this.submitButton.setEnabled(true);
            return;
        }

        // The shipment is read from the field text, while the shipment number and id in info come
        // only from the picker result.
        String shipment = Utils.reformatFieldValue(this.shipmentNumLabel);
        if (shipment == null || shipment.trim().length() == 0) {
            Toast.makeText(this, OPLanguageHandler.getStringValue(R.string.shipment_required_label), Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(this.shipmentNumLabel);
            this.submitButton.setEnabled(true);
            return;
        }

        String releasedBy = Utils.reformatFieldValue(this.releasedByField);
        if (releasedBy == null || releasedBy.trim().length() == 0) {
            Toast.makeText(this, OPLanguageHandler.getStringValue(R.string.released_by_required_label), Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(this.releasedByField);
            this.submitButton.setEnabled(true);
            return;
        }

        this.litteraHud.setVisibility(View.VISIBLE);
        this.litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submitting_expense_label"));
        this.progressLayout.setVisibility(View.VISIBLE);

        // The container's drawing cache is captured rather than the pad alone, so whatever the
        // container draws around the pad is part of the image.
        this.signaturePadContainer.setDrawingCacheEnabled(true);
        Bitmap bitmap = this.signaturePadContainer.getDrawingCache();
        String signatureBase64 = encodeToBase64(bitmap);

        this.info.setAmount(amount);
        this.info.setReleasedBy(releasedBy);
        this.info.setSignatureBase64(signatureBase64);
        this.info.setDriver(OPUserInfo.getUserName(getApplicationContext()));

        // Called before the user id is read; its return value is not used.
        OPUserInfo.getUserLoginInfo(getApplicationContext());
        this.info.setDriverId(Long.valueOf(OPUserInfo.getUserId(getApplicationContext())));

        MainTask mainTask = new MainTask(getApplicationContext());

        // Callback for the request. It always hides the HUD and progress layer first and then
        // handles the outcome: a null result or the text "timeout" counts as a connection problem,
        // and anything else is parsed as JSON keyed on "status".
        mainTask.setMainTaskListener(result -> {
            System.out.println("IKT-submit-result: " + result);

            CashAdvanceFormActivity.this.litteraHud.hide();
            CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

            if (result != null) {
                if (result.equals("timeout")) {
                    // The duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_connection_problem_message"), 0).show();
                    CashAdvanceFormActivity.this.setInterfaceEnable(true);
                } else {
                    try {
                        JSONObject resultObj = new JSONObject(result);
                        String status = resultObj.optString("status");

                        // Success: the new id is read from the nested "cashAdvanceLog" object
                        // (optLong yields 0 if the key is absent), the entry is stored locally, a
                        // CASH_ADVANCE_CREATED broadcast tells listeners, and the screen closes.
                        if ("202".equals(status)) {

                            long id = resultObj.getJSONObject("cashAdvanceLog").optLong("cashAdvanceLog");
                            CashAdvanceFormActivity.this.info.setCashAdvanceId(id);

                            CashAdvanceFormActivity.this.info.store(getApplicationContext());

                            CashAdvanceFormActivity.this.sendBroadcast(new Intent("com.zalritra.delivery.CASH_ADVANCE_CREATED"));

                            CashAdvanceFormActivity.this.finish();
                            CashAdvanceFormActivity.this.overridePendingTransition(R.anim.normal, R.anim.topin);
                        } else if ("409".equals(status)) {
                            Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), 0).show();
                            finish();
                            overridePendingTransition(R.anim.normal, R.anim.topin);
                        } else if (!"403".equals(status) && !"401".equals(status)) {
                            if ("404".equals(status)) {
                                CashAdvanceFormActivity.this.litteraHud.setVisibility(View.GONE);
                                CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

                                Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), 0).show();
                                finish();
                                overridePendingTransition(R.anim.normal, R.anim.topin);
                            } else if ("405".equals(status)) {
                                CashAdvanceFormActivity.this.setInterfaceEnable(true);

                                CashAdvanceFormActivity.this.litteraHud.setVisibility(View.GONE);
                                CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

                                Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("invalid_operation_toast"), 0).show();
                            } else {
                                CashAdvanceFormActivity.this.setInterfaceEnable(true);

                                CashAdvanceFormActivity.this.litteraHud.setVisibility(View.GONE);
                                CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

                                Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), 0).show();
                            }
                        } else {
                            CashAdvanceFormActivity.this.setInterfaceEnable(true);

                            CashAdvanceFormActivity.this.litteraHud.setVisibility(View.GONE);
                            CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

                            Utils.showSessionExpiredDialog(this);
                        }
                    } catch (JSONException ex) {
                        CashAdvanceFormActivity.this.setInterfaceEnable(true);

                        Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("cannot_parse_data_toast"), 0).show();

                        CashAdvanceFormActivity.this.litteraHud.setVisibility(View.GONE);
                        CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

                        ex.printStackTrace();
                    }
                }
            } else {
                CashAdvanceFormActivity.this.setInterfaceEnable(true);

                CashAdvanceFormActivity.this.litteraHud.setVisibility(View.GONE);
                CashAdvanceFormActivity.this.progressLayout.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_connection_problem_message"), 0).show();
            }
        });

        // The request is started only after the listener is set, so the reply always finds a
        // handler; "cash_advance" names the request kind for MainTask.
        mainTask.execute("cash_advance", this.info.toJson());
    }

    /**
     * Compresses the bitmap to JPEG at the highest quality (100) and Base64-encodes the bytes.
     * With Base64.DEFAULT the text holds line breaks, so the receiver must accept wrapped Base64.
     */
    public static String encodeToBase64(Bitmap image) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String imageEncoded = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return imageEncoded;
    }


    /**
     * Toggles the submit, cancel, amount, back and right controls together after a failed request;
     * the signature pad container is set disabled whatever value is passed.
     */
    private void setInterfaceEnable(boolean enable) {
        this.submitButton.setEnabled(enable);
        this.cancelButton.setEnabled(enable);
        this.amountField.setEnabled(enable);
        findViewById(R.id.signature_pad_container).setEnabled(false);

        this.backButton.setEnabled(enable);
        this.rightButton.setEnabled(enable);
    }

    public void onBackButtonClick(View view) {
        finish();
        overridePendingTransition(com.adiacipta.paptoslic.R.anim.push_right_in, com.adiacipta.paptoslic.R.anim.push_right_out);
    }

    /**
     * Opens the cash-advance feed on top of this form without finishing it, marking the launch
     * with "fromForm".
     */
    public void onRightButtonClick(View view) {
        Intent intent = new Intent(this, CashAdvanceFeedActivity.class);
        intent.putExtra("fromForm", true);

        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-enables the currency label before the result check, so a cancelled picker does not
        // leave it disabled.
        if (requestCode == MY_REQUEST_CODE_EXPENSE_CURRENCY) {
            this.currencyLabel.setEnabled(true);
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == MY_REQUEST_CODE_EXPENSE_CURRENCY) {
            this.currencyLabel.setText(data.getStringExtra("expenseCurrency"));
            this.info.setCurrency(data.getStringExtra("expenseCurrency"));
        }

        // The shipment result updates the number and id in info and the visible label together, so
        // submit sends what the user sees.
        if (requestCode == 121) {
            String shipmentNum = data.getStringExtra("shipmentNum");
            String shipmentId = data.getStringExtra("shipmentId");
            this.info.setShipmentNbr(shipmentNum);
            this.info.setShipmentId(Long.valueOf(shipmentId));

            this.shipmentNumLabel.setText(shipmentNum);
        }
    }

}
