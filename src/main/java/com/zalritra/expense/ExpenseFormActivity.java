/*
 * Runs one expense entry screen in two modes, chosen by the "expense_form_read_only" extra: an
 * editable form, or a read-only detail view. In form mode the user picks shipments, expense type
 * and currency through ReasonCodeDialogActivity results and takes one photo with the camera, which
 * ImageCompressionAsyncTask shrinks and attaches to opExpenseInfo. On submit, createExpense posts
 * the expense, uploadImage then sends the photo with the server-issued id and expenseLogId, and a
 * finish dialog closes the screen. When the post gets no answer, keepPending stores the expense
 * locally with an hourly reminder alarm. opExpenseInfo is the shared state that these steps read
 * and change, and in the read-only path its shipment numbers are filled from the local database
 * or, failing that, from the server.
 */
package com.zalritra.expense;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adiacipta.litterahud.LitteraHud;
import com.zalritra.bean.OPExpenseInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.PickupPicInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.delivery.DisplayImageActivity;
import com.zalritra.delivery.LoginActivity;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.epod.ReasonCodeDialogActivity;
import com.zalritra.helper.OPImageUploadingUtils;
import com.zalritra.helper.OPRoundedTransformation;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.HttpServices;
import com.zalritra.httprequest.ImageLoaderAsync;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseFormActivity extends AppCompatActivity implements View.OnClickListener, MainTask.OPImageUploadListener, View.OnFocusChangeListener {
/**
 * Request codes for requestPermissions and startActivityForResult. onRequestPermissionsResult and
 * onActivityResult branch on them, together with the literal codes 118 (expense type) and 121
 * (shipment selection) used in onClick.
 */
private static final int MY_PERMISSIONS_REQUEST_STORAGE = 3;
private static final int MY_PERMISSIONS_REQUEST_CAMERA = 4;
private static final int MY_REQUEST_CODE_EXPENSE_FINISH = 5;
private static final int MY_REQUEST_CODE_EXPENSE_CURRENCY = 6;
private static final int TAKE_PHOTO = 22;

private Button backButton;
private Button submitButton;
private Button cancelButton;
private Button feedButton;

private TextView addPhotoLabel;
private TextView expenseView;
private TextView categoryLabel;
private EditText amountField;
private EditText expenseDateField;
private EditText descriptionField;

// Currency
private TextView currencyLabel;
private ImageView expenseImageView;
private RelativeLayout expensePhotoLayout;
/**
 * Directory for camera captures and compressed photos. A saved expense's photo name is resolved
 * against it, while an expense with id -1 keeps a full path in its photo entry instead.
 */
private String picDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";

/**
 * File the camera app is told to write into. openUpCamera sets it, and it is read back when
 * TAKE_PHOTO returns or when instance state is saved while the camera is open.
 */
private File picture = null;
/**
 * Last path segment of the photo being uploaded. The upload callback computes it and, on success,
 * writes it back into the photo entry so the stored record keeps only the name.
 */
private String filename;
/**
 * Photo entry waiting to be appended by setupAndAnimateExpensePhoto. The compression task's
 * onPostExecute sets it, and so does addPictureToQueue.
 */
private PickupPicInfo pictureInfo;

private RelativeLayout progressLayout;
private LitteraHud litteraHud;

private ImageView shipmentArrowIcon;

private ProgressBar imageUploadProgressBar;

/**
 * Expense being shown or built. An id of -1 changes how labels are filled and how its photo path
 * is read, and createExpense replaces that id with the server's id after a successful post.
 */
private OPExpenseInfo opExpenseInfo;
/**
 * Time-of-day format, created only in form mode. The date picker callback reuses it to rebuild the
 * timestamp after a new day is chosen.
 */
private SimpleDateFormat ft;
/**
 * FORM ACTIVITY MODE
 ***/
private boolean isReadOnly = false;
/**
 * Shipment numbers are shown here as one comma-separated string. Tapping it opens the shipment
 * chooser instead of allowing direct typing.
 */
private EditText shipmentNumLabel;
/**
 * Kept so that onBackPressed and onDestroy can cancel the read-only shipment lookup if it is still
 * running.
 */
private GetShipmentNumberAsync getShipmentNumberAsync;
/**
 * True only between launching the camera and receiving its result, so the capture path is saved
 * only while the camera activity may have pushed this one into the background.
 */
private boolean isCameraOpen = false;

/**
 * Builds the screen from the intent. It takes the passed expense or a blank one and reads the
 * mode, then wires the views and fills them from the expense. After localising the texts and
 * checking storage permission, it splits into the read-only display (disabled fields, background
 * shipment lookup) or the editable form (today's date and the default currency).
 */
@Override
protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  requestWindowFeature(Window.FEATURE_NO_TITLE);
  setContentView(R.layout.activity_expense_form);

  MainApplication.getInstance().addActivity(this);
  Typeface tf = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

  // A parcelled expense comes from the feed or a reminder; without the extra a blank expense is
  // used, so the code below can read it directly.
  if (getIntent().hasExtra("expense_info")) {
    opExpenseInfo = getIntent().getParcelableExtra("expense_info");
  } else {
    opExpenseInfo = new OPExpenseInfo();
  }

  isReadOnly = getIntent().getBooleanExtra("expense_form_read_only", false);
  System.out.println("IKT-OPExpenseInfo: " + opExpenseInfo.toString());
  // When the screen is opened from the pending-expense reminder and the stored login flag reads
  // "true", a non-cancelable dialog leading to the login screen is shown. The rest of onCreate
  // still runs behind it.
  if (getIntent().hasExtra("pending_intent_pending_expense")) {
    if (OPSettingInfo.getIsLogin(getApplicationContext()).equals("true")) {
      onLoginExpired();
    }
  }

  expensePhotoLayout = (RelativeLayout) this.findViewById(R.id.expense_photo_layout);
  expensePhotoLayout.setOnClickListener(this);

  expenseImageView = (ImageView) this.findViewById(R.id.expense_image_view);
  addPhotoLabel = (TextView) this.findViewById(R.id.add_photo_label);

  progressLayout = (RelativeLayout) this.findViewById(R.id.progress_layout);
  progressLayout.setVisibility(View.GONE);

  // Littera HUD
  litteraHud = (LitteraHud) this.findViewById(R.id.litterahud);
  litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
  litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loading_label"));
  litteraHud.setVisibility(View.GONE);

  feedButton = (Button) findViewById(R.id.right_btn);
  feedButton.setOnClickListener(this);

  // When this screen was opened from the feed, the button that opens the feed is hidden so the
  // user cannot stack a second feed on top.
  if (getIntent().hasExtra("fromFeed")) {
    feedButton.setVisibility(View.GONE);
  }

  imageUploadProgressBar = (ProgressBar) this.findViewById(R.id.image_upload_progressbar);
  imageUploadProgressBar.setVisibility(View.INVISIBLE);
  TextView titleLabel = (TextView) this.findViewById(R.id.title_label);
  titleLabel.setTypeface(tf);
  submitButton = (Button) this.findViewById(R.id.submit_button);
  submitButton.setOnClickListener(this);

  cancelButton = (Button) findViewById(R.id.cancel_button);
  cancelButton.setOnClickListener(this);
  backButton = (Button) findViewById(R.id.back_btn);
  backButton.setOnClickListener(this);

  TextView expenseDatePicker = (TextView) findViewById(R.id.expense_date_picker);
  expenseDatePicker.setOnClickListener(this);

  // This submit button uses custom font
  submitButton.setTypeface(tf);
  cancelButton.setTypeface(tf);

  TextView expenseTitleLabel = (TextView) this.findViewById(R.id.expense_title_label);
  TextView expenseSubtitleLabel = (TextView) this.findViewById(R.id.expense_subtitle_label);
  categoryLabel = (EditText) this.findViewById(R.id.category_label);
  categoryLabel.setOnClickListener(this);
  amountField = (EditText) this.findViewById(R.id.amount_label);
  expenseDateField = (EditText) this.findViewById(R.id.expense_date_field);
  expenseDateField.setOnClickListener(this);
  descriptionField = (EditText) this.findViewById(R.id.description_field);
  amountField.setOnFocusChangeListener(this);

  // Currency
  currencyLabel = (TextView) this.findViewById(R.id.currency_label);

  // Expense eye
  expenseView = (TextView) this.findViewById(R.id.expense_eye);
  shipmentNumLabel = (EditText) this.findViewById(R.id.shipment_label);
  shipmentNumLabel.setOnClickListener(this);
  shipmentArrowIcon = (ImageView) this.findViewById(R.id.shipment_arrow_icon);

  // Hide expense eye when there is no photo or view mode is enabled
  if (opExpenseInfo.getPhotos() != null && opExpenseInfo.getPhotos().size() == 0) {
    expenseView.setVisibility(View.GONE);
  } else {
    expenseView.setBackgroundResource(R.drawable.expense_eye);
    if (isReadOnly) {
      expenseView.setVisibility(View.GONE);
    } else {
      expenseView.setVisibility(View.VISIBLE);
    }
  }
  expenseView.setOnClickListener(this);

  // Type and shipment numbers are shown only for an expense with a real id. For id -1 the fields
  // are cleared even when the object carries values, and a type spelled "null" is treated as no
  // type at all.
  if (opExpenseInfo != null) {
    if (opExpenseInfo.getType() != null && !opExpenseInfo.getType().equals("") && !opExpenseInfo.getType().equalsIgnoreCase("null")) {
      if (opExpenseInfo.getId() != -1) {
        categoryLabel.setText(opExpenseInfo.getType());
      } else {
        categoryLabel.setText("");
      }
    }

    // The numbers are joined with ", ", with no separator after the last one. For example, a list
    // of A, B and C reads "A, B, C".
    if (opExpenseInfo.getShipmentNumList() != null && opExpenseInfo.getShipmentNumList().size() > 0) {
      String shipmentNumStr = "";
      for (int i = 0; i < opExpenseInfo.getShipmentNumList().size(); i++) {
        shipmentNumStr += opExpenseInfo.getShipmentNumList().get(i);
        if (i != opExpenseInfo.getShipmentNumList().size() - 1) {
          shipmentNumStr += ", ";
        }
      }

      if (opExpenseInfo.getId() != -1) {
        shipmentNumLabel.setText(shipmentNumStr);
      } else {
        shipmentNumLabel.setText("");
      }
    }

    // A zero amount leaves the field empty, so the hint shows instead of "0".
    if (opExpenseInfo.getAmount() != 0) {
      amountField.setText(String.valueOf(opExpenseInfo.getAmount()));
    }

    // An expense with id -1 keeps a full local path for its photo, so the photo is loaded here.
    // Read-only mode loads it further down for any id.
    if (opExpenseInfo.getId() == -1) {
      loadPhoto();
    }
  }

  if (isReadOnly) {
    expenseTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("your_expense_details_label"));
    titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_detail_label"));
  } else {
    expenseTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_log_subtitle_1"));
    titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_log_title"));
  }
  submitButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submit_button"));
  cancelButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel"));
  amountField.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_enter_amount_hint"));
  expenseDateField.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_enter_date_hint"));
  descriptionField.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_description_hint"));
  addPhotoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_photo_hint"));
  expenseSubtitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_log_subtitle_2"));

  categoryLabel.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_select_expense_type"));
  shipmentNumLabel.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_select_shipment"));

  // Subtitle always hidden
  expenseSubtitleLabel.setVisibility(View.GONE);

  // Check for Storage permission
  int storagePermission = ContextCompat.checkSelfPermission(getApplicationContext(),
      Manifest.permission.WRITE_EXTERNAL_STORAGE);
  // If Android says a rationale should be shown, only a toast appears and no request is made.
  // Otherwise the system dialog is raised, and its answer arrives in onRequestPermissionsResult
  // under MY_PERMISSIONS_REQUEST_STORAGE.
  if (storagePermission == PackageManager.PERMISSION_GRANTED) {
    System.out.println("IKT-storage permission granted");
  } else {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("storage_access_needed_toast"), Toast.LENGTH_SHORT).show();
    } else {
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          MY_PERMISSIONS_REQUEST_STORAGE);
    }
  }

  // One animation instance is started on both buttons so they slide up together.
  Animation slideUpAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
  submitButton.startAnimation(slideUpAnim);
  cancelButton.startAnimation(slideUpAnim);

  ImageView categoryArrowIcon = (ImageView) findViewById(R.id.category_arrow_icon);
  LinearLayout btnLayout = (LinearLayout) findViewById(R.id.btn_layout);
  View separator = findViewById(R.id.button_separator);
  RelativeLayout shipmentNumLayout = (RelativeLayout) findViewById(R.id.shipment_num_layout);

  // With shipment ids present, their numbers are looked up in the background and the label stays
  // enabled. Tapping it then opens the chooser with the "readOnly" extra. Without ids the whole
  // shipment row is hidden.
  if (isReadOnly) {
    if (opExpenseInfo.getShipmentIdList().size() > 0) {
      getShipmentNumberAsync = new GetShipmentNumberAsync();
      getShipmentNumberAsync.execute();
      shipmentNumLabel.setEnabled(true);
    } else {
      shipmentNumLayout.setVisibility(View.GONE);
      shipmentNumLabel.setEnabled(false);
    }
    shipmentArrowIcon.setVisibility(View.GONE);

    categoryArrowIcon.setVisibility(View.GONE);
    expenseDatePicker.setVisibility(View.GONE);
    btnLayout.setVisibility(View.GONE);
    separator.setVisibility(View.GONE);
    feedButton.setVisibility(View.INVISIBLE);

    // No amount formatting on focus change in read-only mode
    amountField.setOnFocusChangeListener(null);
    categoryLabel.setText(opExpenseInfo.getType());
    // In read-only mode the amount is shown through Utils.formatFieldValue, and the focus listener
    // that would reformat it was removed just above.
    amountField.setText(Utils.formatFieldValue(opExpenseInfo.getAmount()));
    // Currency
    currencyLabel.setText(opExpenseInfo.getExpenseCurrency());
    // Only the part before the first space is made readable, so a stored value with a time part
    // shows just its day. A value with no space is used whole.
    String[] dateTime = opExpenseInfo.getDate().split(" ");
    expenseDateField.setText(Utils.getHumanReadableDateFormat(dateTime[0], getApplicationContext()));
    expenseDateField.setGravity(Gravity.END);
    descriptionField.setText((opExpenseInfo.getDescription() != null) ? opExpenseInfo.getDescription() : "");

    // Disable all the fields
    expenseDateField.setEnabled(false);
    currencyLabel.setEnabled(false);
    categoryLabel.setEnabled(false);
    amountField.setEnabled(false);
    expensePhotoLayout.setEnabled(false);
    descriptionField.setEnabled(false);

    loadPhoto();
  } else {
    // Form mode starts on today. opExpenseInfo gets the day as yyyy-MM-dd and a timestamp of day +
    // "T" + time; for example, day D at 14:05:09.123 gives D + "T14:05:09.123". The currency
    // defaults to the app setting from Utils.getCurrency.
    Date date = new Date();
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    String currentDate = df.format(date);
    ft = new SimpleDateFormat("HH:mm:ss.SSS");
    String currentTime = ft.format(date);
    expenseDateField.setText(Utils.getHumanReadableDateFormat(currentDate, getApplicationContext()));
    opExpenseInfo.setDate(currentDate);
    opExpenseInfo.setTimestamp(currentDate + "T" + currentTime);

    // Currency
    currencyLabel.setOnClickListener(this);
    currencyLabel.setText(Utils.getCurrency(getApplicationContext()));
    opExpenseInfo.setExpenseCurrency(Utils.getCurrency(getApplicationContext()));
  }
}

