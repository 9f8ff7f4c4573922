/*
 * Shows the SKU lines of one shipment, lets the user edit each line on a details screen, and turns
 * the result into a pickup or delivery submission. SKUs come from the ShipmentInfo passed in the
 * intent or from a server request, and are kept twice: persistentSkuList holds the full set and
 * opSkuInfos holds what the list view shows after search, scan or filter, with both lists sharing
 * the same objects. Edits come back through onActivityResult, which writes the changed SKU into
 * the full list by index and recomputes the delivered, rejected and overage totals. The confirm
 * button hands the updated shipment back to the caller. OTP and signature results instead send the
 * submission on, to the server directly, into an undo record, or into the offline queue, depending
 * on connectivity and the undo setting. The paths that complete a submission end with a reload
 * broadcast and close the screen.
 */
package com.zalritra.epod;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.adiacipta.litterahud.LitteraHud;
import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPSkuInfo;
import com.zalritra.bean.OPSkuProperties;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.event.OPDeliveryInfo;
import com.zalritra.bean.event.OPPickupInfo;
import com.zalritra.bean.queue.OPePodQueueInfo;
import com.zalritra.bean.undo.OPUndoInfo;
import com.zalritra.bean.undo.OPUndoPicInfo;
import com.zalritra.delivery.ClearEditText;
import com.zalritra.delivery.DisplayImageActivity;
import com.zalritra.delivery.MainApplication;
import com.zalritra.delivery.MyLocationManager;
import com.zalritra.delivery.OPOptionDialogActivity;
import com.zalritra.delivery.R;
import com.zalritra.delivery.SystemUtils;
import com.zalritra.delivery.Utils;
import com.zalritra.helper.OPImageUploadingUtils;
import com.zalritra.httprequest.Api;
import com.zalritra.httprequest.Constant;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.TextAwesome;
import com.zalritra.undo.OPUndoManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkuListActivity extends FragmentActivity implements View.OnClickListener, MyLocationManager.OPLocationUpdateListener
{
    /**
     * Request code for the SKU details screen. Both the row tap and the scan match use it, and
     * onActivityResult uses it to recognise an edited SKU coming back together with its index in
     * persistentSkuList.
     */
    private static final int SKU_UPDATE_REQUEST_CODE = 114;
    private static final String TAG = "SkuListActivity";
    private static final int NO_FILTER = 0;
    private static final int REJECTED_FILTER = 1;
    private static final int UNREJECTED_FILTER = 2;
    private Button backButton;
    private Button cancelButton;
    private Button refreshButton;
    private TextView skuCountLabel;
    private TextView skuCountValLabel;
    private TextView unitCountLabel;
    private TextView unitCountValLabel;
    private TextView unitOverageValLabel;
    private Button confirmPodButton;
    private LitteraHud litteraHud;
    private RelativeLayout noSkuLayout;
    private Button reloadButton;
    private SkuListAdapter adapter;
    private ListView skuListView;
    /**
     * Rows the adapter reads. After a search, scan or filter it holds a subset of the objects in
     * persistentSkuList, and it is rebuilt from that list after each change, so any position in it
     * is only a view position.
     */
    private List<OPSkuInfo> opSkuInfos = new ArrayList<>();
    /**
     * Full SKU set in the order it was loaded. Totals, the rejection check, the submission
     * payloads and the indices exchanged with the details screen all use this list, never the
     * filtered one.
     */
    private List<OPSkuInfo> persistentSkuList = new ArrayList<>();
    private TextView noSkuLabel;
    /**
     * Taken from the launching intent and used without null checks all through the class. Its
     * status string, "ETD" or "ETA", picks the pickup or delivery wording, quantities and
     * endpoints.
     */
    private ShipmentInfo shipmentInfo;
    private Button qrCodeButton;
    private ClearEditText searchField;
    private RelativeLayout searchLayout;
    private TextView actualQtyLabel;
    private LinearLayout buttonLayout;
    /**
     * True while a refresh clears the search field, so the text watcher does not start a filter on
     * lists that setupSkuList is rebuilding. setupSkuList sets it back to false in every branch.
     */
    private boolean isRefreshing = false;
    private Button filterButton;
    /**
     * The search bar is brought back on scroll only when the full list holds more than this many
     * SKUs, so 7 or more.
     */
    private static final int LIST_SIZE_TO_VIEW_SEARCH_FIELD = 6;
    /**
     * First visible row index from the previous scroll callback. Comparing it with the new index
     * tells a downward scroll, where the index grows, from an upward one.
     */
    private int mLastFirstVisibleItem;
    private int mFirstVisibleItem;
    /**
     * Latest fix pushed by onNewLocationUpdate. It stays null until the first update, and the
     * submission paths then fall back to the coordinates saved in OPSettingInfo.
     */
    private Location mLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Android only accepts window features that are requested before setContentView, so this
        // call has to stay ahead of the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sku_list_layout);
        // Registers with the application's activity list and as a location listener. onDestroy
        // removes the location listener again.
        MainApplication.getInstance().addActivity(this);
        MyLocationManager.getInstance(this).setLocationUpdateListener(this);
        Typeface myFont = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        Intent intent = getIntent();
        // Every later read of shipmentInfo assumes this extra is present, so callers must always
        // put a ShipmentInfo under "shipment_info".
        shipmentInfo = intent.getParcelableExtra("shipment_info");

        //init views
        backButton = (Button) findViewById(R.id.back_button);
        TextView titleLabel = (TextView) findViewById(R.id.title_label);
        refreshButton = (Button) findViewById(R.id.refresh_button);
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("exception_title"));
        titleLabel.setTypeface(myFont);
        cancelButton = (Button) findViewById(R.id.cancel_button);
        confirmPodButton = (Button) findViewById(R.id.confirm_pod_button);
        qrCodeButton = (Button) findViewById(R.id.qrcode_scanner_btn);
        filterButton = (Button) findViewById(R.id.filter_button);

        //set listeners
        qrCodeButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmPodButton.setOnClickListener(this);
        filterButton.setOnClickListener(this);

        //set visibility
        confirmPodButton.setVisibility(View.GONE);

        // set font
        confirmPodButton.setTypeface(myFont);
        cancelButton.setTypeface(myFont);

        litteraHud = (LitteraHud) findViewById(R.id.litterahud);
        litteraHud.setVisibility(View.GONE);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loading_sku_label"));
        litteraHud.setMode(LitteraHud.Mode.PROGRESS_DIALOG);
        litteraHud.setVisibility(View.GONE);


        searchLayout = (RelativeLayout) findViewById(R.id.search_layout);
        searchField = (ClearEditText) findViewById(R.id.search_field);
        searchField.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("search_field_hint"));

        cancelButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel"));
        confirmPodButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("confirm_pod_button"));

        TextView productTitleLabel = (TextView) findViewById(R.id.sku_product_title);
        TextView skuQtyLabel = (TextView) findViewById(R.id.sku_qty_label);
        TextView skuUnitLabel = (TextView) findViewById(R.id.sku_unit_label);
        productTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_product_label"));
        skuQtyLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_qty_label"));
        skuUnitLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_unit_label"));

        skuListView = (ListView) findViewById(R.id.sku_list_view);
        adapter = new SkuListAdapter();
        skuListView.setAdapter(adapter);
        // A row position refers to the filtered list. The SKU is therefore looked up in the full
        // list, and that index travels to the details screen and back so the result handler can
        // replace the right entry.
        skuListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Blocks a second tap while the details screen opens. onActivityResult and
                // onResume enable the interface again.
                setInterfaceEnable(false);

                // indexOf finds the same object in the full list. For example, a search that shows
                // only the third SKU makes row 0 map to index 2.
                int indexOf = persistentSkuList.indexOf(opSkuInfos.get(position));
                
                System.out.println("IKT-index-of: " + indexOf);
                Intent intent = new Intent(SkuListActivity.this, ExceptionDetailsDialogActivity.class);
                intent.putExtra("sku_info", opSkuInfos.get(position));
                intent.putExtra("sku_position", indexOf);
                intent.putExtra("shipment_info", shipmentInfo);
                startActivityForResult(intent, SKU_UPDATE_REQUEST_CODE);
                overridePendingTransition(R.anim.bottomin, R.anim.normal);
            }
        });

        noSkuLayout = (RelativeLayout) findViewById(R.id.no_sku_layout);
        noSkuLayout.setVisibility(View.GONE);
        reloadButton = (Button) findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(this);
        reloadButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("refresh_button"));


        noSkuLabel = (TextView) findViewById(R.id.no_sku_label);
        noSkuLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_sku_label"));


        unitCountLabel = (TextView) findViewById(R.id.unit_count_label);
        unitCountLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("unit_rejected_label"));

        unitCountValLabel = (TextView) findViewById(R.id.unit_count_val_label);
        skuCountLabel = (TextView) findViewById(R.id.sku_count_label);
        skuCountValLabel = (TextView) findViewById(R.id.sku_count_val_label);
        unitOverageValLabel = (TextView) findViewById(R.id.unit_overage_val_label);

        // For "ETD" shipments the total label uses the picked-up wording. Every other status uses
        // the SKU count wording, and the value shown beneath it is the same delivered total in
        // both cases.
        if (shipmentInfo.getShipmentStatus().equals("ETD"))
        {
            skuCountLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("unit_picked_up"));
        }
        else
        {
            skuCountLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_count_label"));
        }

        actualQtyLabel = (TextView) findViewById(R.id.sku_actual_qty_label);
        actualQtyLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("actual"));

        buttonLayout = (LinearLayout) findViewById(R.id.button_layout);

        // Both bottom buttons slide in with the same animation instance when the screen opens.
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
         confirmPodButton.startAnimation(slideUp);
        cancelButton.startAnimation(slideUp);

        searchField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit reruns the adapter filter over the full list. It is skipped during a
                // refresh, because the refresh clears the field itself and repopulates both lists
                // directly.
                if (!isRefreshing)
                {
                    adapter.getFilter().filter(s);
                }
                
            }
        });

        skuListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)

            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

                // The top is reached when the first visible index is 0 and that row's top edge
                // sits at 0, which allows the search bar to come back.
                if (firstVisibleItem == 0 && listIsAtTop())
                {
                    // check if we reached the top of the list
                    onFirstItemShown();
                }
                // An index that grew since the last callback means a scroll down, which hides the
                // search bar. An index that shrank means a scroll up, which may show the bar
                // again.
                if (mLastFirstVisibleItem < firstVisibleItem)
                {
                    onScrollDown();
                }
                if (mLastFirstVisibleItem > firstVisibleItem)
                {
                    onScrollUp();
                }
                mLastFirstVisibleItem = firstVisibleItem;
                mFirstVisibleItem = firstVisibleItem;

            }
        });
        // The load runs last because setupSkuList touches the adapter, the labels and the layouts
        // created above.
        setupSkuList();
    }

    /**
     * Toggles the buttons and the list together, so no second request or screen can start while
     * one is pending. The filter button and the search field are not part of this set.
     */
    private void setInterfaceEnable(boolean enabled)
    {
            confirmPodButton.setEnabled(enabled);
            reloadButton.setEnabled(enabled);
            backButton.setEnabled(enabled);
            refreshButton.setEnabled(enabled);
            cancelButton.setEnabled(enabled);
            qrCodeButton.setEnabled(enabled);
            skuListView.setEnabled(enabled);
    }

    /**
     * Uses the SKUs carried by shipmentInfo when it has at least one. Otherwise it fetches them
     * from the server when online, or shows the no-connection text with the reload button. Both
     * lists are cleared before refilling, so a refresh never duplicates rows.
     */
    private void setupSkuList()
    {
        noSkuLayout.setVisibility(View.GONE);

        if (shipmentInfo.getSkuList() != null && shipmentInfo.getSkuList().size() > 0)
        {
            persistentSkuList.clear();
            opSkuInfos.clear();

            // The visible list is filled first and then copied into the full list. Both lists hold
            // the same objects, which is what makes the indexOf lookup on row tap work.
            opSkuInfos.addAll(shipmentInfo.getSkuList());
            persistentSkuList.addAll(opSkuInfos);

            adapter.notifyDataSetChanged();
            searchLayout.setVisibility(View.VISIBLE);
            noSkuLayout.setVisibility(View.GONE);
            if (skuListView.getVisibility() == View.GONE)
            {
                skuListView.setVisibility(View.VISIBLE);
            }
            updateSkuCountLabel();
            updateSkuRejectedLabel();
            updateSkuOverageLabel();
        }
        else
        {
            if (isOnline())
            {
                noSkuLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_sku_label"));
                getSkuList();
            }
            else
            {
                noSkuLayout.setVisibility(View.VISIBLE);
                noSkuLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("no_internet_connection_label"));
                reloadButton.setVisibility(View.VISIBLE);
                setInterfaceEnable(true);
            }

            // A storage warning appears when 100 MB or less is free. It is checked only on the
            // path where the SKUs have to be fetched.
            if (SystemUtils.getAvailableSpaceInMB() <= 100)
            {
                Utils.createStorageAlert(this);
            }

        }
        isRefreshing = false;
    }

    /**
     * For each SKU, adds the quantity, subtracts the rejected units and adds the overage units.
     * Example: 10 ordered, 2 rejected and 1 overage gives 9, and a second SKU of 5 with no changes
     * raises the total to 14. The result is shown on the count label and written into the shipment
     * on confirmation.
     */
    private int getDeliveredSkuCount()
    {
        int count = 0;

        for (OPSkuInfo opSkuInfo : persistentSkuList)
        {
            count = count + opSkuInfo.getSkuQuantity() - opSkuInfo.getRejectedSkuQuantity() + opSkuInfo.getOverageSkuQuantity();
        }
        return count;
    }

    private void updateSkuCountLabel()
    {
        int count = getDeliveredSkuCount();
        // The label text set here is also what the confirm handler compares, as a string, with the
        // shipment's update count.
        skuCountValLabel.setText(String.valueOf(count));
        Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        skuCountValLabel.startAnimation(blink);
    }

    /**
     * Sums the rejected units across the whole full list, so a filter or search on the visible
     * rows never changes the total.
     */
    private void updateSkuRejectedLabel()
    {
        int count = 0;
        for (OPSkuInfo opSkuInfo : persistentSkuList)
        {
            count = count + opSkuInfo.getRejectedSkuQuantity();
        }
        unitCountValLabel.setText(String.valueOf(count));
        Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        unitCountValLabel.startAnimation(blink);
    }

    private void updateSkuOverageLabel()
    {
        int count = 0;
        for (OPSkuInfo opSkuInfo : persistentSkuList)
        {
            count = count + opSkuInfo.getOverageSkuQuantity();
        }
        // The overage total is shown in parentheses, for example "(3)".
        unitOverageValLabel.setText("(" + String.valueOf(count) + ")");
        Animation blink = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        unitOverageValLabel.startAnimation(blink);
    }

    /**
     * Fetches the SKU lines through MainTask and fills both lists from the response. A "timeout"
     * string or null output counts as a connection problem. Status 200 with a non-empty
     * shipmentDetails array is a success, 403 shows the session dialog, and every other outcome
     * shows the no-SKU layout. Each path hides the progress overlay and enables the interface
     * again.
     */
    private void getSkuList()
    {
        setInterfaceEnable(false);
        litteraHud.setVisibility(View.VISIBLE);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("loading_sku_label"));
        // Both lists are emptied before the request, so a failed load leaves an empty list instead
        // of stale rows.
        opSkuInfos.clear();
        persistentSkuList.clear();
        searchLayout.setVisibility(View.GONE);
        MainTask task = new MainTask(getApplicationContext());
        task.setMainTaskListener(new MainTask.MainTaskListener()
        {
            @Override
            public void result(String output)
            {
                if (output != null)
                {
                    System.out.println("IKT-get-sku-list-result: " + output);
                    if (output.equals("timeout"))
                    {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        litteraHud.setVisibility(View.GONE);
                        setInterfaceEnable(true);
                        searchLayout.setVisibility(View.GONE);
                    }
                    else
                    {
                        try
                        {
                            JSONObject responseDeliveryObj = new JSONObject(output);
                            // optInt gives 0 when "status" is missing or not numeric. Such a
                            // response becomes "0" and lands in the final else branch.
                            String status = responseDeliveryObj.optInt("status") + "";

                            if (status.equals("200"))
                            {
                                JSONArray shipmentDetailsJson = responseDeliveryObj.optJSONArray("shipmentDetails");
                                if (shipmentDetailsJson.length() != 0)
                                {
                                    // This local list shadows the field with the same name, which
                                    // is why the field is reached through SkuListActivity.this
                                    // further down.
                                    List<OPSkuInfo> opSkuInfos = new ArrayList<>();
                                    for (int i = 0; i < shipmentDetailsJson.length(); i++)
                                    {
                                        JSONObject shipmentDetailsJsonObj = shipmentDetailsJson.optJSONObject(i);


                                        OPSkuInfo opSkuInfo = new OPSkuInfo();
                                        opSkuInfo.setSkuId(shipmentDetailsJsonObj.optInt("shipmentDetailId"));
                                        opSkuInfo.setSkuNumber(shipmentDetailsJsonObj.optString("productCd"));
                                        opSkuInfo.setSkuDescription(shipmentDetailsJsonObj.optString("productDesc"));
                                        opSkuInfo.setShipmentId(shipmentDetailsJsonObj.optString("shipmentId"));
                                        // The unit code from the response is stored in translated
                                        // form through OPSkuProperties.
                                        opSkuInfo.setSkuUnit(OPSkuProperties.getUomTranslated(getApplicationContext(), shipmentDetailsJsonObj.optString("qtyUom")));
                                        opSkuInfo.setShipmentNumber(shipmentInfo.getShipmentNumber());



                                        // "ETA" shipments take the shipped quantity and all other
                                        // statuses take the ordered quantity. The updated quantity
                                        // starts equal to it, so an SKU nobody edits shows no
                                        // difference when its details are submitted.
                                        if (shipmentInfo.getShipmentStatus().equals("ETA"))
                                        {
                                            opSkuInfo.setSkuQuantity(shipmentDetailsJsonObj.optInt("shippedQty"));
                                            opSkuInfo.setUpdatedSkuQuantity(shipmentDetailsJsonObj.optInt("shippedQty"));
                                        }
                                        else
                                        {
                                            opSkuInfo.setSkuQuantity(shipmentDetailsJsonObj.optInt("orderedQty"));
                                            opSkuInfo.setUpdatedSkuQuantity(shipmentDetailsJsonObj.optInt("orderedQty"));
                                        }

                                        opSkuInfos.add(opSkuInfo);
                                    }

                                    // Parsed SKUs go into the visible list first and are then
                                    // copied into the full list, so both lists hold the same
                                    // objects.
                                    SkuListActivity.this.opSkuInfos.addAll(opSkuInfos);

                                    if (SkuListActivity.this.opSkuInfos.size() == 0)
                                    {
                                        noSkuLayout.setVisibility(View.VISIBLE);
                                        reloadButton.setVisibility(View.VISIBLE);
                                        adapter.notifyDataSetChanged();
                                        searchLayout.setVisibility(View.GONE);
                                    }
                                    else
                                    {
                                        persistentSkuList.addAll(SkuListActivity.this.opSkuInfos);
                                        adapter.notifyDataSetChanged();
                                        searchLayout.setVisibility(View.VISIBLE);
                                        noSkuLayout.setVisibility(View.GONE);
                                        if (skuListView.getVisibility() == View.GONE)
                                        {
                                            skuListView.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    updateSkuCountLabel();
                                    updateSkuRejectedLabel();
                                    updateSkuOverageLabel();
                                    litteraHud.setVisibility(View.GONE);
                                    setInterfaceEnable(true);
                                }
                                else
                                {
                                    noSkuLayout.setVisibility(View.VISIBLE);
                                    reloadButton.setVisibility(View.VISIBLE);
                                    litteraHud.setVisibility(View.GONE);
                                    setInterfaceEnable(true);
                                    searchLayout.setVisibility(View.GONE);
                                }

                            }
                            else if (status.equals("404"))
                            {
                                noSkuLayout.setVisibility(View.VISIBLE);
                                reloadButton.setVisibility(View.VISIBLE);
                                litteraHud.setVisibility(View.GONE);
                                setInterfaceEnable(true);
                                searchLayout.setVisibility(View.GONE);
                            }
                            else if (status.equalsIgnoreCase("403"))
                            {
                                noSkuLayout.setVisibility(View.VISIBLE);
                                reloadButton.setVisibility(View.VISIBLE);
                                litteraHud.setVisibility(View.GONE);
                                setInterfaceEnable(true);
                                searchLayout.setVisibility(View.GONE);
                                // The session dialog opens after the screen has been reset to its
                                // no-SKU state.
                                Utils.showSessionExpiredDialog(SkuListActivity.this);
                            }
                            else
                            {
                                noSkuLayout.setVisibility(View.VISIBLE);
                                reloadButton.setVisibility(View.VISIBLE);
                                litteraHud.setVisibility(View.GONE);
                                setInterfaceEnable(true);
                                searchLayout.setVisibility(View.GONE);
                            }
                        }
                        catch (JSONException e)
                        {
                            Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("cannot_parse_data_toast"), Toast.LENGTH_SHORT).show();
                            litteraHud.setVisibility(View.GONE);
                            setInterfaceEnable(true);
                            e.printStackTrace();
                            searchLayout.setVisibility(View.GONE);
                        }
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT)
                            .show();
                    litteraHud.setVisibility(View.GONE);
                    setInterfaceEnable(true);
                    searchLayout.setVisibility(View.GONE);
                }
            }
        });
        // The action name selects the request, and the shipment id is its only argument.
        task.execute("get_sku_list", shipmentInfo.getId());
    }

    /**
     * Returns true as soon as any SKU in the full list is flagged as rejected. onResume uses it to
     * show the confirm button, and the confirm handler requires it before anything is handed back.
     */
    private boolean checkRejectedSku()
    {
        for (OPSkuInfo skuInfo : persistentSkuList)
        {
            if (skuInfo.isRejected())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the visible rows with the chosen filter's result. The search text is not applied
     * again, so the filter result replaces any earlier search result.
     */
    private void applyFilter(Constant.SKU_FILTER filter)
    {
        opSkuInfos.clear();
        opSkuInfos.addAll(getFilteredSku(filter));
        adapter.notifyDataSetChanged();
    }

    /**
     * Splits the full list by its rejected flag. REJECTED_FILTER keeps the flagged SKUs,
     * UNREJECTED_FILTER keeps the others, and any other value, null included, keeps all of them.
     * Example: A rejected, with B and C untouched, gives [A], [B, C] or [A, B, C].
     */
    private List<OPSkuInfo> getFilteredSku(Constant.SKU_FILTER filter)
    {
        List<OPSkuInfo> filteredList = new ArrayList<>();
                if (filter == Constant.SKU_FILTER.REJECTED_FILTER)
                {
                    for (OPSkuInfo skuInfo : persistentSkuList)
                    {
                        if (skuInfo.isRejected())
                        {
                            filteredList.add(skuInfo);
                        }
                    }
                }
                else if (filter == Constant.SKU_FILTER.UNREJECTED_FILTER)
                {
                    for (OPSkuInfo skuInfo : persistentSkuList)
                    {
                        if (!skuInfo.isRejected())
                        {
                            filteredList.add(skuInfo);
                        }
                    }
                }
                else
                {
                    filteredList.addAll(persistentSkuList);
                }
        return filteredList;
    }

    /**
     * Opens only the first stored photo path, and only if that file still exists. A missing file
     * does nothing, and an SKU without photos gets a toast instead.
     */
    private void onAttachmentIconClicked(OPSkuInfo opSkuInfo, int position)
    {

        if (opSkuInfo.getPhotos() != null && opSkuInfo.getPhotos().size() > 0)
        {
            File file = new File(opSkuInfo.getPhotos().get(0));
            if (file.exists())
            {
                Intent intent = new Intent(this, DisplayImageActivity.class);
                intent.putExtra("filePath", file.getAbsolutePath());
                startActivity(intent);
                overridePendingTransition(R.anim.bottomin, R.anim.normal);
            }
        }
        else
        {
            Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                    .getStringValue("no_photo_to_be_displayed_toast"), Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * A list with no child views yet counts as being at the top. Otherwise the first child's top
     * edge must be exactly 0, so a first row that is partly scrolled away does not count.
     */
    private boolean listIsAtTop()
    {
        if(skuListView.getChildCount() == 0) return true;

        return skuListView.getChildAt(0).getTop() == 0;

    }
    
    /**
     * Scrolling up reuses the top-of-list check, so the search bar reappears as soon as the user
     * scrolls back, not only at the very top.
     */
    private void onScrollUp()
    {
        onFirstItemShown();
    }

    /**
     * Any downward scroll hides the search bar to give the rows more room.
     */
    private void onScrollDown()
    {
        if (searchLayout.getVisibility() != View.GONE)
        {
            searchLayout.setVisibility(View.GONE);
        }
    }

    // when first item on list is shown to user
    private void onFirstItemShown()
    {
        // Animates the bar in only when it is hidden and the full list is longer than
        // LIST_SIZE_TO_VIEW_SEARCH_FIELD. The bar becomes visible at the start of the animation so
        // that the slide-down can be seen.
        if (searchLayout.getVisibility() == View.GONE && persistentSkuList.size() > LIST_SIZE_TO_VIEW_SEARCH_FIELD)
        {
            Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.down_from_top_xx);
            animation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    searchLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {

                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {

                }
            });
            searchLayout.startAnimation(animation);
        }
    }

    @Override
    public void onBackPressed()
    {
        proceedBackNavigation();
    }

    /**
     * Finishes without calling setResult, so the caller receives RESULT_CANCELED and none of the
     * SKU edits are handed back.
     */
    private void proceedBackNavigation()
    {
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onDestroy()
    {
        // Undoes the listener registration made in onCreate before the activity is destroyed.
        MyLocationManager.getInstance(this).removeLocationUpdateListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        // Shows the confirm button once any SKU has been rejected, and nothing in this method
        // hides it again. The interface is then enabled, which covers screens that return without
        // calling onActivityResult.
        if (checkRejectedSku()) confirmPodButton.setVisibility(View.VISIBLE);

        setInterfaceEnable(true);

        Utils.recordScreenViewForFirebaseAnalytics(this, "ePOD 2.0 SKU List", getClass().getSimpleName());
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Back and cancel both leave without a result. Confirm needs at least one rejected SKU and
     * asks first when the delivered total differs from the shipment's update count. Filter and
     * scan open screens whose results arrive in onActivityResult, and refresh and reload rebuild
     * the list.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.back_button:
                onBackPressed();
                break;
            case R.id.cancel_button:
                onBackPressed();
                break;
            case R.id.confirm_pod_button:
                setInterfaceEnable(false);
                if (checkRejectedSku())
                {
                    // The comparison is between strings. An update count of 12 against the label
                    // "9" opens the mismatch dialog, while "12" against "12" hands the shipment
                    // back at once.
                    if (!String.valueOf(shipmentInfo.getUpdateCount()).equals(skuCountValLabel.getText().toString()))
                    {
                        showMismatchConfirmationDialog();
                    }
                    else
                    {
                        proceedPodSubmission();
                    }
                }
                else
                {
                    Toast.makeText(this, OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("select_one_rejected_sku_toast"), Toast.LENGTH_SHORT).show();
                    setInterfaceEnable(true);
                }

                break;
            case R.id.filter_button:
                Intent filterActivity = new Intent(this, OPOptionDialogActivity.class);
                filterActivity.putExtra("extra_option_dialog", "option_sku_filter");
                // Request code 69 is the value onActivityResult checks before it reads the chosen
                // filter.
                startActivityForResult(filterActivity, 69);
                overridePendingTransition(R.anim.bottomin, R.anim.normal);
                break;
            case R.id.refresh_button:
            case R.id.reload_button:
                // Must be set before the search field is cleared, because clearing it fires the
                // text watcher at once.
                isRefreshing = true;
                // Hides the soft keyboard of whichever view currently has focus before the list
                // reloads.
                View view1 = this.getCurrentFocus();
                if (view1 != null)
                {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view1.getWindowToken(), 0);
                }
                searchField.setText("");
                noSkuLayout.setVisibility(View.GONE);
                setInterfaceEnable(false);
                setupSkuList();
                break;
            case R.id.qrcode_scanner_btn:

                // The interface stays disabled until the scan result reaches onActivityResult,
                // which enables it before doing anything else.
                setInterfaceEnable(false);

                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setPrompt(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("put_barcode_to_scan_label"));
                integrator.initiateScan();
                break;
        }
    }

    /**
     * Writes the recomputed delivered total and the full SKU list, not the filtered view, into
     * shipmentInfo and returns it with RESULT_OK. No network work happens here.
     */
    private void proceedPodSubmission()
    {
        shipmentInfo.setUpdateCount(getDeliveredSkuCount());
        shipmentInfo.setSkuList(persistentSkuList);

        Intent intent = new Intent();
        intent.putExtra("shipment_info", shipmentInfo);
        setResult(RESULT_OK, intent);

        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Formats the message with the shipment's update count first and the delivered total second,
     * using the pickup wording for "ETD". The dialog cannot be cancelled: Proceed hands the
     * shipment back, and Cancel only enables the interface again.
     */
    private void showMismatchConfirmationDialog()
    {
        final String title = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("count_mismatch_title");
        String message = null;
        
        if (shipmentInfo.getShipmentStatus().equals("ETD"))
        {
            message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("pickup_count_mismatch"), shipmentInfo.getUpdateCount(), getDeliveredSkuCount());
        }
        else
        {
            message = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("count_mismatch_message"), shipmentInfo.getUpdateCount(), getDeliveredSkuCount());
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("proceed_button"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        proceedPodSubmission();
                    }
                })
                .setNegativeButton(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("button_cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        setInterfaceEnable(true);
                    }
                });
        alertDialogBuilder.show();

    }

    /**
     * A network type of "0" counts as offline, and any other value counts as online.
     */
    private boolean isOnline()
    {
        return !("0".equals(SystemUtils.getNetworkType(this)));
    }

    // Results from the SKU details, OTP, filter, signature and barcode scanner screens
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The interface is enabled again for every result, cancelled ones included, because each
        // launching path disabled it.
        setInterfaceEnable(true);
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results, and results that carry no data, end here with only the interface
        // enabled.
        if (resultCode == RESULT_OK && data != null)
        {
            if (requestCode == SKU_UPDATE_REQUEST_CODE)
            {
                OPSkuInfo updatedSku = data.getParcelableExtra("sku_info");
                int updatedSkuPosition = data.getIntExtra("sku_position", -1);
                // The returned index points into the full list, where the edited SKU replaces the
                // old object. The visible list is then reset to the full list, which drops any
                // filter that was active.
                persistentSkuList.set(updatedSkuPosition, updatedSku);
                opSkuInfos.clear();
                opSkuInfos.addAll(persistentSkuList);
                adapter.notifyDataSetChanged();
                // Clearing the field also fires the text watcher. That reruns the filter with
                // empty text, which publishes the full list again.
                searchField.setText("");
                updateSkuCountLabel();
                updateSkuRejectedLabel();
                updateSkuOverageLabel();
            }
            else if (requestCode == 5)
            {
                // A shipment with an empty OTP is submitted at once with an empty OTP. Otherwise
                // the returned OTP must be non-empty and must not be the text "null".
                if (shipmentInfo.getOtp().equals(""))
                {
                    processUpdatePodWithOtp("");
                }
                else
                {
                    String otp = data.getStringExtra("pod_confirmation_otp");
                    if (otp != null && !otp.equals("") && !otp.equalsIgnoreCase("null"))
                    {
                        System.out.println("IKT-OTP received");
                        if(shipmentInfo.isSignatureEnabled())
                        {

                            // With signatures enabled, the OTP and the update count go to the
                            // signature pad instead of being submitted here.
                            Utils.showSignaturePad(this, "", otp, shipmentInfo.getUpdateCount(), shipmentInfo, null);
                        }
                        else
                        {
                            processUpdatePodWithOtp(otp);
                        }
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                .getStringValue("provide_otp_toast"), Toast.LENGTH_SHORT).show();
                    }
                }

            }
            else if (requestCode == 69)
            {
                // The option dialog returns a SKU_FILTER value. A missing value reaches
                // applyFilter as null, which shows all SKUs.
                Constant.SKU_FILTER filter = (Constant.SKU_FILTER) data.getSerializableExtra("opt_intent_result");
                applyFilter(filter);
            }
            else if (requestCode == 34)
            {
                String signatureFilePath = data.getStringExtra("extra_signature_file_path");
                Log.d(TAG, "onActivityResult: IKT-signatureFilePath: " + signatureFilePath);
                if (signatureFilePath != null)
                {
                    //create new async task to compress the image
                    ImageCompressionAsyncTask async = new ImageCompressionAsyncTask(this);
                    // Compression starts only when an OTP came back as well. Once it completes,
                    // the task records the image and submits with this OTP. Without an OTP nothing
                    // further happens.
                    String otp = data.getStringExtra("pod_confirmation_otp");
                    if (otp != null && !otp.equals(""))
                    {
                        async.setOtp(otp);
                        async.execute(signatureFilePath);

                    }
                }
            }
            else
            {
                // Any other request code is offered to the ZXing integrator, which returns null
                // for results that are not scans.
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                if (scanningResult != null)
                {
                    String scanContent = scanningResult.getContents();
                    if (scanContent != null && !scanContent.equals(""))
                    {
                        // Setting the text also filters the list through the text watcher. An
                        // exact SKU number match then opens that SKU's details.
                        searchField.setText(scanContent);
                        checkForSkuNumberAndStartActivity(scanContent);
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                .getStringValue("no_scan_data_received_toast"), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("no_scan_data_received_toast"), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Decides how the submission leaves the device. Offline, it goes to the local queue. Online
     * with undo enabled, it becomes an undo event: "pickupsku" for "ETD" and "podsku" for "ETA".
     * Online without undo, it is sent at once. With undo enabled and any other status, nothing is
     * submitted and the screen stays open.
     */
    private void processUpdatePodWithOtp(String otp)
    {
        if (isOnline())
        {
            if (OPSettingInfo.isUndoEnabled(getApplicationContext()))
            {
                if (shipmentInfo.getShipmentStatus().equals("ETD"))
                {
                    createUndoEvent("pickupsku", otp);

                }
                else if (shipmentInfo.getShipmentStatus().equals("ETA"))
                {
                    createUndoEvent("podsku", otp);
                }
            }
            else
            {
                submitEPod(otp);
            }
        }
        else
        {
            addShipmentToQueue(otp);
        }
    }

    /**
     * Asks for the receiver's name before the signature pad. Confirm rejects an empty name, a
     * blank name and then blacklisted characters; each rejection shows a toast, calls
     * Utils.goyangTextField on the field and leaves the dialog open. A valid name is trimmed and
     * passed on with the OTP and update count.
     */
    private void createAuthorizedReceiverNameDialog(final String otp)
    {

        final EditText editText = new EditText(this);
        editText.setHint(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("name_text"));
        editText.setTextColor(Color.DKGRAY);
        editText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // The name field is wrapped in a vertical container, which becomes the dialog's custom
        // view below the message.
        LinearLayout container = new LinearLayout(getApplicationContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(editText);

        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this, 3)
                .setTitleText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name"))
                .setContentText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name_msg"))
                .setConfirmText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("continue_button"))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener()
                {
                    @Override
                    public void onClick(SweetAlertDialog sDialog)
                    {
                        if (TextUtils.isEmpty(editText.getText()))
                        {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name_msg"), Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(editText);
                        }
                        else if (editText.getText().toString().trim().equals(""))
                        {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("authorised_receiver_name_msg"), Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(editText);
                        }
                        else if (Utils.containsBlackListChar(editText.getText().toString()))
                        {
                            Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("enter_valid_name_toast"), Toast.LENGTH_SHORT).show();
                            Utils.goyangTextField(editText);
                        }
                        else
                        {
                            Utils.showSignaturePad(SkuListActivity.this, editText.getText().toString().trim(), otp, shipmentInfo.getUpdateCount(), shipmentInfo, null);
                            sDialog.dismissWithAnimation();
                        }
                    }
                });
        sweetAlertDialog.setCustomView(container);
        sweetAlertDialog.show();
    }

    /**
     * Takes the first SKU whose number equals the scanned text, ignoring case; unlike the search,
     * this is not a substring test. The match opens with its full-list index so the edit can be
     * written back. With no match nothing opens, and the list stays filtered by the scan text.
     */
    private void checkForSkuNumberAndStartActivity(String skuNumber)
    {
        OPSkuInfo opSkuInfo = null;
        boolean isSkuFound = false;
        int matchedIndex = -1;
        for (int i = 0; i < persistentSkuList.size(); i++)
        {
            if (persistentSkuList.get(i).getSkuNumber().equalsIgnoreCase(skuNumber))
            {
                opSkuInfo = persistentSkuList.get(i);
                isSkuFound = true;
                matchedIndex = i;
                break;
            }
        }

        if (isSkuFound)
        {
            Intent intent = new Intent(this, ExceptionDetailsDialogActivity.class);
            intent.putExtra("sku_info", opSkuInfo);
            intent.putExtra("sku_position", matchedIndex);
            intent.putExtra("shipment_info", shipmentInfo);
            startActivityForResult(intent, SKU_UPDATE_REQUEST_CODE);
            overridePendingTransition(R.anim.bottomin, R.anim.normal);
        }
    }

    /**
     * Builds the per-SKU JSON by hand as a "shipmentDetails" key and array with no outer braces,
     * one object per SKU in full-list order. Example: ordered 10, updated 8, rejected 2 and no
     * reason code gives
     * {"orderedQty":10,"deliveredQty":8,"damagedQty":2,"deliveredCondition":"<good
     * text>","shipmentDetailId":<id>}. An empty list gives an empty array.
     */
    @NonNull
    private String createShipmentDetailsFromSku()
    {
        StringBuilder shipmentDetails = new StringBuilder();
        shipmentDetails.append("\"shipmentDetails\":[");

        for (int i = 0; i < persistentSkuList.size(); i++)
        {
            OPSkuInfo opSkuInfo = persistentSkuList.get(i);

            int rejectedQty = opSkuInfo.getRejectedSkuQuantity();

            int deliveryQty = opSkuInfo.getUpdatedSkuQuantity();

            int shippedQty = opSkuInfo.getSkuQuantity();

            String deliveryCondition;

            if (deliveryQty == shippedQty)
            {
                deliveryCondition = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("good_text");
            }
            else
            {
                deliveryCondition = String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("damaged_text"), rejectedQty);
            }

            shipmentDetails.append("{");
            shipmentDetails.append("\"orderedQty\":");
            shipmentDetails.append(String.valueOf(shippedQty));
            shipmentDetails.append(",");

            shipmentDetails.append("\"deliveredQty\":");
            shipmentDetails.append(String.valueOf(deliveryQty));
            shipmentDetails.append(",");

            shipmentDetails.append("\"damagedQty\":");
            shipmentDetails.append(String.valueOf(rejectedQty));
            shipmentDetails.append(",");

            shipmentDetails.append("\"deliveredCondition\":");
            // A null or empty reason code is sent as the localized good text. Any other value is
            // sent as the reason code itself.
            shipmentDetails.append("\"").append(opSkuInfo.getReasonCode() == null || opSkuInfo.getReasonCode().equals("") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("good_text") : opSkuInfo.getReasonCode()).append("\"");
            shipmentDetails.append(",");

            shipmentDetails.append("\"shipmentDetailId\":");
            shipmentDetails.append(String.valueOf(opSkuInfo.getSkuId()));

            shipmentDetails.append("}");
            // A comma is added after every object except the last, so three SKUs give
            // {..},{..},{..}.
            if (i != persistentSkuList.size() - 1)
            {
                shipmentDetails.append(",");
            }
        }

        shipmentDetails.append("]");
        return shipmentDetails.toString();
    }

    /**
     * Carries the same per-SKU values as createShipmentDetailsFromSku, with the same good-text
     * default for a missing reason code. Here they are built as ShipmentDetail objects, which the
     * undo event bodies embed.
     */
    private List<OPDeliveryInfo.ShipmentDetail> getShipmentDetails()
    {
        List<OPDeliveryInfo.ShipmentDetail> shipmentDetails = new ArrayList<>();

        for (int i = 0; i < persistentSkuList.size(); i++)
        {
            OPSkuInfo opSkuInfo = persistentSkuList.get(i);

            int rejectedQty = opSkuInfo.getRejectedSkuQuantity();
            int deliveryQty = opSkuInfo.getUpdatedSkuQuantity();
            int shippedQty = opSkuInfo.getSkuQuantity();
            String deliveryCondition = opSkuInfo.getReasonCode() == null || opSkuInfo.getReasonCode().equals("") ? OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("good_text") : opSkuInfo.getReasonCode();

            shipmentDetails.add(new OPDeliveryInfo.ShipmentDetail(shippedQty, deliveryQty, rejectedQty, deliveryCondition, opSkuInfo.getSkuId()));
        }
        return shipmentDetails;
    }

    /**
     * Sends the submission straight to the server. In the callback, a timeout or null output falls
     * back to the offline queue. A 202 moves the local status on and closes with a reload
     * broadcast. A 409 or 404 also closes with a reload, but without a reward. A 400, 403, 405 or
     * any other status keeps the screen open with the interface enabled.
     */
    private void submitEPod(final String otp)
    {
        litteraHud.setVisibility(View.VISIBLE);
        litteraHud.setStatus(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("submitting_pod_label"));
        setInterfaceEnable(false);


        MainTask task = new MainTask(this);
        task.setMainTaskListener(new MainTask.MainTaskListener()
        {
            @Override
            public void result(String output)
            {
                System.out.println("IKT-submit-result: " + output);
                litteraHud.hide();
                if (output != null)
                {
                    if (output.equals("timeout"))
                    {
                        Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                                .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        // addShipmentToQueue saves the submission and finishes the activity by
                        // itself.
                        addShipmentToQueue(otp);
                        setInterfaceEnable(true);
                    }
                    else
                    {
                        try
                        {
                            JSONObject responseObj = new JSONObject(output);
                            // optString gives the value as text, so a numeric 202 still equals
                            // "202". A missing status gives an empty string and reaches the final
                            // else.
                            String status = responseObj.optString("status");

                            if (status.equals("202"))
                            {
                                // The local status moves one step: "ETD" becomes "ETA", and "ETA"
                                // becomes "DELIVERED", which also adds one to the delivered
                                // counter.
                                if (shipmentInfo.getShipmentStatus().equals("ETD"))
                                {
                                    OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentStatus(shipmentInfo.getId(), "ETA");

                                }
                                else if (shipmentInfo.getShipmentStatus().equals("ETA"))
                                {
                                    OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentStatus(shipmentInfo.getId(), "DELIVERED");

                                    int count = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
                                    OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), count + 1);
                                }

                                // fragment index to show after the reload
                                int selectedFragment = 0;
                                // The fragment index follows the status held in shipmentInfo.
                                // "ETA" gives 2 with a reward, or 3 when undeliverable shipments
                                // exist and showing them is enabled. "ETD" gives 1, "DELIVERED"
                                // gives 2 or 3 by the same test, and anything else gives 0.
                                boolean isRewarded = false;

                                if ("ETA".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 2;
                                    isRewarded = true;

                                    if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
                                    {
                                        selectedFragment = 3;
                                    }
                                }
                                else if ("ETD".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 1;
                                    isRewarded = false;
                                }
                                else if ("DELIVERED".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 2;
                                    isRewarded = false;

                                    if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
                                    {
                                        selectedFragment = 3;
                                    }
                                }

                                Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("toast_successfully_saved"), Toast.LENGTH_SHORT).show();
                                sendReloadDataBroadcast(selectedFragment, true, isRewarded);
                                finish();
                                overridePendingTransition(R.anim.normal, R.anim.topin);
                            }
                            else if (status.equals("409"))
                            {

                                Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();

                                // The mapping for 409 differs from success: "ETA" gives 1, "ETD"
                                // gives 0, "DELIVERED" gives 2 or 3, and there is never a reward.
                                int selectedFragment = 0;

                                if ("ETA".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 1;
                                }
                                else if ("ETD".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 0;
                                }
                                else if ("DELIVERED".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 2;
                                    if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
                                    {
                                        selectedFragment = 3;
                                    }
                                }
                                sendReloadDataBroadcast(selectedFragment, true, false);
                                finish();
                                overridePendingTransition(R.anim.normal, R.anim.topin);

                            }
                            else if (status.equals("400"))
                            {
                                setInterfaceEnable(true);
                                Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("invalid_otp_toast"), Toast.LENGTH_SHORT).show();
                            }
                            else if (status.equals("403"))
                            {
                                setInterfaceEnable(true);
                                Utils.showSessionExpiredDialog(SkuListActivity.this);
                            }
                            else if (status.equals("404"))
                            {
                                // Uses the same mapping as 409, except that the broadcast is sent
                                // before the toast.
                                int selectedFragment = 0;

                                if ("ETA".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 1;
                                }
                                else if ("ETD".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 0;
                                }
                                else if ("DELIVERED".equals(shipmentInfo.getShipmentStatus()))
                                {
                                    selectedFragment = 2;

                                    if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
                                    {
                                        selectedFragment = 3;
                                    }
                                }
                                sendReloadDataBroadcast(selectedFragment, true, false);
                                Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                finish();
                                overridePendingTransition(R.anim.normal, R.anim.topin);
                            }

                            else if (status.equals("405"))
                            {
                                setInterfaceEnable(true);
                                Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("invalid_operation_toast"), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                setInterfaceEnable(true);
                                Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                        .getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            setInterfaceEnable(true);
                            Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                                    .getStringValue("cannot_parse_data_toast"), Toast.LENGTH_SHORT).show();
                            litteraHud.setVisibility(View.GONE);
                            e.printStackTrace();
                        }
                    }
                }
                else
                {
                    setInterfaceEnable(true);
                    Toast.makeText(getApplicationContext(), OPLanguageHandler.getInstance(getApplicationContext())
                            .getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();

                    addShipmentToQueue(otp);
                }
            }
        });

        // Coordinates come from the last fix when there is one, otherwise from the values saved in
        // OPSettingInfo, and are always passed as strings.
        String latitude = "", longitude = "";

        if (mLocation != null)
        {
            latitude = String.valueOf(mLocation.getLatitude());
            longitude = String.valueOf(mLocation.getLongitude());
        }
        else
        {
            latitude = OPSettingInfo.getLatitude(getApplicationContext());
            longitude = OPSettingInfo.getLongitude(getApplicationContext());
        }
        
        // Pickup and delivery requests pass the same positional values: id, number, an empty
        // string, update count, an empty string, recipient, latitude, longitude, OTP, and the
        // details fragment last.
        if ("ETD".equals(shipmentInfo.getShipmentStatus()))
        {
            task.execute("epod_2_submit_pickup", shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), "", String.valueOf(shipmentInfo.getUpdateCount()), "", shipmentInfo.getRecipientName(), latitude, longitude, otp, createShipmentDetailsFromSku());
        }
        else
        {

            task.execute("epod_2_submit_delivery", shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), "", String.valueOf(shipmentInfo.getUpdateCount()), "", shipmentInfo.getRecipientName(), latitude, longitude, otp, createShipmentDetailsFromSku());
        }
    }

    /**
     * Stores the submission as an undo record instead of sending it. The record holds an event
     * body with the user token, event type, update count, timestamp, coordinates, recipient, OTP,
     * shipment reference and per-SKU details, addressed as a PUT to this shipment's receiving URL.
     * handleBackOnUpdate then closes the screen. Any event type other than the two handled here
     * does nothing.
     */
    private void createUndoEvent(String eventType, String otp)
    {
        String undoFormatEntity = "";

        String latitude = "", longitude = "";

        if (mLocation != null)
        {
            latitude = String.valueOf(mLocation.getLatitude());
            longitude = String.valueOf(mLocation.getLongitude());
        }
        else
        {
            latitude = OPSettingInfo.getLatitude(getApplicationContext());
            longitude = OPSettingInfo.getLongitude(getApplicationContext());
        }

        Gson gson = new Gson();

        if (eventType.equals("pickupsku"))
        {
            Date date = new Date();
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            // The event time uses the pattern yyyy-MM-dd'T'HH:mm:ss followed by the offset string
            // from Utils. The display time uses a space instead of the T and carries no offset.
            String undoCreatedDate = originalFormat.format(date) + Utils.getCurrentUtcOffsetString();
            String displayDate = displayFormat.format(date);

            OPPickupInfo undoObj = new OPPickupInfo(OPUserInfo.getToken(getApplicationContext()),
                    "pickupsku", String.valueOf(shipmentInfo.getUpdateCount()), undoCreatedDate,
                    latitude, longitude, shipmentInfo.getRecipientName(), "", otp, new OPPickupInfo.Shipment(shipmentInfo.getId(), shipmentInfo.getShipmentNumber()), getShipmentDetails());

            undoFormatEntity = undoObj.toJson();

            Log.d(TAG, "createUndoEvent: IKT-undo-entity created");


            String undoUrl = Api.getApiUrl(getApplicationContext()) + "/delivery/receiving/" + shipmentInfo.getId();

            Log.d(TAG, "createUndoEvent: IKT-undo-url: " + undoUrl);

            OPUndoInfo opUndoInfo = new OPUndoInfo();
            opUndoInfo.setShipmentId(shipmentInfo.getId());
            opUndoInfo.setEventType(eventType);
            opUndoInfo.setCreatedDate(displayDate);
            opUndoInfo.setUpdatedDate(displayDate);
            opUndoInfo.setStatus("new");
            opUndoInfo.setEntity(undoFormatEntity);
            opUndoInfo.setUrl(undoUrl);
            opUndoInfo.setMethod("PUT");



            // A Gson round trip gives an independent copy, so later changes to shipmentInfo do not
            // alter the snapshot kept with the undo record.
            ShipmentInfo changedShipmentDataCopy = gson.fromJson(gson.toJson(shipmentInfo), ShipmentInfo.class);

            opUndoInfo.setShipmentInfo(changedShipmentDataCopy);

            OPUndoManager.getInstance().createUndo(getApplicationContext(), opUndoInfo);
            handleBackOnUpdate();
        }
        else if (eventType.equals("podsku"))
        {
            // Mirrors the pickup branch step for step, except that it builds an OPDeliveryInfo
            // body typed "podsku".
            Date date = new Date();
            SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            String undoCreatedDate = originalFormat.format(date) + Utils.getCurrentUtcOffsetString();
            String displayDate = displayFormat.format(date);

            OPDeliveryInfo undoObj = new OPDeliveryInfo(OPUserInfo.getToken(getApplicationContext()),
                    "podsku", String.valueOf(shipmentInfo.getUpdateCount()), undoCreatedDate,
                    latitude, longitude, shipmentInfo.getRecipientName(), "", otp, new OPDeliveryInfo.Shipment(shipmentInfo.getId(), shipmentInfo.getShipmentNumber()), getShipmentDetails());

            undoFormatEntity = undoObj.toJson();

            Log.d(TAG, "createUndoEvent: IKT-undo-entity created");


            String undoUrl = Api.getApiUrl(getApplicationContext()) + "/delivery/receiving/" + shipmentInfo.getId();

            Log.d(TAG, "createUndoEvent: IKT-undo-url: " + undoUrl);

            OPUndoInfo opUndoInfo = new OPUndoInfo();
            opUndoInfo.setShipmentId(shipmentInfo.getId());
            opUndoInfo.setEventType(eventType);
            opUndoInfo.setCreatedDate(displayDate);
            opUndoInfo.setUpdatedDate(displayDate);
            opUndoInfo.setStatus("new");
            opUndoInfo.setEntity(undoFormatEntity);
            opUndoInfo.setUrl(undoUrl);
            opUndoInfo.setMethod("PUT");



            ShipmentInfo changedShipmentDataCopy = gson.fromJson(gson.toJson(shipmentInfo), ShipmentInfo.class);

            opUndoInfo.setShipmentInfo(changedShipmentDataCopy);

            OPUndoManager.getInstance().createUndo(getApplicationContext(), opUndoInfo);
            handleBackOnUpdate();
        }

    }

    /**
     * Applies the same local status step, fragment choice, toast and reload as a 202 in
     * submitEPod, and is used once an undo record exists. It always closes the screen.
     */
    private void handleBackOnUpdate()
    {
        if (shipmentInfo.getShipmentStatus().equals("ETD"))
        {
            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentStatus(shipmentInfo.getId(), "ETA");

        }
        else if (shipmentInfo.getShipmentStatus().equals("ETA"))
        {
            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentStatus(shipmentInfo.getId(), "DELIVERED");

            int count = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
            OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), count + 1);
        }

        // fragment index to show after the reload
        int selectedFragment = 0;
        boolean isRewarded = false;

        if ("ETA".equals(shipmentInfo.getShipmentStatus()))
        {
            selectedFragment = 2;
            isRewarded = true;

            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
            {
                selectedFragment = 3;
            }
        }
        else if ("ETD".equals(shipmentInfo.getShipmentStatus()))
        {
            selectedFragment = 1;
            isRewarded = false;
        }
        else if ("DELIVERED".equals(shipmentInfo.getShipmentStatus()))
        {
            selectedFragment = 2;
            isRewarded = false;

            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
            {
                selectedFragment = 3;
            }
        }


        Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("toast_successfully_saved"), Toast.LENGTH_SHORT).show();

        sendReloadDataBroadcast(selectedFragment, true, isRewarded);
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }

    /**
     * Saves the submission to the local database queue. "ETD" becomes a pickup entry and the
     * status moves to "ETA". Any other status becomes a delivery entry, and "ETA" moves to
     * "DELIVERED" and is counted. The method then shows a toast, broadcasts a reload and finishes.
     */
    private void addShipmentToQueue(String otp)
    {
        String latitude = "", longitude = "";

        if (mLocation != null)
        {
            latitude = String.valueOf(mLocation.getLatitude());
            longitude = String.valueOf(mLocation.getLongitude());
        }
        else
        {
            latitude = OPSettingInfo.getLatitude(getApplicationContext());
            longitude = OPSettingInfo.getLongitude(getApplicationContext());
        }

        // Formats with the default locale, then swaps the space for a T. The result has the same
        // shape as the undo event time, offset included.
        String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).replaceAll(" ", "T") + Utils.getCurrentUtcOffsetString();

        if ("ETD".equals(shipmentInfo.getShipmentStatus()))
        {
            OPDatabaseHandler.getInstance(getApplicationContext()).createSkuPickupQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), currentTimestamp, String.valueOf(shipmentInfo.getUpdateCount()), "", shipmentInfo.getRecipientName(), latitude, longitude, otp, createShipmentDetailsFromSku());
            OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentStatus(shipmentInfo.getId(), "ETA");
        }
        else
        {
            OPDatabaseHandler.getInstance(getApplicationContext()).createSkuDeliveryQueue(shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), currentTimestamp, String.valueOf(shipmentInfo.getUpdateCount()), "", shipmentInfo.getRecipientName(), latitude, longitude, otp, createShipmentDetailsFromSku());

            if ("ETA".equals(shipmentInfo.getShipmentStatus()))
            {
                OPDatabaseHandler.getInstance(getApplicationContext()).updateShipmentStatus(shipmentInfo.getId(), "DELIVERED");

                int count = OPSettingInfo.getNumDeliveredShipment(getApplicationContext());
                OPSettingInfo.setNumDeliveredShipment(getApplicationContext(), count + 1);
            }
        }

        Toast.makeText(SkuListActivity.this, OPLanguageHandler.getInstance(getApplicationContext())
                .getStringValue("toast_no_network_add_to_queue"), Toast.LENGTH_LONG).show();

        // fragment index to show after the reload
        int selectedFragment = 0;
        // Uses the same fragment and reward mapping as a successful submission, computed from the
        // status held in shipmentInfo.
        boolean isRewarded = false;

        if ("ETA".equals(shipmentInfo.getShipmentStatus()))
        {
            isRewarded = true;
            selectedFragment = 2;

            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
            {
                selectedFragment = 3;
            }
        }
        else if ("ETD".equals(shipmentInfo.getShipmentStatus()))
        {
            selectedFragment = 1;
        }
        else if ("DELIVERED".equals(shipmentInfo.getShipmentStatus()))
        {
            selectedFragment = 2;

            if (OPDatabaseHandler.getInstance(getApplicationContext()).isUndeliverableShipmentAvailable(getApplicationContext()) && OPSettingInfo.isShowUndelivered(getApplicationContext()))
            {
                selectedFragment = 3;
            }
        }

        sendReloadDataBroadcast(selectedFragment, true, isRewarded);
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }

    /**
     * When a reward applies, the reward-animation flag is first reset to false, so it reads as not
     * yet played by the time the broadcast is handled.
     */
    private void sendReloadDataBroadcast(int selectedFragment, boolean refreshMarker, boolean isRewarded)
    {
        if (isRewarded)
        {
            OPSettingInfo.setRewardAnimationPlayed(getApplicationContext(), false);
        }

        // The broadcast carries the fragment index, the reward flag and the refresh flag under
        // fixed extra keys.
        Intent updateIntent = new Intent("com.zalritra.delivery.RELOAD_DATA_INTENT_FILTER");
        updateIntent.putExtra("selected_fragment", selectedFragment);
        updateIntent.putExtra("is_rewarded", isRewarded);
        updateIntent.putExtra("need_refresh", refreshMarker);
        sendBroadcast(updateIntent);
    }

    /**
     * Records the signature image as a picture undo entry labelled "Signature" and stamped with
     * the display-format time.
     */
    private void createUndoPodUpload(String filePath)
    {
        Date date = new Date();
        SimpleDateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        String undoCreatedDate = originalFormat.format(date);
        String displayDate = displayFormat.format(date);

        OPUndoPicInfo undoPicObj = new OPUndoPicInfo(shipmentInfo.getId(),
                filePath, shipmentInfo.getShipmentNumber(), "Signature", displayDate);

        OPUndoManager.getInstance().createPicUndo(getApplicationContext(), undoPicObj);
    }

    /**
     * Queues the signature image for upload as an "unprocessed" entry that points at this
     * shipment's upload URL. Its created and updated times are equal, and store() persists it.
     */
    private void createPodQueue(String filePath)
    {
        Date date = new Date();

        String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(date);

        // The upload URL is the API base plus this shipment's upload path, with a trailing slash.
        String podUrl = Api.getApiUrl(getApplicationContext()) + "/delivery/shipments/" + shipmentInfo.getId() + "/upload/";

        OPePodQueueInfo existedEpodQueue = new OPePodQueueInfo();
        existedEpodQueue.setShipmentId(shipmentInfo.getId());
        existedEpodQueue.setShipmentNumber(shipmentInfo.getShipmentNumber());
        existedEpodQueue.setShipmentStatus("Signature");
        existedEpodQueue.setQueueStatus("unprocessed");
        existedEpodQueue.setPath(filePath);
        existedEpodQueue.setUrl(podUrl);
        existedEpodQueue.setCreatedDate(currentTimestamp);
        existedEpodQueue.setUpdatedDate(currentTimestamp);

        existedEpodQueue.store(getApplicationContext());
    }

    /**
     * Keeps the newest fix for submitEPod, createUndoEvent and addShipmentToQueue, each of which
     * falls back to saved coordinates while it is null.
     */
    @Override
    public void onNewLocationUpdate(Location mLocation)
    {
        this.mLocation = mLocation;

        System.out.println("IKT-mlocation-lat: " + this.mLocation.getLatitude());
        System.out.println("IKT-mlocation-lon: " + this.mLocation.getLongitude());
    }

    /**
     * Compresses the signature image on a background thread. Back on the main thread it records
     * the result as an undo picture or an upload queue entry, then submits with the OTP that was
     * set before execute.
     */
    private class ImageCompressionAsyncTask extends AsyncTask<String, Void, String>
    {
        private Context context;
        private OPImageUploadingUtils utils;
        /**
         * Stays empty unless setOtp is called before execute. onActivityResult starts the task
         * only with a non-empty OTP.
         */
        private String otp = "";

        public ImageCompressionAsyncTask(Context context)
        {
            this.context = context;
            utils = new OPImageUploadingUtils(this.context);
        }

        void setOtp(String otp)
        {
            this.otp = otp;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d(TAG, "IKT-Compressing image..");
        }

        /**
         * The only argument is the image's URI or path string, and the returned path is whichever
         * file compressImage settles on.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String filePath = compressImage(params[0]);
            return filePath;
        }

        /**
         * Resolves the real path, then either returns it unchanged or writes a smaller, correctly
         * rotated JPEG and returns the new path. The original path is also returned when the
         * bounds cannot be read or the decode yields no bitmap.
         */
        public String compressImage(String imageUri)
        {
            String filePath = getRealPathFromURI(imageUri);

            int imageQuality = OPSettingInfo.getImageQuality(getApplicationContext());

            Log.d(TAG, "IKT-imageQuality: " + imageQuality);

            // A quality of 100 keeps the original file. A quality of 0 becomes 75, and values from
            // 1 to 99 are used as they are.
            if (imageQuality == 100)
            {
                return filePath;
            }
            else
            {
                if (imageQuality == 0)
                {
                    imageQuality = 75;
                }
            }

            Bitmap scaledBitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();

            // by setting this field as true, the actual bitmap pixels are not
            // loaded in the memory. Just the bounds are loaded. If you try the use
            // the
            // bitmap here, you will get null.
            options.inJustDecodeBounds = true;
            Bitmap bmp = BitmapFactory.decodeFile(filePath, options);

            int actualHeight = options.outHeight;
            int actualWidth = options.outWidth;

            // the bounds could not be read, keep the original file
            if (actualHeight == 0 || actualWidth == 0)
            {
                return filePath;
            }

            // max height and width values of the compressed image are
            // 1024x1280
            float maxHeight = 1024.0f;
            float maxWidth = 1280.0f;
            // The aspect ratio is compared with 1280/1024 = 1.25 to decide which side is the
            // limiting one.
            float imgRatio = (float) actualWidth / actualHeight;
            float maxRatio = maxWidth / maxHeight;

            // width and height values are set maintaining the aspect ratio of the
            // image
            if (actualHeight > maxHeight || actualWidth > maxWidth)
            {
                // Example: 4000x3000 has a ratio of 1.33, which is above 1.25, so the width limits
                // the size: 1280/4000 = 0.32 gives 1280x960. 3000x4000 has a ratio of 0.75, so the
                // height limits it: 1024/4000 = 0.256 gives 768x1024. Images already within both
                // limits keep their size.
                if (imgRatio < maxRatio)
                {
                    imgRatio = maxHeight / actualHeight;
                    actualWidth = (int) (imgRatio * actualWidth);
                    actualHeight = (int) maxHeight;
                }
                else if (imgRatio > maxRatio)
                {
                    imgRatio = maxWidth / actualWidth;
                    actualHeight = (int) (imgRatio * actualHeight);
                    actualWidth = (int) maxWidth;
                }
                else
                {
                    actualHeight = (int) maxHeight;
                    actualWidth = (int) maxWidth;
                }
            }

            // setting inSampleSize value allows to load a scaled down version of
            // the original image
            options.inSampleSize = utils.calculateInSampleSize(options, actualWidth, actualHeight);

            // inJustDecodeBounds set to false to load the actual bitmap
            options.inJustDecodeBounds = false;

            // this options allow android to claim the bitmap memory if it runs low
            // on memory
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];

            // An out-of-memory error here leaves bmp at the null returned by the bounds-only
            // decode, so the check below returns the original path.
            try
            {
                // load the bitmap from its path
                bmp = BitmapFactory.decodeFile(filePath, options);
            }
            catch (OutOfMemoryError exception)
            {
                exception.printStackTrace();

            }
            if (bmp == null)
            {
                return filePath;
            }
            try
            {
                scaledBitmap = Bitmap.createBitmap(actualWidth, actualHeight, Bitmap.Config.ARGB_8888);
            }
            catch (OutOfMemoryError exception)
            {
                exception.printStackTrace();
            }

            // After a full decode, outWidth and outHeight hold the sampled bitmap's size, so these
            // ratios scale that bitmap onto the target. For example, a sampled width of 2000
            // against a target of 1280 gives 0.64.
            float ratioX = actualWidth / (float) options.outWidth;
            float ratioY = actualHeight / (float) options.outHeight;
            float middleX = actualWidth / 2.0f;
            float middleY = actualHeight / 2.0f;

            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scaleMatrix);
            // Drawing the bitmap centred on the canvas middle, with the scale anchored there too,
            // makes the sampled bitmap fill the target canvas exactly.
            canvas.drawBitmap(bmp, middleX - bmp.getWidth() / 2, middleY - bmp.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

            // check the rotation of the image and display it properly
            ExifInterface exif;
            try
            {
                exif = new ExifInterface(filePath);

                // A missing orientation tag reads as 0, which leaves the identity matrix, so the
                // bitmap below is only copied, not rotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                {
                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                {
                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                // A 90 or 270 degree turn swaps the output size, for example 1280x960 becomes
                // 960x1280. If the EXIF data cannot be read, the scaled bitmap stays unrotated.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            FileOutputStream out = null;
            // Each run asks for a new file name, so the source image is never overwritten.
            String filename = getFilename();
            try
            {
                out = new FileOutputStream(filename);

                // write the compressed bitmap at the destination specified by
                // filename.
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, out);
                out.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            return filename;
        }
        /**
         * Parses the string as a URI and queries the content resolver. Without a cursor it falls
         * back to the URI's path part; otherwise it reads the MediaStore DATA column of the first
         * row.
         */
        private String getRealPathFromURI(String contentURI)
        {
            Uri contentUri = Uri.parse(contentURI);
            Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
            if (cursor == null)
            {
                return contentUri.getPath();
            }
            else
            {
                cursor.moveToFirst();
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(index);
            }
        }

        /**
         * Builds the target path in a photo folder under external storage, creating the folder
         * when it is missing, and names the file after the current time in milliseconds with a
         * .jpg ending.
         */
        public String getFilename()
        {

            File file = new File(Environment.getExternalStorageDirectory().getPath(), "openport/photo");

            if (!file.exists())
            {
                file.mkdirs();
            }

            String photoPath = (file.getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");

            return photoPath;

        }

        /**
         * Every branch below ends in the same choice: undo enabled leads to createUndoPodUpload,
         * and otherwise createPodQueue. Network type and class only decide whether UAT builds show
         * a toast. The submission itself happens afterwards, once the image is recorded.
         */
        @Override
        protected void onPostExecute(String filePath)
        {
            super.onPostExecute(filePath);

            if (Utils.isOnline(getApplicationContext()))
            {
                String contextNetworkString = SystemUtils.getNetworkClass(context);
                String networkType = SystemUtils.getNetworkType(getApplicationContext());
                if (SystemUtils.isUAT(getApplicationContext()))
                {
                    Toast.makeText(SkuListActivity.this, contextNetworkString + ", Network Type: " + SystemUtils.getNetworkTypeName(getApplicationContext()), Toast.LENGTH_LONG).show();
                }

                // Network type "2", a "2G" class and all other connections each take the same
                // undo-or-queue step.
                if (networkType.equals("2"))
                {
                    if (OPSettingInfo.isUndoEnabled(getApplicationContext()))
                    {
                        createUndoPodUpload(filePath);
                    }
                    else
                    {
                        createPodQueue(filePath);
                    }
                }
                else
                {
                    if ("2G".equals(contextNetworkString))
                    {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext()))
                        {
                            createUndoPodUpload(filePath);
                        }
                        else
                        {
                            createPodQueue(filePath);
                        }
                    }
                    else
                    {
                        if (OPSettingInfo.isUndoEnabled(getApplicationContext()))
                        {
                            createUndoPodUpload(filePath);
                        }
                        else
                        {
                            createPodQueue(filePath);
                        }
                    }
                }
            }
            else
            {
                if (OPSettingInfo.isUndoEnabled(getApplicationContext()))
                {
                    createUndoPodUpload(filePath);
                }
                else
                {
                    createPodQueue(filePath);
                }
            }
            // Runs only after the image entry exists, so the submission and its signature are
            // recorded in that order.
            processUpdatePodWithOtp(otp);
        }
    }

    /**
     * Caches a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    private class ViewHolder
    {
        TextView quantityLabel;
        TextView productLabel;
        TextView skuLabel;
        TextView unitLabel;
        TextAwesome attachmentIcon;
        ImageView actualQtyIcon;
        TextView actualQtyLabel;
    }

    /**
     * Serves rows from opSkuInfos. Its filter searches persistentSkuList and writes the matches
     * back into opSkuInfos.
     */
    private class SkuListAdapter extends BaseAdapter implements Filterable
    {

        @Override
        public int getCount()
        {
            return opSkuInfos != null ? opSkuInfos.size() : 0;
        }

        @Override
        public Object getItem(int position)
        {
            return opSkuInfos != null ? opSkuInfos.get(position) : null;
        }

        /**
         * The id is simply the row position in the current visible list.
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Binds one visible row, inflating only when no recycled view is passed in. The SKU object
         * comes from opSkuInfos at this position.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            final ViewHolder holder;
            final OPSkuInfo opSkuInfo = opSkuInfos.get(position);

            if (view == null)
            {
                holder = new ViewHolder();
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.sku_list_item_layout, null);

                holder.quantityLabel = (TextView) view.findViewById(R.id.sku_qty_label);
                holder.productLabel = (TextView) view.findViewById(R.id.sku_product_title);
                holder.skuLabel = (TextView) view.findViewById(R.id.sku_num_label);
                holder.unitLabel = (TextView) view.findViewById(R.id.sku_unit_label);
                holder.attachmentIcon = (TextAwesome) view.findViewById(R.id.attachment_icon);
                holder.actualQtyIcon = (ImageView) view.findViewById(R.id.sku_actual_qty_icon);
                holder.actualQtyLabel = (TextView) view.findViewById(R.id.sku_actual_qty_label);

                view.setTag(holder);
            }
            else
            {

                holder = (ViewHolder) view.getTag();
            }

            holder.productLabel.setText(opSkuInfo.getSkuDescription());

            holder.skuLabel.setText(String.format(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sku_text"), opSkuInfo.getSkuNumber()));

            holder.quantityLabel.setText(String.valueOf(opSkuInfo.getSkuQuantity()));
            holder.unitLabel.setText(opSkuInfo.getSkuUnit());

            // Rejected SKUs show their updated quantity in white on a rounded highlight. All other
            // SKUs repeat the base quantity in dark text on white.
            if (opSkuInfo.isRejected())
            {
                holder.actualQtyLabel.setText(String.valueOf(opSkuInfo.getUpdatedSkuQuantity()));
                holder.actualQtyLabel.setBackgroundResource(R.drawable.actual_qty_bg_rounded);
                holder.actualQtyLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
            }
            else
            {
                holder.actualQtyLabel.setText(String.valueOf(opSkuInfo.getSkuQuantity()));
                holder.actualQtyLabel.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
                holder.actualQtyLabel.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color333333));
            }

            // The attachment icon appears only when the SKU has at least one stored photo path.
            if (opSkuInfo.getPhotos() != null && opSkuInfo.getPhotos().size() > 0)
            {
                holder.attachmentIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.attachmentIcon.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, so a recycled row always points at its
            // current SKU.
            holder.attachmentIcon.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onAttachmentIconClicked(opSkuInfo, position);
                }
            });

            return view;
        }

        /**
         * Builds a new Filter on each call. As with any Android Filter, performFiltering runs on a
         * worker thread and publishResults runs on the UI thread.
         */
        @Override
        public Filter getFilter()
        {
            return new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {

                    FilterResults results = new FilterResults();

                    List<OPSkuInfo> filteredSearchList = new ArrayList<>();

                    // Empty or null text returns the full list object itself, so every SKU is
                    // shown.
                    if (constraint == null || constraint.length() == 0)
                    {
                        results.values = persistentSkuList;
                        results.count = persistentSkuList.size();
                    }
                    else
                    {
                        // Matching is a case-insensitive substring test on SKU number or
                        // description, run over the full SKU list.
                        for (int i = 0; i < persistentSkuList.size(); i++)
                        {
                            // Example: the text "ab" matches the number "AB-100" and also a
                            // description containing "tab", since both sides are lower-cased.
                            if (persistentSkuList.get(i).getSkuNumber().toLowerCase().contains(constraint.toString().toLowerCase()) || persistentSkuList.get(i).getSkuDescription().toLowerCase().contains(constraint.toString().toLowerCase()))
                            {
                                filteredSearchList.add(persistentSkuList.get(i));
                            }
                        }


                        results.count = filteredSearchList.size();
                        results.values = filteredSearchList;
                    }

                    return results;
                }

                // Applies the filter result to the visible list and switches between the list view
                // and the no-SKU layout.
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results)
                {
                    // With no match, the no-SKU layout appears without the reload button and the
                    // list view is hidden. The adapter data is still refilled with the full list,
                    // so a later non-empty result starts from consistent rows.
                    if (results.count == 0)
                    {
                        noSkuLayout.setVisibility(View.VISIBLE);
                        reloadButton.setVisibility(View.GONE);
                        opSkuInfos.clear();
                        opSkuInfos.addAll(persistentSkuList);
                        skuListView.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        noSkuLayout.setVisibility(View.GONE);
                        opSkuInfos.clear();
                        // The cast matches the results built above, because both branches store a
                        // List of OPSkuInfo.
                        opSkuInfos.addAll((List<OPSkuInfo>) results.values);
                        adapter.notifyDataSetChanged();
                        if (skuListView.getVisibility() == View.GONE)
                        {
                            skuListView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
        }
    }
}
