/*
 * Shows the locally stored queue of pending events as a list and keeps it current while the screen
 * is open. onCreate hides every content view, builds an adapter over the shared queueList and
 * fills it once from OPDatabaseHandler. The activity registers itself with the OPQueueHandler
 * singleton, and each status callback re-reads the database into the same list. It clears that
 * registration in onDestroy. Each row shows a localized event name, the creation time with a
 * coarse age, the shipment number and a spinner while the entry is processing.
 */
package com.zalritra.delivery;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventQueueActivity extends Activity implements OPQueueHandler.OPQueueUpdateStatusListener {
    /**
     * The adapter holds this same list instance, so refreshes mutate it in place with clear/addAll
     * instead of replacing it; a new list assigned here would not reach the adapter.
     */
    private List<HashMap<String, String>> queueList = new ArrayList<>();
    private QueueEventListAdapter adapter;
    private ListView queueListView;
    private ProgressBar mProgressbar;
    private ImageView noQueueImageView;
    private TextView noQueueLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the platform throws when the
        // feature is requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_queue_layout);

        MainApplication.getInstance().addActivity(this);

        Typeface font = Typeface.createFromAsset(getAssets(), "HurmeGeometricSans-Bold.ttf");
        Button backBtn = (Button) findViewById(R.id.queue_back_button);

        mProgressbar = (ProgressBar) findViewById(R.id.progress_bar);

        TextView titleLabel = (TextView) findViewById(R.id.queued_event_title);
        titleLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queued_event_title"));
        titleLabel.setTypeface(font);

        TextView filterTxt = (TextView)findViewById(R.id.queue_text_label);
        filterTxt.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_text_label"));

        // Registration is paired with the null reset in onDestroy; from here on
        // onQueueStatusUpdated may reload the list at any time while the activity exists.
        OPQueueHandler.getInstance().setQueueStatusChangeListener(this);

        queueListView = (ListView) findViewById(R.id.queue_listview);
        noQueueImageView = (ImageView) findViewById(R.id.no_queue_imageview);
        noQueueLabel = (TextView) findViewById(R.id.no_queue_label);

        noQueueLabel.setText(OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_not_available_label"));

        // All four content views start hidden; setupQueueList then shows either the list or the
        // empty-state image and label, and the progress bar stays hidden in both branches.
        mProgressbar.setVisibility(View.GONE);
        noQueueImageView.setVisibility(View.GONE);
        noQueueLabel.setVisibility(View.GONE);
        queueListView.setVisibility(View.GONE);

        // The fromMain extra chooses both the icon here and the exit animation in
        // proceedBackNavigation, so the two checks must stay in step.
        if (getIntent().hasExtra("fromMain")) {
            backBtn.setBackgroundResource(R.drawable.button_close_b);
        } else {
            backBtn.setBackgroundResource(R.drawable.button_back);
        }
        backBtn.setOnClickListener(clickListener);

        adapter = new QueueEventListAdapter(EventQueueActivity.this, R.layout.queue_list_item, queueList);
        queueListView.setAdapter(adapter);

        // First fill of the list; later fills come only through onQueueStatusUpdated.
        setupQueueList();


    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.recordScreenViewForFirebaseAnalytics(this, "Event Queue", this.getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared before super.onDestroy so the singleton handler no longer calls
        // back into, or keeps a reference to, this finished activity.
        OPQueueHandler.getInstance().setQueueStatusChangeListener(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key takes the same finish-plus-animation path as the on-screen back
        // button.
        proceedBackNavigation();
    }

    private boolean isOnline() {
        String type = SystemUtils.getNetworkType(this);
        // Returns false only when SystemUtils reports the type string "0"; any other value,
        // including an unrecognized one, counts as online.
        return (!"0".equals(type));
    }

    private void proceedBackNavigation() {
        // overridePendingTransition is called right after finish so the chosen pair applies to
        // this exit: a screen opened from main leaves with the top-in pair, any other with the
        // push-right pair.
        finish();
        if (getIntent().hasExtra("fromMain")) {
            overridePendingTransition(R.anim.normal, R.anim.topin);
        } else {
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    private void setupQueueList() {
        // Each call re-reads the full queue from the database; rows are replaced wholesale, so a
        // row that left the queue disappears on the next update.
        List<HashMap<String, String>> temp_queue_list = OPDatabaseHandler.getInstance(getApplicationContext()).getQueueListForView();
        // Only a non-empty result replaces the list contents and notifies the adapter;
        // notifyDataSetChanged is what makes the ListView redraw after the in-place change.
        if (temp_queue_list.size() > 0) {
            queueList.clear();
            queueList.addAll(temp_queue_list);

            adapter.notifyDataSetChanged();

            queueListView.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);
            noQueueImageView.setVisibility(View.GONE);
            noQueueLabel.setVisibility(View.GONE);
        } else {
            // The empty branch leaves queueList and the adapter as they were and only swaps the
            // list view for the empty-state image and label.
            queueListView.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.GONE);
            noQueueImageView.setVisibility(View.VISIBLE);
            noQueueLabel.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onQueueStatusUpdated() {
        setupQueueList();
    }

    /**
     * Binds one row per HashMap in the shared list; getItemId returns the position, so ids are not
     * stable across reloads.
     */
    private class QueueEventListAdapter extends BaseAdapter {
        private Context mContext;
        private List<HashMap<String, String>> mObjectList;
        private int mResource;

        QueueEventListAdapter(Context context, int resource, List<HashMap<String, String>> objectList) {
            mContext = context;
            mObjectList = objectList;
            mResource = resource;
        }

        @Override
        public int getCount() {
            if (mObjectList != null) {
                return mObjectList.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if (mObjectList != null) {
                return mObjectList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row keeps its DetailViewHolder in its tag, so findViewById runs only when
            // a row is first inflated.
            DetailViewHolder holder;
            View rowView = view;
            if (view == null) {
                // The cast requires mContext to be an Activity; the only construction here passes
                // EventQueueActivity.this.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                rowView = inflater.inflate(mResource, parent, false);
                holder = new DetailViewHolder();
                holder.dateLabel = (TextView) rowView.findViewById(R.id.queue_date_label);
                holder.queueLabel = (TextView) rowView.findViewById(R.id.queue_name_label);
                holder.queueProgressBar = (ProgressBar) rowView.findViewById(R.id.process_queue_progressbar);
                holder.shipmentNumberLabel = (TextView) rowView.findViewById(R.id.shipment_number_label);
                rowView.setTag(holder);
            } else {
                holder = (DetailViewHolder) view.getTag();
            }

            // Each row map is expected to hold the string keys tag, created_date, status and
            // shipment_number.
            HashMap object = mObjectList.get(position);

            Date d = new Date();

            // The current time is formatted with the same pattern that created_date takes once its
            // "T" becomes a space, so getTimeDiff gets two strings of one form.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String currentDate = sdf.format(d);

            holder.queueLabel.setText(getQueueName((String) object.get("tag")));
            String trans_date = (String) object.get("created_date");
            String newdate = trans_date.replace("T", " ");

            // created_date must contain a "T": the part before it goes through
            // Utils.getHumanReadableDateFormat and the part after it is shown as is; without a
            // "T", mstrings[1] throws ArrayIndexOutOfBoundsException.
            String[] mstrings = trans_date.split("T");
            String mDate = Utils.getHumanReadableDateFormat(mstrings[0], EventQueueActivity.this);
            int diff = Utils.getTimeDiff(newdate, currentDate);

            long seconds = (diff % 60) / 60;
            // The divisions treat diff as seconds: for diff = 7500, days = 0, hours = 7500 / 3600
            // = 2 and minutes = (7500 % 3600) / 60 = 5, so the label reads "(2 <text_hours>)".
            long minutes = (diff % 3600) / 60;
            long hours = (diff % 86400) / 3600;
            long days = diff / 86400;

            String specDate = "";
            // The checks run from the largest unit down, and only the first unit with a value of
            // at least 1 is shown, so the smaller units are dropped.
            if (days >= 1) {
                specDate = "(" + String.valueOf((int) days) + " " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_days") + ")";
            } else if (hours >= 1) {
                specDate = "(" + String.valueOf((int) hours) + " " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_hours") + ")";
            } else if (minutes >= 1) {
                specDate = "(" + String.valueOf((int) minutes) + " " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_minutes") + ")";
            } else if (seconds >= 1) {
                specDate = "(" + String.valueOf((int) seconds) + " " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_seconds") + ")";
            } else {
                // When no unit reaches 1, the raw diff is printed with the seconds label, e.g.
                // diff = 42 gives "(42 <text_seconds>)".
                specDate = "(" + String.valueOf(diff) + " " + OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("text_seconds") + ")";
            }

            // The label is the readable date, the raw time part after "T" and the age in brackets,
            // separated by spaces.
            holder.dateLabel.setText(mDate + " " + mstrings[1] + " " + specDate);

            // The status value must not be null; only the exact string "processing" shows the
            // row's spinner, and any other status hides it.
            if (((String)object.get("status")).equals("processing")) {
                holder.queueProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.queueProgressBar.setVisibility(View.GONE);
            }

            System.out.println("IKT-shipment numbre: " + (String) object.get("shipment_number"));
            holder.shipmentNumberLabel.setText((String) object.get("shipment_number"));

            return rowView;
        }

        /**
         * Maps a stored tag to a localized title; any tag not listed falls to queue_other_event. A
         * null tag makes the String switch throw NullPointerException.
         */
        private String getQueueName(String tag) {
            String queueTitle = "";

            switch (tag) {
                case "event_loading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_loading_event");
                    break;
                case "event_unloading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_unloading_event");
                    break;
                case "event_finish_unloading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_finish_unloading_event");
                    break;
                case "event_stop_loading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_stop_loading_event");
                    break;
                case "milkrun_event_loading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_loading_event");
                    break;
                case "milkrun_event_unloading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_unloading_event");
                    break;
                case "milkrun_event_finish_unloading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_finish_unloading_event");
                    break;
                case "milkrun_event_stop_loading":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_stop_loading_event");
                    break;
                case "deliver_milkrun_shipment_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_delivery");
                    break;
                case "pickup_milkrun_shipment_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_pickup");
                    break;
                case "updateShipment":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_delivery_submission");
                    break;
                case "pickupShipment":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_pickup_submission");
                    break;
                case "deletePicRequest":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_delete_photo");
                    break;
                case "uploadFileRequest":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_upload_photo");
                    break;
                case "milkrun_delete_delivery_file_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_delivery_photo_delete");
                    break;
                case "delete_delivery_file_request_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_delete_delivery_photo");
                    break;
                case "milkrun_delete_pickup_file_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_pickup_photo_delete");
                    break;
                case "delete_pickup_file_request_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_delete_pickup_photo");
                    break;
                case "milkrun_delete_file_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_photo_delete");
                    break;
                case "picture_upload_delivery_milkrun_shipment_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_delivery_photo_upload");
                    break;
                case "upload_delivery_file_request_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_upload_delivery_photo");
                    break;
                case "picture_upload_pickup_milkrun_shipment_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_pickup_photo_upload");
                    break;
                case "upload_pickup_file_request_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_upload_pickup_photo");
                    break;
                case "shipment_sensor_update":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_sensor_data_upload");
                    break;
                case "picture_upload_milkrun_shipment_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_multi_drop_photo_upload");
                    break;
                case "sensor_tag_assignment":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("Sensor Tag Assignment");
                    break;
                case "submitLaTLngQueue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_location_ping");
                    break;
                // undeliverable queue
                case "submit_undeliverable_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_undeliverable_event");
                    break;
                    // sku photo
                case "upload_delivery_file_sku_request_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_upload_delivery_sku_photo");
                    break;
                case "upload_pickup_file_sku_request_queue":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_upload_pickup_sku_photo");
                    break;
                // epod 2.0
                case "epod_2_submit_delivery":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_sku_delivery_submission");
                    break;
                case "epod_2_submit_pickup":
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_sku_pickup_submission");
                    break;
                default:
                    queueTitle = OPLanguageHandler.getInstance(getApplicationContext()).getStringValue("queue_other_event");
                    break;
            }

            return queueTitle;
        }
    }

    /**
     * One shared listener checks the view id; only the back button is handled, and it uses the
     * same exit path as the back key.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.queue_back_button) {
                proceedBackNavigation();
            }
        }
    };

    /**
     * Caches a row's child views; it is stored as the row's tag and read back in getView.
     */
    private static class DetailViewHolder {
        TextView queueLabel;
        TextView dateLabel;
        ProgressBar queueProgressBar;
        TextView shipmentNumberLabel;
    }
}