/**
 * If the system destroys this activity while the camera is open, the capture path is saved so that
 * the recreated screen can still compress and attach the photo.
 */
@Override
protected void onSaveInstanceState(Bundle outState) {
  if (picture != null && isCameraOpen) {
    outState.putString("expense_photo_path", picture.getAbsolutePath());
  }
  super.onSaveInstanceState(outState);
}

/**
 * The picture field itself is not restored. This branch is how a photo taken before recreation
 * gets compressed and attached, and it starts as soon as state is restored.
 */
@Override
protected void onRestoreInstanceState(Bundle savedInstanceState) {
  if (savedInstanceState != null && savedInstanceState.containsKey("expense_photo_path")) {
    new ImageCompressionAsyncTask(getApplicationContext()).execute(savedInstanceState.getString("expense_photo_path"));
  }
  super.onRestoreInstanceState(savedInstanceState);
}

/**
 * Shows a non-cancelable dialog whose only button opens LoginActivity with the
 * "pending_intent_new_expense" marker extra and then finishes this screen.
 */
private void onLoginExpired() {
  AlertDialog.Builder builder = new AlertDialog.Builder(this);
  builder.setMessage(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("dialog_expiry_message"));
  builder.setCancelable(false);

  builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
      Intent loginIntent = new Intent(ExpenseFormActivity.this, LoginActivity.class);
      loginIntent.putExtra("pending_intent_new_expense", "pending_intent_new_expense");
      startActivity(loginIntent);
      finish();
    }
  });
  builder.create().show();

}

