/*
 * Lets the user choose one of seven shipment sort keys and returns it to the caller. onCreate sets
 * the localized labels and wires every label, row layout and radio button to onClick. It also
 * checks the radio matching the stored OPSettingInfo.getSortBy value, defaulting to "ETA" when
 * nothing is stored. onClick keeps one radio checked by hand and updates sortBy. The sort button
 * returns sortBy under the extra "sortBy" with RESULT_OK. The code shown here does not save the
 * choice itself; that is left to the caller.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritra.bean.OPSettingInfo;
import com.zalritra.lang.OPLanguageHandler;

public class OPSortDialogActivity extends Activity implements View.OnClickListener{

    /**
     * The seven radios are made mutually exclusive by onClick, which clears the other six whenever
     * one is chosen.
     */
    private RadioButton shipmentNumRadio;
    private RadioButton pickupDateRadio;
    private RadioButton pickupCityRadio;
    private RadioButton deliveryCityRadio;
    private RadioButton deliveryDateRadio;
    private RadioButton senderNameRadio;
    private RadioButton customerNameRadio;

    /**
     * One of the keys "ShipmentNum", "ETD", "ETA", "Sender", "Customer", "PickupCity" or
     * "DeliveryCity". onCreate replaces the empty start value with the stored key or "ETA".
     */
    private String sortBy = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sort_dialog_layout);
        Typeface iktTypeface = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");

        TextView sortOptionTitleLabel = (TextView) findViewById(R.id.sort_option_title);
        sortOptionTitleLabel.setTypeface(iktTypeface);
        TextView sortOptionSubtitleLabel = (TextView) findViewById(R.id.sort_option_subtitle_label);
        // The subtitle keeps its layout font; only the title and the button get the bold typeface.
        sortOptionTitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sort_option_label"));
        sortOptionSubtitleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sort_option_subtitle"));

        TextView shipmentLabel;
        TextView pickupDateLabel;
        TextView deliveryDateLabel;
        TextView senderNameLabel;
        TextView customerNameLabel;
        TextView pickupCityLabel;
        TextView deliveryCityLabel;
        shipmentLabel = (TextView) findViewById(R.id.shipment_num_label);
        pickupDateLabel = (TextView) findViewById(R.id.pickup_date_label);
        deliveryDateLabel = (TextView) findViewById(R.id.delivery_date_label);
        senderNameLabel = (TextView) findViewById(R.id.sender_name_label);
        customerNameLabel = (TextView) findViewById(R.id.customer_name_label);
        pickupCityLabel = (TextView) findViewById(R.id.pickup_city_label);
        deliveryCityLabel = (TextView) findViewById(R.id.delivery_city_label);

        RelativeLayout shipmentLayout = (RelativeLayout) findViewById(R.id.shipment_num_layout);
        RelativeLayout pickupDateLayout = (RelativeLayout) findViewById(R.id.pickup_date_layout);
        RelativeLayout deliveryDateLayout = (RelativeLayout) findViewById(R.id.delivery_date_layout);
        RelativeLayout senderNameLayout = (RelativeLayout) findViewById(R.id.sender_name_layout);
        RelativeLayout customerNameLayout = (RelativeLayout) findViewById(R.id.customer_name_layout);
        RelativeLayout pickupCityLayout = (RelativeLayout) findViewById(R.id.pickup_city_layout);
        RelativeLayout deliveryCityLayout = (RelativeLayout) findViewById(R.id.delivery_city_layout);

        shipmentNumRadio = (RadioButton) findViewById(R.id.shipment_num_radio);
        pickupDateRadio = (RadioButton) findViewById(R.id.pickup_date_radio);
        deliveryDateRadio = (RadioButton) findViewById(R.id.delivery_date_radio);
        senderNameRadio = (RadioButton) findViewById(R.id.sender_name_radio);
        customerNameRadio = (RadioButton) findViewById(R.id.customer_name_radio);
        pickupCityRadio = (RadioButton) findViewById(R.id.pickup_city_radio);
        deliveryCityRadio = (RadioButton) findViewById(R.id.delivery_city_radio);

        Button sortButton = (Button) findViewById(R.id.sort_button);
        sortButton.setTypeface(iktTypeface);
        sortButton.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("sort_button_text"));

        // These key strings are the same ones stored in sortBy, matched in the switch below and
        // returned to the caller. A key renamed in one place must be renamed in all of them.
        shipmentLabel.setText(Utils.getSortLabel(getApplicationContext(), "ShipmentNum"));
        pickupDateLabel.setText(Utils.getSortLabel(getApplicationContext(), "ETD"));
        deliveryDateLabel.setText(Utils.getSortLabel(getApplicationContext(), "ETA"));
        senderNameLabel.setText(Utils.getSortLabel(getApplicationContext(), "Sender"));
        customerNameLabel.setText(Utils.getSortLabel(getApplicationContext(), "Customer"));
        pickupCityLabel.setText(Utils.getSortLabel(getApplicationContext(), "PickupCity"));
        deliveryCityLabel.setText(Utils.getSortLabel(getApplicationContext(), "DeliveryCity"));

        // The label, the row layout and the radio of each row share one handler, so a tap anywhere
        // on a row selects it.
        shipmentLabel.setOnClickListener(this);
        pickupDateLabel.setOnClickListener(this);
        deliveryDateLabel.setOnClickListener(this);
        senderNameLabel.setOnClickListener(this);
        customerNameLabel.setOnClickListener(this);
        pickupCityLabel.setOnClickListener(this);
        deliveryCityLabel.setOnClickListener(this);

        shipmentLayout.setOnClickListener(this);
        pickupDateLayout.setOnClickListener(this);
        deliveryDateLayout.setOnClickListener(this);
        senderNameLayout.setOnClickListener(this);
        customerNameLayout.setOnClickListener(this);
        pickupCityLayout.setOnClickListener(this);
        deliveryCityLayout.setOnClickListener(this);

        shipmentNumRadio.setOnClickListener(this);
        pickupDateRadio.setOnClickListener(this);
        deliveryDateRadio.setOnClickListener(this);
        senderNameRadio.setOnClickListener(this);
        customerNameRadio.setOnClickListener(this);
        pickupCityRadio.setOnClickListener(this);
        deliveryCityRadio.setOnClickListener(this);

        // A null or empty stored value checks delivery date and sets sortBy to "ETA", so the sort
        // button can return at once. A stored value outside the seven keys checks no radio, but
        // sortBy keeps it and would be returned unchanged.
        sortBy = OPSettingInfo.getSortBy(getApplicationContext());
        if (sortBy == null || sortBy.equals("")) {
            deliveryDateRadio.setChecked(true);
            sortBy = "ETA";
        } else {
            switch (sortBy) {
                case "ShipmentNum":
                    shipmentNumRadio.setChecked(true);
                    break;
                case "ETD":
                    pickupDateRadio.setChecked(true);
                    break;
                case "ETA":
                    deliveryDateRadio.setChecked(true);
                    break;
                case "Sender":
                    senderNameRadio.setChecked(true);
                    break;
                case "Customer":
                    customerNameRadio.setChecked(true);
                    break;
                case "PickupCity":
                    pickupCityRadio.setChecked(true);
                    break;
                case "DeliveryCity":
                    deliveryCityRadio.setChecked(true);
                    break;

            }
        }

        sortButton.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent_80));
        }

        // The slide-up animation plays only on the sort button, once, when the dialog is created.
        Animation slideInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up);
        sortButton.startAnimation(slideInAnimation);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.recordScreenViewForFirebaseAnalytics(this, "Shipment Sorting Dialog", this.getClass().getSimpleName());
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.normal, R.anim.topin);
    }

    @Override
    public void onClick(View view) {
        // Each group of three ids checks its own radio, clears the other six and sets the matching
        // key. For example, tapping the pickup city label checks pickupCityRadio and sets sortBy
        // to "PickupCity"; the choice is returned only when the sort button is pressed.
        switch (view.getId()) {

            case R.id.shipment_num_label:
            case R.id.shipment_num_layout:
            case R.id.shipment_num_radio:
                shipmentNumRadio.setChecked(true);
                pickupDateRadio.setChecked(false);
                pickupCityRadio.setChecked(false);
                deliveryCityRadio.setChecked(false);
                deliveryDateRadio.setChecked(false);
                senderNameRadio.setChecked(false);
                customerNameRadio.setChecked(false);
                sortBy = "ShipmentNum";
                break;

            case R.id.pickup_date_label:
            case R.id.pickup_date_layout:
            case R.id.pickup_date_radio:
                shipmentNumRadio.setChecked(false);
                pickupDateRadio.setChecked(true);
                deliveryDateRadio.setChecked(false);
                pickupCityRadio.setChecked(false);
                deliveryCityRadio.setChecked(false);
                senderNameRadio.setChecked(false);
                customerNameRadio.setChecked(false);
                sortBy = "ETD";
                break;

            case R.id.delivery_date_label:
            case R.id.delivery_date_layout:
            case R.id.delivery_date_radio:
                shipmentNumRadio.setChecked(false);
                pickupDateRadio.setChecked(false);
                deliveryDateRadio.setChecked(true);
                pickupCityRadio.setChecked(false);
                deliveryCityRadio.setChecked(false);
                senderNameRadio.setChecked(false);
                customerNameRadio.setChecked(false);
                sortBy = "ETA";
                break;

            case R.id.sender_name_label:
            case R.id.sender_name_layout:
            case R.id.sender_name_radio:
                shipmentNumRadio.setChecked(false);
                pickupDateRadio.setChecked(false);
                deliveryDateRadio.setChecked(false);
                pickupCityRadio.setChecked(false);
                deliveryCityRadio.setChecked(false);
                senderNameRadio.setChecked(true);
                customerNameRadio.setChecked(false);
                sortBy = "Sender";
                break;

            case R.id.customer_name_label:
            case R.id.customer_name_layout:
            case R.id.customer_name_radio:
                shipmentNumRadio.setChecked(false);
                pickupDateRadio.setChecked(false);
                deliveryDateRadio.setChecked(false);
                pickupCityRadio.setChecked(false);
                deliveryCityRadio.setChecked(false);
                senderNameRadio.setChecked(false);
                customerNameRadio.setChecked(true);
                sortBy = "Customer";
                break;

            case R.id.pickup_city_label:
            case R.id.pickup_city_layout:
            case R.id.pickup_city_radio:
                shipmentNumRadio.setChecked(false);
                pickupDateRadio.setChecked(false);
                deliveryDateRadio.setChecked(false);
                pickupCityRadio.setChecked(true);
                deliveryCityRadio.setChecked(false);
                senderNameRadio.setChecked(false);
                customerNameRadio.setChecked(false);
                sortBy = "PickupCity";
                break;

            case R.id.delivery_city_label:
            case R.id.delivery_city_layout:
            case R.id.delivery_city_radio:
                shipmentNumRadio.setChecked(false);
                pickupDateRadio.setChecked(false);
                deliveryDateRadio.setChecked(false);
                pickupCityRadio.setChecked(false);
                deliveryCityRadio.setChecked(true);
                senderNameRadio.setChecked(false);
                customerNameRadio.setChecked(false);
                sortBy = "DeliveryCity";
                break;

            case R.id.sort_button:
                // When no key is set, a localized toast is shown and the dialog stays open.
                if (sortBy.equals("")) {
                    Toast.makeText(OPSortDialogActivity.this, OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("select_sort_option_toast"), Toast.LENGTH_SHORT).show();
                } else {
                    System.out.println("IKT-sortBy: " + sortBy);
                    Intent intent = new Intent();
                    // The caller reads the chosen key from the "sortBy" extra together with
                    // RESULT_OK.
                    intent.putExtra("sortBy", sortBy);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    overridePendingTransition(R.anim.normal, R.anim.topin);
                }
                break;
        }
    }

}
