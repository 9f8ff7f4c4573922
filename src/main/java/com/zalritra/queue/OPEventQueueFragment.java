/*
 * Shows the entries of a local work queue as a list. Each row gives a localized task name, the
 * creation time with an elapsed-time suffix, a spinner while the entry's status is processing, and
 * a shipment number. onCreateView builds the views and an adapter that shares the fragment's
 * queueList, then fills that list from the database handler. onQueueStatusUpdated repeats the same
 * reload whenever the queue handler reports a change. The fragment registers as that handler's
 * listener when its view is created and unregisters in onDestroyView, so reloads only run while
 * the views exist.
 */
package com.zalritra.queue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalritra.delivery.R;
import com.zalritra.delivery.Utils;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPQueueHandler;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OPEventQueueFragment extends Fragment implements OPQueueHandler.OPQueueUpdateStatusListener {
    private static final String LOGTAG = "OPEventQueueFragment";

    private QueueEventListAdapter adapter;
    /**
     * Row data shared by reference with the adapter: setupQueueList replaces its contents in
     * place, so the adapter sees new rows without being rebuilt. Each map is one queue entry, read
     * by the keys tag, created_date, status and shipment_number.
     */
    private List<HashMap<String,String>> queueList = new ArrayList<>();

    private ProgressBar mProgressbar;
    private ListView queueListView;
    private ImageView noQueueImageView;
    private TextView noQueueLabel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_queue_event, container, false);
        mProgressbar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        // Registered before the first load so any later queue change triggers setupQueueList;
        // cleared again in onDestroyView because setupQueueList touches the views created here.
        OPQueueHandler.getInstance().setQueueStatusChangeListener(this);

        queueListView = (ListView) rootView.findViewById(R.id.queue_listview);
        noQueueImageView = (ImageView) rootView.findViewById(R.id.no_queue_imageview);
        noQueueLabel = (TextView) rootView.findViewById(R.id.no_queue_label);
        noQueueLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("queue_not_available_label"));

        // default setting
        mProgressbar.setVisibility(View.GONE);
        // All four views start hidden; setupQueueList below then shows either the list or the
        // empty-state image and label, and the progress bar stays hidden in both branches.
        noQueueImageView.setVisibility(View.GONE);
        noQueueLabel.setVisibility(View.GONE);
        queueListView.setVisibility(View.GONE);

        // The adapter keeps this same list instance, which is why setupQueueList must clear and
        // refill queueList rather than assign a new list.
        adapter = new QueueEventListAdapter(getContext(), R.layout.queue_list_item, queueList);
        queueListView.setAdapter(adapter);
        setupQueueList();

        return rootView;
    }


    @Override
    public void onDestroyView() {
        // Unregistering before the views go away stops a queue callback from calling
        // setupQueueList on views that belong to a destroyed layout.
        OPQueueHandler.getInstance().setQueueStatusChangeListener(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Null when the static lookup failed, in which case nothing is reset.
        if (sChildFragmentManagerField != null) {
            try {
                // Sets the child fragment manager field of this instance to null by reflection;
                // any failure is only logged, so detaching always completes.
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e(LOGTAG, "Error setting mChildFragmentManager field", e);
            }
        }
    }

    /**
     * Reloads the rows from the database handler and toggles between the list and the empty state;
     * called on view creation and on every queue status callback.
     */
    private void setupQueueList() {
        List<HashMap<String,String>> queuesFromDB = OPDatabaseHandler.getInstance(getContext()).getQueueListForView();
        // On an empty result queueList is left untouched, so stale rows stay in the adapter but
        // the list view is hidden behind the empty-state image and label.
        if(queuesFromDB.size() > 0){
            queueList.clear();
            queueList.addAll(queuesFromDB);
            adapter.notifyDataSetChanged();
            // show the listview
            queueListView.setVisibility(View.VISIBLE);
            mProgressbar.setVisibility(View.GONE);
            noQueueImageView.setVisibility(View.GONE);
            noQueueLabel.setVisibility(View.GONE);
        }else{
            queueListView.setVisibility(View.GONE);
            mProgressbar.setVisibility(View.GONE);
            noQueueImageView.setVisibility(View.VISIBLE);
            noQueueLabel.setVisibility(View.VISIBLE);
        }

    }



    /**
     * Caches the row's child views on the row via setTag, so recycled rows skip the findViewById
     * lookups.
     */
    private static class DetailViewHolder{
        TextView queueLabel;
        TextView dateLabel;
        ProgressBar queueProgressBar;
        TextView shipmentNumberLabel;
    }

    private class QueueEventListAdapter extends BaseAdapter{

        private Context mContext;
        private List<HashMap<String,String>> mObjectList;
        private int mResource;

        QueueEventListAdapter(Context _context, int _resource, List<HashMap<String,String>> _queueList){
            mContext = _context;
            mObjectList = _queueList;
            mResource = _resource;
        }


        @Override
        public int getCount() {
            // A null list is treated as empty; in this fragment the list is always the non-null
            // queueList.
            if (mObjectList != null)
                return mObjectList.size();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            if(mObjectList != null)
                return mObjectList.get(position);
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads that change row
            // order.
            return position;
        }

        // get the view
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rootView = convertView;

            DetailViewHolder holder;

            // A null convertView means no recycled row is available: inflate one and attach a new
            // holder. Otherwise the holder stored earlier by setTag is reused.
            if(convertView == null){
                // The cast requires the Context given to the constructor to be an Activity;
                // onCreateView passes getContext().
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                rootView = inflater.inflate(mResource, parent, false);

                holder = new DetailViewHolder();
                holder.dateLabel = (TextView) rootView.findViewById(R.id.queue_date_label);
                holder.queueLabel = (TextView) rootView.findViewById(R.id.queue_name_label);
                holder.queueProgressBar = (ProgressBar) rootView.findViewById(R.id.process_queue_progressbar);
                holder.shipmentNumberLabel = (TextView) rootView.findViewById(R.id.shipment_number_label);

                rootView.setTag(holder);

            }else{
                holder = (DetailViewHolder) rootView.getTag();
            }

            // Unlike getCount and getItem this reads mObjectList without a null check, relying on
            // the list always being set.
            HashMap<String,String> queue = mObjectList.get(position);


            Date currentDate = new Date();
            String pattern = "yyyy-MM-dd HH:mm:ss";
            // The current time is formatted with the same pattern the spaced created_date uses, so
            // getTimeDiff receives two strings of one shape.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
            String currentDateString = simpleDateFormat.format(currentDate);

            // set the label
            holder.queueLabel.setText(getQueueName(queue.get("tag")));

            // set the date
            String createdDate = queue.get("created_date");

            // replace the ISO "T" separator with a space for the time difference
            String createdDateSpaced = createdDate.replace("T", " ");


            // created_date must contain a "T": sep[0] becomes the date part shown in readable form
            // and sep[1] the time part, and without a "T" sep[1] throws.
            String sep[] = createdDate.split("T");
            String dateStr = Utils.getHumanReadableDateFormat(sep[0], getContext());

            // The divisors below treat this difference as seconds. For example, 3725 gives 0 days,
            // 3725 % 86400 / 3600 = 1 hour and 3725 % 3600 / 60 = 2 minutes.
            int difference = Utils.getTimeDiff(createdDateSpaced, currentDateString);

            // split the difference into days, hours, minutes and seconds

            long numDays = difference / 86400;
            // Hours left after removing whole days; for 90061 this is 3661 / 3600 = 1 while
            // numDays is also 1.
            long numHours = (difference % 86400 / 3600);
            long numMin = (difference % 3600 / 60);
            long numSec = (difference % 60 / 60);

            String daysSuffix = "";

            // The cascade shows only the largest unit that is at least 1: 90061 gives "(1 " plus
            // the localized days text, and 3725 gives "(1 " plus the hours text.
            if (numDays >= 1){
                daysSuffix = "(" + String.valueOf((int) numDays) + " " +
                        OPLanguageHandler.getInstance(getContext()).getStringValue("text_days");
            } else {
                if (numHours >= 1){
                    daysSuffix = "(" + String.valueOf((int) numHours) + " " +
                            OPLanguageHandler.getInstance(getContext()).getStringValue("text_hours");
                } else {
                    if (numMin >= 1){
                        daysSuffix = "(" + String.valueOf((int) numMin) + " " +
                                OPLanguageHandler.getInstance(getContext()).getStringValue("text_minutes");
                    } else {
                        if (numSec >= 1){
                            daysSuffix = "(" + String.valueOf((int) numSec) + " " +
                                    OPLanguageHandler.getInstance(getContext()).getStringValue("text_seconds");

                        } else {
                            // The fallback prints the raw difference with the seconds text, e.g.
                            // "(45 " plus that text for a 45-second difference.
                            daysSuffix = "(" + String.valueOf(difference) + " " +
                                    OPLanguageHandler.getInstance(getContext()).getStringValue("text_seconds");
                        }
                    }
                }
            }

            // The closing parenthesis is appended once here so every branch above yields a
            // balanced suffix.
            daysSuffix += ")";

            // The row reads as the readable date, the raw time part and the suffix, e.g. the date
            // text then "10:15:00 (2 " plus the localized minutes text and ")".
            holder.dateLabel.setText(dateStr + " " + sep[1] + " " + daysSuffix);
            // set the status
            String status = queue.get("status");
            // status must be non-null; only the exact value "processing" shows the spinner, and
            // any other value hides it.
            if(status.equals("processing")){
                holder.queueProgressBar.setVisibility(View.VISIBLE);
            }else{
                holder.queueProgressBar.setVisibility(View.GONE);
            }

            // show shipment number
            System.out.println("IKT-shipment numbre: " + queue.get("shipment_number"));
            // The shipment number is shown as stored; a missing key yields null, which the
            // TextView displays as empty.
            holder.shipmentNumberLabel.setText(queue.get("shipment_number"));

            return rootView;
        }

        /**
         * Maps a queue tag to a localized label by key lookup. Unknown tags fall back to
         * queue_other_event, and a null tag throws at the switch because Java string switches call
         * hashCode.
         */
        private String getQueueName(String tag){
            String label;
            switch (tag){
                case "pickupShipment":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_pickup_submission");
                    break;
                case "updateShipment":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_delivery_submission");
                    break;
                case "deletePicRequest":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_delete_photo");
                    break;
                case "uploadFileRequest":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_upload_photo");
                    break;
                case "event_loading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_loading_event");
                    break;
                case "event_unloading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_unloading_event");
                    break;
                case "event_finish_unloading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_finish_unloading_event");
                    break;
                case "event_stop_loading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_stop_loading_event");
                    break;
                case "submitLaTLngQueue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_location_ping");
                    break;
                case "pickup_milkrun_shipment_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_pickup");
                    break;
                case "deliver_milkrun_shipment_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_delivery");
                    break;
                case "picture_upload_milkrun_shipment_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_photo_upload");
                    break;
                case "milkrun_delete_file_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_photo_delete");
                    break;
                case "milkrun_event_loading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_loading_event");
                    break;
                case "milkrun_event_unloading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_unloading_event");
                    break;
                case "milkrun_event_finish_unloading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_finish_unloading_event");
                    break;
                case "milkrun_event_stop_loading":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_stop_loading_event");
                    break;
                case "sensor_tag_assignment":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("Sensor Tag Assignment");
                    break;
                case "shipment_sensor_update":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_sensor_data_upload");
                    break;
                case "upload_pickup_file_request_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_upload_pickup_photo");
                    break;
                case "upload_delivery_file_request_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_upload_delivery_photo");
                    break;
                case "delete_pickup_file_request_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_delete_pickup_photo");
                    break;
                case "delete_delivery_file_request_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_delete_delivery_photo");
                    break;
                case "submit_undeliverable_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_undeliverable_event");
                    break;
                case "upload_pickup_file_sku_request_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_upload_pickup_sku_photo");
                    break;
                case "upload_delivery_file_sku_request_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_upload_delivery_sku_photo");
                    break;
                case "picture_upload_pickup_milkrun_shipment_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_pickup_photo_upload");
                    break;
                case "picture_upload_delivery_milkrun_shipment_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_delivery_photo_upload");
                    break;
                case "milkrun_delete_pickup_file_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_pickup_photo_delete");
                    break;
                case "milkrun_delete_delivery_file_queue":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_multi_drop_delivery_photo_delete");
                    break;
                case "epod_2_submit_pickup":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_sku_pickup_submission");
                    break;
                case "epod_2_submit_delivery":
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_sku_delivery_submission");
                    break;
                default:
                    label = OPLanguageHandler.getInstance(getContext()).getStringValue("queue_other_event");
                    break;
            }

            return label;
        }
    }

    // reflective handle on Fragment.mChildFragmentManager, cleared in onDetach
    private static Field sChildFragmentManagerField;

    static {
        Field f = null;
        try {
            // Runs once when the class loads. setAccessible opens the private field for the
            // reflective set in onDetach.
            f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e(LOGTAG, "Error getting mChildFragmentManager field", e);
        }
        // Stays null if the field does not exist, which onDetach checks before using it.
        sChildFragmentManagerField = f;
    }



    /*
    delegate on the OPQueueHandler. If there is a change in the queue status
    this method will be invoked to update the view
     */
    @Override
    public void onQueueStatusUpdated() {
        // Rebuilds the rows from the database in full, which also switches to the empty state if
        // the queue has drained.
        setupQueueList(); // reload the queue list
    }
}