/**
 * Toggles the controls that could start a second action while a request, compression or launched
 * screen is active. The date, description, currency, shipment and eye views are not touched here;
 * their own click and result paths handle them.
 */
private void setInterfaceEnable(boolean isEnabled) {
  submitButton.setEnabled(isEnabled);
  cancelButton.setEnabled(isEnabled);
  categoryLabel.setEnabled(isEnabled);
  amountField.setEnabled(isEnabled);
  expensePhotoLayout.setEnabled(isEnabled);
  backButton.setEnabled(isEnabled);

  feedButton.setEnabled(isEnabled);
}

/**
 * Runs on the GetShipmentNumberAsync worker thread. Each id is quoted by sqlEscapeString, so id 42
 * becomes "AND id = '42'". A local hit appends its number at once, while a miss starts a remote
 * lookup that appends later, so the list order can differ from the id order.
 */
private void getShipmentNumberLocal() {
  for (String shipmentId : opExpenseInfo.getShipmentIdList()) {
    String whereClause = "AND id = " + DatabaseUtils.sqlEscapeString(shipmentId);
    List<ShipmentInfo> shipmentInfos = OPDatabaseHandler.getInstance(getApplicationContext()).getShipment(whereClause);
    if (shipmentInfos.size() > 0) {
      opExpenseInfo.getShipmentNumList().add(shipmentInfos.get(0).getShipmentNumber());
    } else {
      // Shipment cannot be found in local database? try to retrieve it from remote server
      new GetShipmentNumberRemoteAsync().execute(shipmentId);
    }
  }
}

/**
 * Fetches one shipment through MainTask, caches it in the local database and appends its number to
 * the list. Unlike GetShipmentNumberRemoteAsync, it does not refresh the label.
 */
private void getShipmentNumberRemote(String shipmentId) {
  MainTask mainTask = new MainTask(this);
  mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
    @Override public void result(String jSonResult) {
      if (ExpenseFormActivity.this.isFinishing()) {
        // Activity already finished, nothing to update
      } else {
        // A null result or the literal "timeout" means no data, and nothing is stored or appended.
        // The "to" and "from" names are copied into customerId and senderId before the shipment is
        // stored.
        if (jSonResult != null && !jSonResult.equalsIgnoreCase("timeout")) {
          try {
            JSONObject jsonShipmentData = new JSONObject(jSonResult);
            JSONObject jsonTo = jsonShipmentData.optJSONObject("to");
            JSONObject jsonFrom = jsonShipmentData.optJSONObject("from");
            jsonShipmentData.put("updateDt", "1982-11-15T19:30:30");
            jsonShipmentData.put("customerId", jsonTo.optString("name"));
            jsonShipmentData.put("senderId", jsonFrom.optString("name"));
            OPDatabaseHandler opDatabaseHandler = OPDatabaseHandler.getInstance(ExpenseFormActivity.this.getApplicationContext());
            opDatabaseHandler.storeShipmentDataLocally(jsonShipmentData);
            opExpenseInfo.getShipmentNumList().add(jsonShipmentData.optString("shipmentNumber"));
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    }
  });
  mainTask.execute("expense_shipment_details", shipmentId);
}

/**
 * Coming back from a launched screen re-enables the controls that the launch disabled. In
 * read-only mode only the eye icon needs this, because the other fields stay disabled.
 */
@Override protected void onResume() {
  super.onResume();

  if (!isReadOnly) {
    setInterfaceEnable(true);
  } else {
    expenseView.setEnabled(true);
  }

  Utils.recordScreenViewForFirebaseAnalytics(ExpenseFormActivity.this, "Expense Log Submission", this.getClass().getSimpleName());
}

/**
 * Cancels the read-only shipment lookup before finishing, then plays the same exit animation as
 * the back and cancel buttons.
 */
@Override
public void onBackPressed() {
  if (getShipmentNumberAsync != null) {
    getShipmentNumberAsync.cancel(true);
  }
  finish();
  overridePendingTransition(R.anim.normal, R.anim.topin);
}

@Override
protected void onDestroy() {
  if (getShipmentNumberAsync != null) {
    getShipmentNumberAsync.cancel(true);
  }
  super.onDestroy();
}

/**
 * A network type of "0" from SystemUtils counts as offline; any other value counts as online.
 */
private boolean isOnline() {
  return !("0".equals(SystemUtils.getNetworkType(this)));
}

/**
 * Dispatches taps by view id. Views that launch another screen disable themselves first, so a
 * double tap cannot open two copies; onActivityResult or onResume enables them again.
 */
@Override
public void onClick(View view) {
  switch (view.getId()) {
    case R.id.back_btn:
    case R.id.cancel_button:
      finish();
      overridePendingTransition(R.anim.normal, R.anim.topin);
      break;
    // The chosen expense type comes back in onActivityResult under request code 118 as the
    // "expenseType" extra.
    case R.id.category_label:
      categoryLabel.setEnabled(false);
      Intent intentReason = new Intent(ExpenseFormActivity.this, ReasonCodeDialogActivity.class);
      intentReason.putExtra("reason_code_dialog_type", "reason_code_dialog_type_expense");
      startActivityForResult(intentReason, 118);
      overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
      break;
    // Currency
    case R.id.currency_label:
      // The chosen currency comes back under MY_REQUEST_CODE_EXPENSE_CURRENCY as the
      // "expenseCurrency" extra and is stored in both the label and opExpenseInfo.
      currencyLabel.setEnabled(false);
      Intent intentCurrency = new Intent(ExpenseFormActivity.this, ReasonCodeDialogActivity.class);
      intentCurrency.putExtra("reason_code_dialog_type", "reason_code_dialog_type_currency");
      startActivityForResult(intentCurrency, MY_REQUEST_CODE_EXPENSE_CURRENCY);
      overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
      break;
    case R.id.expense_date_field:
    case R.id.expense_date_picker:
      // Get Current Date
      final Calendar c = Calendar.getInstance();
      // The picker opens on today's date, not on the date already chosen.
      int mYear = c.get(Calendar.YEAR);
      int mMonth = c.get(Calendar.MONTH);
      int mDay = c.get(Calendar.DAY_OF_MONTH);

      // Launch Date Picker Dialog
      DatePickerDialog dpd =
          new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            // Builds yyyy-MM-dd with zero padding. DatePicker months start at 0, so monthOfYear 2
            // and dayOfMonth 5 become "03" and "05". The timestamp's time part is the moment the
            // date is picked.
            @Override public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              // Display Selected date in textbox
              String stringDay = String.valueOf(dayOfMonth);
              if (stringDay.length() == 1) {
                stringDay = "0" + stringDay;
              }
              String stringMonth = String.valueOf(monthOfYear + 1);
              if (stringMonth.length() == 1) {
                stringMonth = "0" + stringMonth;
              }
              String stringYear = String.valueOf(year);
              String assignedDate = stringYear + "-" + stringMonth + "-" + stringDay;
              Date date = new Date();
              String currentTime = ft.format(date);
              opExpenseInfo.setDate(assignedDate);
              opExpenseInfo.setTimestamp(assignedDate + "T" + currentTime);
              expenseDateField.setText(Utils.getHumanReadableDateFormat(assignedDate, getApplicationContext()));
            }
          }, mYear, mMonth, mDay);
      dpd.show();
      break;
    // The eye is disabled until a result or onResume enables it again. In read-only mode the photo
    // name is resolved under picDir; in form mode it is taken as a full path. If the file is
    // missing, nothing opens.
    case R.id.expense_eye:
      expenseView.setEnabled(false);
      if (opExpenseInfo.getPhotos() == null || opExpenseInfo.getPhotos().size() <= 0) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_photo_to_be_displayed_toast"),
            Toast.LENGTH_SHORT).show();
      } else {
        File picFile;
        if (isReadOnly) {
          picFile = new File(picDir, opExpenseInfo.getPhotos().get(0).getFileName());
        } else {
          picFile = new File(opExpenseInfo.getPhotos().get(0).getFileName());
        }

        if (picFile.exists()) {
          Intent displayPicAct = new Intent(ExpenseFormActivity.this, DisplayImageActivity.class);
          displayPicAct.putExtra("filePath", picFile.getAbsolutePath());
          startActivity(displayPicAct);
          overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
        }
      }
      break;
    case R.id.expense_photo_layout:
      expensePhotoLayout.setEnabled(false);
      // With 100 MB or less free, a storage alert is shown, the photo area is enabled again and no
      // camera opens.
      long memory = SystemUtils.getAvailableSpaceInMB();
      if (memory <= 100) {
        Utils.createStorageAlert(ExpenseFormActivity.this);
        expensePhotoLayout.setEnabled(true);
        return;
      }
      // Only one photo is allowed. When one is already attached, the user is asked whether to
      // replace it instead of the camera opening straight away.
      if (opExpenseInfo.getPhotos().size() >= 1) {
        expensePhotoLayout.setEnabled(true);
        showChangeExpensePhotoDialog();
      } else {
        checkAndOpenCamera();
      }
      break;
    case R.id.right_btn:
      // The controls stay disabled while the feed is on top, and onResume enables them again on
      // return.
      setInterfaceEnable(false);
      Intent intent = new Intent(ExpenseFormActivity.this, ExpenseFeedActivity.class);
      intent.putExtra("fromForm", "1");
      startActivity(intent);
      overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
      break;
    case R.id.shipment_label:
      // The current expense is passed so the chooser can show its selection. The result comes back
      // under code 121 as comma-separated numbers and ids.
      shipmentNumLabel.setEnabled(false);

      Intent intentShipment = new Intent(ExpenseFormActivity.this, ReasonCodeDialogActivity.class);
      intentShipment.putExtra("callerActivity", getClass().getSimpleName());
      intentShipment.putExtra("reason_code_dialog_type",
          "reason_code_dialog_type_expense_shipment_num");
      intentShipment.putExtra("expense_info", opExpenseInfo);
      if (isReadOnly) {
        intentShipment.putExtra("readOnly", "readOnly");
      }

      startActivityForResult(intentShipment, 121);

      overridePendingTransition(com.adiacipta.paptoslic.R.anim.bottomin, R.anim.normal);
      break;
    // Checks run in a fixed order and stop at the first failure: shipment, type, amount present,
    // date, photo, reformatted amount longer than 8 characters, then description validity or
    // length over 255. Each failure shows a toast, passes the field to Utils.goyangTextField and
    // re-enables the button.
    case R.id.submit_button:
      submitButton.setEnabled(false);
      if (opExpenseInfo.getShipmentIdList() == null || opExpenseInfo.getShipmentIdList().size() == 0) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("expense_select_shipment_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(shipmentNumLabel);

        submitButton.setEnabled(true);
      } else if (opExpenseInfo.getType() == null || opExpenseInfo.getType().equals("")) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_expense_type_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(categoryLabel);

        submitButton.setEnabled(true);
      } else if (TextUtils.isEmpty(amountField.getText())) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_amount_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(amountField);

        submitButton.setEnabled(true);
      } else if (TextUtils.isEmpty(expenseDateField.getText())) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_date_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(expenseDateField);

        submitButton.setEnabled(true);
      } else if (opExpenseInfo.getPhotos() == null || opExpenseInfo.getPhotos().size() == 0) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("take_photo_of_expense_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(addPhotoLabel);

        submitButton.setEnabled(true);
      } else if (Utils.reformatFieldValue(amountField).length() > 8) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_valid_amount_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(amountField);

        submitButton.setEnabled(true);
      } else if (!Utils.isValidFieldValue(descriptionField.getText().toString()) || descriptionField.getText().toString().length() > 255) {
        Toast.makeText(this,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_valid_desc_toast"),
            Toast.LENGTH_SHORT).show();
        Utils.goyangTextField(descriptionField);

        submitButton.setEnabled(true);
      } else {
        // Text that still has non-digit characters fails in parseInt and lands in the
        // NumberFormatException branch. Zero or a negative value such as "-1234567" parses but
        // gets its own message.
        try {
          int amount;
          amount = Integer.parseInt(Utils.reformatFieldValue(amountField));
          if (amount <= 0) {
            Toast.makeText(this,
                OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("amount_must_be_toast"),
                Toast.LENGTH_SHORT).show();
            Utils.goyangTextField(amountField);

            submitButton.setEnabled(true);
          } else {
            // Amount, description and driver name are written into opExpenseInfo only here, so a
            // failed check leaves the object unchanged apart from type, date, currency, shipments
            // and photo set earlier.
            opExpenseInfo.setAmount(amount);
            if (descriptionField != null) {
              opExpenseInfo.setDescription(descriptionField.getText().toString());
            }
            opExpenseInfo.setDriverName(OPUserInfo.getUserName(getApplicationContext()));

            createExpense();
          }
        } catch (NumberFormatException ex) {
          Toast.makeText(this,
              OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_valid_amount_toast"),
              Toast.LENGTH_SHORT).show();

          submitButton.setEnabled(true);
          ex.printStackTrace();
        }
      }

      break;
    default:
      break;
  }
}

/**
 * Opens the camera when permission is held. Otherwise it either only shows a toast, when Android
 * wants a rationale, or requests the permission, and a grant then opens the camera from
 * onRequestPermissionsResult. In both cases the photo area is enabled again, since no camera
 * result will come back to do it.
 */
private void checkAndOpenCamera() {
  int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);
  System.out.println("IKT-cameraPermission: " + cameraPermission);
  if (cameraPermission == PackageManager.PERMISSION_GRANTED) {
    System.out.println("IKT-camera permission granted");
    openUpCamera();
  } else {
    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
      System.out.println("IKT-camera permission NOT granted");
      System.out.println("IKT-camera: " + OPLanguageHandler.getInstance(this).getStringValue("camera_access_needed_toast"));
      Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("camera_access_needed_toast"), Toast.LENGTH_SHORT).show();
      expensePhotoLayout.setEnabled(true);
    } else {
      System.out.println("IKT-camera permission NOT granted - request permission");
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, MY_PERMISSIONS_REQUEST_CAMERA);
      expensePhotoLayout.setEnabled(true);
    }
  }
}

/**
 * The message formats the allowed count 1 into the localised template. Change drops the current
 * photo from the list locally, with no server call, and reopens the camera; cancel re-enables the
 * controls.
 */
private void showChangeExpensePhotoDialog() {
  String title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_expense_photo_title");
  String message =
      String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("max_expense_photo_allowed"), 1)
          + ". " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_expense_photo_description");
  android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
  builder.setTitle(title);
  builder.setMessage(message);
  builder.setPositiveButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("change_button"),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          if (opExpenseInfo.getPhotos().size() > 0) {
            opExpenseInfo.getPhotos().remove(0);
          }

          checkAndOpenCamera();
        }
      });
  builder.setNegativeButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel"), new DialogInterface.OnClickListener() {
    @Override
    public void onClick(DialogInterface dialog, int which) {

      setInterfaceEnable(true);
    }
  });
  builder.show();
}

/**
 * Load photo from folder, if it exists. If not, download it from server
 */
private void loadPhoto() {
  // For id -1 the photo entry holds a full path; otherwise it holds a name under picDir. A file
  // already on disk is shown at once. A missing one is fetched by ImageLoaderAsync with the
  // expense id, under a spinning bar that setupExpensePhoto hides when its animation ends.
  if (opExpenseInfo.getPhotos() == null || opExpenseInfo.getPhotos().size() <= 0) {
    addPhotoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_photo_available_label"));
    addPhotoLabel.setVisibility(View.VISIBLE);
  } else if (opExpenseInfo.getPhotos().get(0).getFileName() == null || opExpenseInfo.getPhotos().get(0).getFileName().equals("")) {
    addPhotoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_photo_available_label"));
    addPhotoLabel.setVisibility(View.VISIBLE);
  } else {
    File picFile;
    if (opExpenseInfo.getId() == -1) {
      picFile = new File(opExpenseInfo.getPhotos().get(0).getFileName());
    } else {
      picFile = new File(picDir, opExpenseInfo.getPhotos().get(0).getFileName());
    }
    if (picFile.exists()) {
      // Setup expense photo
      System.out.println("IKT-file foto ada...");
      addPhotoLabel.setVisibility(View.GONE);
      setupExpensePhoto(picFile);
    } else {
      System.out.println("IKT-file foto TIDAK ada...");
      addPhotoLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loading_photo_label"));
      // Download picture from server
      imageUploadProgressBar.setVisibility(View.VISIBLE);
      imageUploadProgressBar.setIndeterminate(true);
      ImageLoaderAsync imgLoader =
          new ImageLoaderAsync(ExpenseFormActivity.this.getApplicationContext(), opExpenseInfo.getPhotos().get(0).getFileName(),
              "" + opExpenseInfo.getId());
      imgLoader.setListener(new ImageLoaderAsync.ImageLoaderAsynListener() {
        @Override
        public void onImageLoaded(File fileResult) {
          addPhotoLabel.setVisibility(View.GONE);
          setupExpensePhoto(fileResult);
        }
      });
      imgLoader.execute();
    }
  }
}

/**
 * Asks the server to delete the expense photo. Only status "202" hides the HUD, drops the first
 * photo and reopens the camera. Statuses "409" and "403" are only logged, and a null result does
 * nothing.
 */
private void deleteImage() {
  litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("deleting_photo_label"));
  litteraHud.setVisibility(View.VISIBLE);
  progressLayout.setVisibility(View.VISIBLE);

  MainTask mainTask = new MainTask(ExpenseFormActivity.this);
  mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
    @Override
    public void result(String jSonResult) {
      System.out.println("IKT-delete picture result: " + jSonResult);
      if (jSonResult != null) {
        try {
          JSONObject saveResult = new JSONObject(jSonResult);
          String result = saveResult.optString("status");
          if ("202".equals(result)) {
            litteraHud.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            if (opExpenseInfo.getPhotos().size() > 0) {
              opExpenseInfo.getPhotos().remove(0);
            }

            // Open up camera again, after photo deleted
            checkAndOpenCamera();

            System.out.println("IKT-delete picture success: 202");
          } else if ("409".equals(result)) {
            System.out.println("IKT-delete picture failed: 409");
          } else if ("403".equals(result)) {
            System.out.println("IKT-delete picture failed: 403");
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  });
  mainTask.execute("expense_delete_photo", opExpenseInfo.getId());
}

/**
 * Views disabled by launchers are enabled again before the result is examined, so a cancelled
 * screen also restores them. Only RESULT_OK results change data.
 */
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
  if (!isReadOnly) {
    categoryLabel.setEnabled(true);
    expensePhotoLayout.setEnabled(true);
    // Currency
    currencyLabel.setEnabled(true);
  }

  shipmentNumLabel.setEnabled(true);
  expenseView.setEnabled(true);

  super.onActivityResult(requestCode, resultCode, data);
  // isCameraOpen is cleared for any camera result, including a cancelled capture, so a later state
  // save no longer stores the capture path.
  if (requestCode == TAKE_PHOTO) {
    isCameraOpen = false;
  }
  if (resultCode == RESULT_OK) {
    if (requestCode == 118) {
      String category = data.getStringExtra("expenseType");
      categoryLabel.setText(category);
      opExpenseInfo.setType(category);
    } else if (requestCode == 121) {
      String newShipmentNumList = data.getStringExtra("shipmentNum"); // Shipment Numbers, separated by comma
      String newShipmentIdList = data.getStringExtra("shipmentId"); // Shipment Ids, separated by comma

      // Both extras are comma-separated lists and replace the existing lists, so the lists and the
      // label show the same selection.
      String[] shipmentNums = newShipmentNumList.split(",");
      String[] shipmentIds = newShipmentIdList.split(",");
      opExpenseInfo.getShipmentNumList().clear();
      opExpenseInfo.getShipmentIdList().clear();

      for (String shipmentNum : shipmentNums) {
        opExpenseInfo.getShipmentNumList().add(shipmentNum);
      }

      for (String shipmentId : shipmentIds) {
        opExpenseInfo.getShipmentIdList().add(shipmentId);
      }

      // For example, "S1,S2" fills the lists with S1 and S2 and sets the label to "S1, S2".
      shipmentNumLabel.setText(newShipmentNumList.replace(",", ", "));
    } else if (requestCode == MY_REQUEST_CODE_EXPENSE_FINISH) {
      sendBroadcast(new Intent("com.zalritra.delivery.EXPENSE_CREATED"));
      finish();
      overridePendingTransition(R.anim.normal, R.anim.topin);
      // Currency
    } else if (requestCode == MY_REQUEST_CODE_EXPENSE_CURRENCY) {
      String currency = data.getStringExtra("expenseCurrency");
      currencyLabel.setText(currency);
      opExpenseInfo.setExpenseCurrency(currency);
      // Camera Request Code
    } else if (requestCode == TAKE_PHOTO) {
      try {
        System.out.println("IKT-pic-absolute-path: " + picture.getAbsolutePath());

        // Compressing image background process
        new ImageCompressionAsyncTask(getApplicationContext()).execute(picture.getAbsolutePath());

        isCameraOpen = false;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}

/**
 * An empty grant array means the request was interrupted and is handled like a denial. A camera
 * grant opens the camera directly; a storage answer only logs or shows a toast.
 */
@Override
public void onRequestPermissionsResult(int requestCode, @NonNull String permissionsList[], @NonNull int[] grantResults) {
  switch (requestCode) {
    case MY_PERMISSIONS_REQUEST_STORAGE: {
      //If request canceled, results array is empty
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        System.out.println("IKT-access storage: granted by user");
      } else {
        System.out.println("IKT-access storage: not granted by user");
        Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("storage_access_not_granted_toast"),
            Toast.LENGTH_LONG).show();
      }
      break;
    }
    case MY_PERMISSIONS_REQUEST_CAMERA: {
      // If request canceled, Result array is empty.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        System.out.println("IKT-access camera: granted by user");
        openUpCamera();
      } else {
        System.out.println("IKT-access camera: not granted by user");
        Toast.makeText(this, OPLanguageHandler.getInstance(this).getStringValue("camera_access_not_granted_toast"),
            Toast.LENGTH_LONG).show();
      }
      break;
    }
    default: {
      super.onRequestPermissionsResult(requestCode, permissionsList, grantResults);
    }
  }
}

/**
 * Names the capture after the current time in whole seconds plus ".jpg" and creates the photo
 * directory if needed. The camera app writes to that file through the URI passed as EXTRA_OUTPUT.
 */
private void openUpCamera() {
  Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
  Long tsLong = System.currentTimeMillis() / 1000;
  String timeStamp = tsLong.toString();
  File file = new File(picDir);
  if (!file.exists()) {
    file.mkdirs();
  }
  String imgname = timeStamp + ".jpg";
  picture = new File(file, imgname);

  Uri fileUri;
  // Newer Android versions need a content URI from the FileProvider
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
    fileUri = Uri.fromFile(picture);
  } else {
    // The authority string must match a FileProvider declared by the app; otherwise getUriForFile
    // throws instead of returning a URI.
    fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.zalritra.delivery.provider", picture);
  }
  intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
  startActivityForResult(intentCamera, TAKE_PHOTO);
  // This is set after launching the camera so onSaveInstanceState knows to persist the capture
  // path. It is cleared once TAKE_PHOTO returns.
  isCameraOpen = true;
}

/**
 * Second step of submission, run once createExpense has the server id. It uploads the first photo
 * with the expense id and expenseLogId and reports progress through the listener methods below. On
 * "202", the record with its photo reduced to a file name is stored locally and the finish dialog
 * opens.
 */
private void uploadImage(String expenseLogId) {
  litteraHud.setVisibility(View.VISIBLE);
  progressLayout.setVisibility(View.VISIBLE);

  setInterfaceEnable(false);

  MainTask mainTask = new MainTask(this);
  mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
    @Override
    public void result(String jSonResult) {
      System.out.println("IKT-result-upload-file: " + jSonResult);

      // Keeps the last path segment; for example, "a/b/c.jpg" gives "c.jpg". Pattern.quote makes
      // "/" match literally in the regex split.
      String[] fileNameSplit = opExpenseInfo.getPhotos().get(0).getFileName().split(Pattern.quote("/"));
      if (fileNameSplit.length > 0) {
        filename = fileNameSplit[fileNameSplit.length - 1];
      }
      System.out.println("IKT-filename: " + filename);

      if (jSonResult != null) {
        // On timeout the expense already exists on the server under its new id; only the photo is
        // put back in the list and the HUD is hidden, leaving the user on the form.
        if (jSonResult.equals("timeout")) {
          PickupPicInfo picInfo = new PickupPicInfo();
          picInfo.setFileName(opExpenseInfo.getPhotos().get(0).getFileName());
          // addPictureToQueue appends it again, so the entry it stands for is dropped first
          opExpenseInfo.getPhotos().remove(0);
          addPictureToQueue(picInfo);
          litteraHud.setVisibility(View.GONE);
          progressLayout.setVisibility(View.GONE);
        } else {
          try {
            JSONObject saveResult = new JSONObject(jSonResult);
            String result = saveResult.optString("status");
            if (("202").equals(result)) {
              setInterfaceEnable(true);
              SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              Date date = new Date();
              String pictureTime = dateFormat.format(date);
              // The upload time is recorded as "yyyy-MM-dd HH:mm:ss" before the expense is stored
              // and the finish dialog is opened.
              OPSettingInfo.setLastEpodUploaded(getApplicationContext(), pictureTime);
              opExpenseInfo.getPhotos().get(0).setFileName(filename);
              OPDatabaseHandler.getInstance(getApplicationContext()).storeExpense(opExpenseInfo);
              Intent anotherExpenseDialog = new Intent(ExpenseFormActivity.this, ExpenseFinishDialogActivity.class);
              startActivityForResult(anotherExpenseDialog, MY_REQUEST_CODE_EXPENSE_FINISH);
              overridePendingTransition(R.anim.down_from_top_expense, R.anim.normal);
            } else if (("403").equals(result)) {
              // Statuses "403" and "401" both show the session-expired dialog and leave the HUD
              // and controls as they are.
              Utils.showSessionExpiredDialog(ExpenseFormActivity.this);
            } else if (("401").equals(result)) {
              Utils.showSessionExpiredDialog(ExpenseFormActivity.this);
            } else {
              Toast.makeText(ExpenseFormActivity.this,
                  OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_fail"), Toast.LENGTH_SHORT)
                  .show();
              setInterfaceEnable(true);
              litteraHud.setVisibility(View.GONE);
              progressLayout.setVisibility(View.GONE);
            }
          } catch (JSONException e) {
            Toast.makeText(ExpenseFormActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_fail"),
                Toast.LENGTH_SHORT).show();
            setInterfaceEnable(true);
            litteraHud.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            e.printStackTrace();
          }
        }
      } else {
        Context context = getApplicationContext();
        Toast.makeText(context,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_connection_problem_message"),
            Toast.LENGTH_SHORT).show();

        // activate widget button
        setInterfaceEnable(true);
        litteraHud.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
      }
    }
  });
  // Progress callbacks go to this activity's imageUploadStarted, imageUploadIsProgressing and
  // imageUploadFinished.
  mainTask.setImageUploadListener(this);
  mainTask.execute("expense_photo_upload", opExpenseInfo.getId(), opExpenseInfo.getPhotos().get(0).getFileName(),
      "ExpensePhoto", expenseLogId);
}

/**
 * First step of submission. On "202", removeSelf runs while the object still holds its old id, the
 * server id is set, and uploadImage follows. A null result or "timeout" goes to keepPending. "409"
 * and "404" close the form, "401" and "403" show the session dialog, and "405" or other statuses
 * re-enable the form with a toast.
 */
private void createExpense() {
  litteraHud.setVisibility(View.VISIBLE);
  litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submitting_expense_label"));
  progressLayout.setVisibility(View.VISIBLE);

  setInterfaceEnable(false);

  MainTask mainTask = new MainTask(ExpenseFormActivity.this);
  mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
    @Override
    public void result(String jSonResult) {
      System.out.println("IKT-submit-result: " + jSonResult);
      // The HUD and overlay are hidden as soon as any answer arrives, so the later branches only
      // have to decide what else to show.
      litteraHud.hide();
      progressLayout.setVisibility(View.GONE);
      if (jSonResult != null) {
        // A timeout is handled like a failed connection: the form stays usable and the expense is
        // kept locally as pending.
        if (jSonResult.equals("timeout")) {
          Toast.makeText(getApplicationContext(),
              OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_connection_problem_message"),
              Toast.LENGTH_SHORT).show();
          setInterfaceEnable(true);
          keepPending();
        } else {
            try {
              JSONObject saveResult = new JSONObject(jSonResult);
              String status = saveResult.optString("status");
              if (("202").equals(status)) {
                // getJSONObject throws when "expenseInfo" is missing, which is handled by the
                // parse-error branch below.
                JSONObject expenseInfoObj = saveResult.getJSONObject("expenseInfo");

                // optInt gives 0 when the id is missing, and that 0 becomes the expense id used by
                // uploadImage.
                int id = expenseInfoObj.optInt("id");
                opExpenseInfo.removeSelf(getApplicationContext());
                opExpenseInfo.setId(id);

                String expenseLogId = expenseInfoObj.optString("expenseLogId");

                uploadImage(expenseLogId);
              } else if (("409").equals(status)) {
                Toast.makeText(ExpenseFormActivity.this,
                    OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT)
                    .show();
                finish();
                overridePendingTransition(R.anim.normal, R.anim.topin);
              } else if (("403").equals(status) || ("401").equals(status)) {
                setInterfaceEnable(true);
                litteraHud.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                Utils.showSessionExpiredDialog(ExpenseFormActivity.this);
              } else if (("404").equals(status)) {
                litteraHud.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ExpenseFormActivity.this,
                    OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT)
                    .show();
                finish();
                overridePendingTransition(R.anim.normal, R.anim.topin);
              } else if (("405").equals(status)) {
                setInterfaceEnable(true);
                litteraHud.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ExpenseFormActivity.this,
                    OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("invalid_operation_toast"), Toast.LENGTH_SHORT)
                    .show();
              } else {
                setInterfaceEnable(true);
                litteraHud.setVisibility(View.GONE);
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(ExpenseFormActivity.this,
                    OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT)
                    .show();
              }
            } catch (JSONException e) {
              setInterfaceEnable(true);
              Toast.makeText(ExpenseFormActivity.this,
                  OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("cannot_parse_data_toast"),
                  Toast.LENGTH_SHORT).show();
              litteraHud.setVisibility(View.GONE);
              progressLayout.setVisibility(View.GONE);
              e.printStackTrace();
            }
        }
      } else {
        setInterfaceEnable(true);
        litteraHud.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        Context context = getApplicationContext();
        Toast.makeText(context,
            OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_connection_problem_message"),
            Toast.LENGTH_SHORT).show();
        keepPending();
      }
    }
  });
  // toJSON is called now, so the payload holds the values set by the submit checks just before.
  mainTask.execute("expense_create_new", opExpenseInfo.toJSON());
}

/**
 * The expense did not reach the server: it is kept as pending (id -1), an open feed lists it, and
 * the hourly reminder alarm (OPExpensePendingReceiver) is set.
 */
private void keepPending() {
  OPDatabaseHandler.getInstance(getApplicationContext()).storeExpense(opExpenseInfo);
  sendBroadcast(new Intent("com.zalritra.delivery.EXPENSE_CREATED"));
  // Request code 70 with FLAG_UPDATE_CURRENT gives the same PendingIntent on each call, so setting
  // the alarm again replaces the earlier one instead of adding a second. The first reminder comes
  // about an hour from now and repeats roughly hourly.
  PendingIntent reminder = PendingIntent.getBroadcast(getApplicationContext(), 70,
      new Intent(getApplicationContext(), OPExpensePendingReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
  AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
  alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
      AlarmManager.INTERVAL_HOUR, reminder);
}

/**
 * Called when there is no network or an upload times out. It stores the given info in the
 * pictureInfo field, which setupAndAnimateExpensePhoto then appends.
 */
private void addPictureToQueue(PickupPicInfo pictureInfo) {
  this.pictureInfo = pictureInfo;
  // setupAndAnimateExpensePhoto reads the field assigned just above, so the assignment must come
  // first.
  setupAndAnimateExpensePhoto();

  // The bar is taken out of the indeterminate state set by compression or photo loading, so it
  // stops spinning once the photo is queued.
  imageUploadProgressBar.setIndeterminate(false);
  imageUploadProgressBar.setVisibility(View.INVISIBLE);

  Toast.makeText(ExpenseFormActivity.this,
      OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_SHORT)
      .show();

  setInterfaceEnable(true);
}

/**
 * This uses the pictureInfo field, not a parameter. It appends that field to the photo list each
 * time it is called.
 */
private void setupAndAnimateExpensePhoto() {
  addPhotoLabel.setVisibility(View.GONE);

  opExpenseInfo.getPhotos().add(pictureInfo);

  // The entry here holds a full path from the compression task or a re-queued upload, which is why
  // it is loaded without picDir.
  setupExpensePhoto(new File(pictureInfo.getFileName()));
}

/**
 * Picasso loads the file fitted and centre-cropped to the view with OPRoundedTransformation(4, 4).
 * Only when the jump animation ends does the eye icon appear and blink and the progress bar go
 * away.
 */
private void setupExpensePhoto(File picFile) {
  Picasso.with(getApplicationContext())
      .load(picFile)
      .fit()
      .transform(new OPRoundedTransformation(4, 4))
      .centerCrop()
      .into(expenseImageView);

  Animation expenseImageAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.hyperspace_jump);
  expenseImageView.startAnimation(expenseImageAnim);
  expenseImageAnim.setAnimationListener(new Animation.AnimationListener() {
    @Override public void onAnimationStart(Animation animation) {

    }

    @Override public void onAnimationEnd(Animation animation) {
      expenseView.setVisibility(View.VISIBLE);
      Animation blinkAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
      expenseView.startAnimation(blinkAnim);
      imageUploadProgressBar.setVisibility(View.GONE);
    }

    @Override public void onAnimationRepeat(Animation animation) {

    }
  });
}

/**
 * Upload progress is shown on a 0 to 100 scale, so a progress value of 50 fills half the bar.
 */
@Override
public void imageUploadStarted() {
  System.out.println("IKT-Upload SKU Image started");
  imageUploadProgressBar.setVisibility(View.VISIBLE);
  imageUploadProgressBar.setIndeterminate(false);
  imageUploadProgressBar.setProgress(0);
  imageUploadProgressBar.setMax(100);
}

@Override
public void imageUploadIsProgressing(int progress) {
  imageUploadProgressBar.setProgress(progress);
}

@Override
public void imageUploadFinished() {
  System.out.println("IKT-Upload Expense Image finished");

  imageUploadProgressBar.setVisibility(View.VISIBLE);
}

// Currency - set amount field value
@Override public void onFocusChange(View view, boolean focused) {
  // Passes the focus state and the amount field to Utils.formatFieldValue; read-only mode removes
  // this listener in onCreate.
  Utils.formatFieldValue(focused, amountField);
}

/**
 * Shrinks a captured photo off the main thread and writes it as a new JPEG in the photo directory.
 * onPreExecute locks the controls and shows a spinner; onPostExecute wraps the returned path in
 * pictureInfo and attaches it. If quality is 100 or decoding fails, the original path comes back
 * unchanged.
 */
private class ImageCompressionAsyncTask extends AsyncTask<String, Void, String> {

  private Context context;
  private OPImageUploadingUtils utils;

  ImageCompressionAsyncTask(Context context) {
    this.context = context;
    utils = new OPImageUploadingUtils(this.context);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    System.out.println("IKT-Compressing Expense image..");
    imageUploadProgressBar.setVisibility(View.VISIBLE);
    imageUploadProgressBar.setIndeterminate(true);
    imageUploadProgressBar.getIndeterminateDrawable()
        .setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.progressbar_progress_color), PorterDuff.Mode.SRC_IN);
    setInterfaceEnable(false);
  }

  @Override
  protected String doInBackground(String... params) {
    return compressImage(params[0]);
  }

  /**
   * The first decode reads only the bounds, the target size is derived from them, and the sampled
   * decode is then drawn onto a canvas of that size. The result is rotated by EXIF orientation and
   * written at the configured JPEG quality.
   */
  String compressImage(String imageUri) {

    String filePath = getRealPathFromURI(imageUri);
    Bitmap scaledBitmap = null;

    int imageQuality = OPSettingInfo.getImageQuality(getApplicationContext());

    System.out.println("IKT-imageQuality: " + imageQuality);
    // A quality of 100 skips compression and keeps the original file; a stored 0 is replaced by
    // 75.
    if (imageQuality == 100) {
      return filePath;
    } else if (imageQuality == 0) {
      imageQuality = 75;
    }

    BitmapFactory.Options options = new BitmapFactory.Options();

    //      by setting this field as true, the actual bitmap pixels are not loaded in the memory. Just the bounds are loaded. If
    //      you try the use the bitmap here, you will get null.
    options.inJustDecodeBounds = true;
    // With inJustDecodeBounds set, this call only fills outWidth and outHeight; bmp stays unusable
    // until the second decode.
    Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

    int actualHeight = options.outHeight;
    int actualWidth = options.outWidth;

    // The image could not be decoded, keep the original file
    if (actualHeight == 0 || actualWidth == 0) {
      return filePath;
    }

    //      max Height and width values of the compressed image is taken as 816x612

    int maxHeight = 816;
    int maxWidth = 612;
    // A 3000x4000 portrait gives imgRatio 0 (integer division), below maxRatio 0.75, so the scale
    // is 816/4000 = 0.204, giving 612x816. A 4000x3000 landscape gives 1, above 0.75, so the scale
    // is 612/4000 = 0.153, giving 612x459.
    float imgRatio = actualWidth / actualHeight;
    float maxRatio = (float) maxWidth / maxHeight;

    //      width and height values are set maintaining the aspect ratio of the image

    if (actualHeight > maxHeight || actualWidth > maxWidth) {
      if (imgRatio < maxRatio) {
        imgRatio = (float) maxHeight / actualHeight;
        actualWidth = (int) (imgRatio * actualWidth);
        actualHeight = (int) maxHeight;
      } else if (imgRatio > maxRatio) {
        imgRatio = (float) maxWidth / actualWidth;
        actualHeight = (int) (imgRatio * actualHeight);
        actualWidth = (int) maxWidth;
      } else {
        actualHeight = (int) maxHeight;
        actualWidth = (int) maxWidth;
      }
    }

    //      setting inSampleSize value allows to load a scaled down version of the original image

    options.inSampleSize = utils.calculateInSampleSize(options, actualWidth, actualHeight);

    //      inJustDecodeBounds set to false to load the actual bitmap
    options.inJustDecodeBounds = false;

    //      this options allow android to claim the bitmap memory if it runs low on memory
    options.inDither = false;
    options.inPurgeable = true;
    options.inInputShareable = true;
    // A 16 KB scratch buffer for decoding, given to BitmapFactory through the options.
    options.inTempStorage = new byte[16 * 1024];

    try {
      //          load the bitmap from its path
      bmp = BitmapFactory.decodeFile(filePath, options);
    } catch (OutOfMemoryError exception) {
      exception.printStackTrace();
    }
    // When the full decode returns no bitmap, for example after an OutOfMemoryError, the original
    // path is used uncompressed.
    if (bmp == null) {
      return filePath;
    }
    try {
      scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError exception) {
      exception.printStackTrace();
    }

    // After the full decode, options.outWidth and outHeight hold the sampled bitmap's size. ratioX
    // and ratioY therefore scale that bitmap, drawn centred, to the target; for example, a
    // 1500-pixel sample with a 612 target gives 0.408.
    float ratioX = actualWidth / (float) options.outWidth;
    float ratioY = actualHeight / (float) options.outHeight;
    float middleX = actualWidth / 2.0f;
    float middleY = actualHeight / 2.0f;

    Matrix scaleMatrix = new Matrix();
    scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

    Canvas canvas = new Canvas(scaledBitmap);
    canvas.setMatrix(scaleMatrix);
    canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

    ExifInterface exif;
    try {
      exif = new ExifInterface(filePath);

      // A photo tagged ROTATE_90, ROTATE_180 or ROTATE_270 is rotated by that angle, so a 90 or
      // 270 turn swaps width and height. Other or missing tags leave the matrix unrotated, and an
      // unreadable EXIF keeps the scaled bitmap as it is.
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
      Log.d("EXIF", "Exif: " + orientation);
      Matrix matrix = new Matrix();
      if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
        matrix.postRotate(90);
        Log.d("EXIF", "Exif: " + orientation);
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
        matrix.postRotate(180);
        Log.d("EXIF", "Exif: " + orientation);
      } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
        matrix.postRotate(270);
        Log.d("EXIF", "Exif: " + orientation);
      }
      scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
    } catch (IOException e) {
      e.printStackTrace();
    }

    FileOutputStream out = null;
    // Output goes to a new file named by the current time, so the original capture stays on disk
    // next to the compressed copy.
    String filename = getFilename();
    try {
      out = new FileOutputStream(filename);
      //          write the compressed bitmap at the destination specified by filename.
      scaledBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out);
      out.close();
    } catch (IOException exception) {
      exception.printStackTrace();
    }
    return filename;
  }

  /**
   * When the resolver returns no cursor, the path part of the parsed URI is used. Otherwise the
   * DATA column of the first row is read.
   */
  private String getRealPathFromURI(String contentURI) {
    Uri contentUri = Uri.parse(contentURI);
    Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
    if (cursor == null) {
      return contentUri.getPath();
    } else {
      cursor.moveToFirst();
      int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
      return cursor.getString(index);
    }
  }

  /**
   * Builds a path in the same photo directory as picDir, named by the current time in milliseconds
   * plus ".jpg", and creates the directory first if needed.
   */
  public String getFilename() {
    File file = new File(Environment.getExternalStorageDirectory().getPath(), "openport/photo");
    if (!file.exists()) {
      file.mkdirs();
    }

    return (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
  }

  /**
   * Online, the photo is attached directly; offline, it goes through addPictureToQueue, which
   * attaches it the same way and adds a queued toast. Either path appends exactly one entry to the
   * photo list.
   */
  @Override protected void onPostExecute(String compressedFilePath) {
    super.onPostExecute(compressedFilePath);

    setInterfaceEnable(true);
    pictureInfo = new PickupPicInfo();
    pictureInfo.setFileName(compressedFilePath);

    imageUploadProgressBar.setVisibility(View.GONE);
    if (isOnline()) {
      SystemUtils.getNetworkClass(context);
      SystemUtils.getNetworkType(getApplicationContext());
      setupAndAnimateExpensePhoto();
    } else {
      addPictureToQueue(pictureInfo);
    }

    imageUploadProgressBar.setVisibility(View.GONE);
  }
}

/**
 * Read-only lookup. The HUD covers the screen while getShipmentNumberLocal fills the number list
 * on a worker thread. onPostExecute then joins the list into the label, or hides the label when
 * nothing was found locally.
 */
private class GetShipmentNumberAsync extends AsyncTask<String, Void, String> {
  @Override protected void onPreExecute() {
    litteraHud.setVisibility(View.VISIBLE);
    progressLayout.setVisibility(View.VISIBLE);
  }

  @Override
  protected String doInBackground(String... strings) {
    getShipmentNumberLocal();
    return null;
  }

  @Override
  protected void onPostExecute(String s) {
    // No views are touched once the screen is finishing.
    if (ExpenseFormActivity.this.isFinishing()) {
      // If current activity already finished
    } else {
      if (opExpenseInfo.getShipmentNumList().size() > 0) {
        String shipmentNumStr = "";
        for (int i = 0; i < opExpenseInfo.getShipmentNumList().size(); i++) {
          shipmentNumStr += opExpenseInfo.getShipmentNumList().get(i);
          if (i != opExpenseInfo.getShipmentNumList().size() - 1) {
            shipmentNumStr += ", ";
          }
        }
        shipmentNumLabel.setText(shipmentNumStr);
        shipmentNumLabel.setVisibility(View.VISIBLE);
      } else {
        shipmentNumLabel.setVisibility(View.GONE);
      }

      // Finished retrieving shipment num label in background, stop the loading dialog
      litteraHud.setVisibility(View.GONE);
      progressLayout.setVisibility(View.GONE);
    }
  }
}

/**
 * Fetches one shipment by id from the delivery shipments endpoint with the user's token. It runs
 * for each id that getShipmentNumberLocal could not find in the local database.
 */
private class GetShipmentNumberRemoteAsync extends AsyncTask<String, Void, String> {

  @Override protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected String doInBackground(String... strings) {
    // The token and API base URL are read on the worker thread, and the GET runs there too, so the
    // main thread is not blocked.
    String token = OPUserInfo.getToken(getApplicationContext());
    String id = strings[0].toString();

    String url = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/" + id;
    System.out.println("IKT-url: " + url);
    return HttpServices.getInstance(getApplicationContext()).executeGet("Expense Shipments Details Request", url, token, "3");
  }

  /**
   * This appends asynchronously after GetShipmentNumberAsync has already built the label, so the
   * label is rebuilt here once a shipment number is fetched remotely.
   */
  @Override
  protected void onPostExecute(String jSonResult) {
    if (ExpenseFormActivity.this.isFinishing()) {
      // Activity already finished, nothing to update
    } else {
      // A null result or "timeout" leaves the list and label unchanged. Otherwise the "to" and
      // "from" names are copied into customerId and senderId and a fixed updateDt is set before
      // the shipment is cached.
      if (jSonResult != null && !jSonResult.equalsIgnoreCase("timeout")) {
        try {
          JSONObject jsonShipmentData = new JSONObject(jSonResult);
          JSONObject jsonTo = jsonShipmentData.optJSONObject("to");
          JSONObject jsonFrom = jsonShipmentData.optJSONObject("from");
          jsonShipmentData.put("updateDt", "1982-11-15T19:30:30");
          jsonShipmentData.put("customerId", jsonTo.optString("name"));
          jsonShipmentData.put("senderId", jsonFrom.optString("name"));
          OPDatabaseHandler opDatabaseHandler = OPDatabaseHandler.getInstance(ExpenseFormActivity.this.getApplicationContext());
          opDatabaseHandler.storeShipmentDataLocally(jsonShipmentData);
          opExpenseInfo.getShipmentNumList().add(jsonShipmentData.optString("shipmentNumber"));
          // Rebuilds the label from the whole list; for example, a list of A and B reads "A, B"
          // and then becomes visible again.
          shipmentNumLabel.setText(TextUtils.join(", ", opExpenseInfo.getShipmentNumList()));
          shipmentNumLabel.setVisibility(View.VISIBLE);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
}
