/*
 * Binds a mixed list of untyped elements to ListView rows, choosing a layout by the runtime type
 * of each element in the shared itemList. Single shipments and milk-run groups share one row
 * layout. On each bind its container is cleared and refilled, either with an acknowledge strip or
 * with one child row per shipment. Hide/cancel, load-more, empty-state and dummy elements inflate
 * their own layouts fresh each time. Clicks go to whichever of the two shipment listeners is set,
 * and load-more clicks go to their own listener. The hide and cancel buttons edit itemList in
 * place, then call notifyDataSetChanged.
 */
package com.zalritra.delivery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritra.bean.DummyItem;
import com.zalritra.bean.HideAndCancelItem;
import com.zalritra.bean.LoadMoreItem;
import com.zalritra.bean.OPNoShipmentInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.utils.ShipmentUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The caller owns the order and content of the element list; getView only reads the type of each
 * element and never sorts or filters it.
 */
public class MilkRunListViewAdapterV2 extends BaseAdapter {


    /**
     * Used for every inflation, for the typeface asset, and to reach the language and database
     * singletons.
     */
    private Context mContext;
    /**
     * Supplied from outside and attached only to delivered shipment rows while swiping is enabled;
     * other rows get a null touch listener.
     */
    private View.OnTouchListener mTouchListener;

    /**
     * Holds the views of the most recently bound load-more row and is overwritten on each such
     * bind, so the click handler always acts on the latest one.
     */
    private TextView loadMore;
    private ProgressBar progressBar;
    /**
     * Created once in the constructor and reused for every label, so no row loads the asset
     * itself.
     */
    private Typeface hurmeBoldFace;
    private MilkrunLoadMoreClickListener milkrunLoadMoreClickListener;
    private ShipmentItemListener shipmentItemListener;
    private ShipmentSearchItemListener searchItemListener;
    /**
     * The list is kept by reference, not copied, so the hide and cancel buttons change the
     * caller's own list.
     */
    private List<Object> itemList;
    private boolean swipeEnabled = true, animationEnabled = true;
    /**
     * Starts at -1 so that position 0 counts as moving down. For example, going from position 4 to
     * 5 plays up_from_bottom, and going back from 5 to 3 plays down_from_top.
     */
    private int lastPosition = -1;


    /**
     * Stores the given list as is. The bold typeface is read from the app assets here, once per
     * adapter.
     */
    public MilkRunListViewAdapterV2(Context context, List<Object> list) {
        this.mContext = context;
        this.itemList = list;
        hurmeBoldFace = Typeface.createFromAsset(context.getAssets(),
                "HurmeGeometricSans-Bold.ttf");
    }



    public void setShipmentItemListener(ShipmentItemListener shipmentItemListener) {
        this.shipmentItemListener = shipmentItemListener;
    }

    public void setSearchItemListener(ShipmentSearchItemListener searchItemListener) {
        this.searchItemListener = searchItemListener;
    }

    public void setMilkrunLoadMoreClickListener(MilkrunLoadMoreClickListener listener) {
        this.milkrunLoadMoreClickListener = listener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.mTouchListener = touchListener;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }

    /**
     * Only swaps the reference and does not call notifyDataSetChanged itself, so the caller must
     * do that for the list to redraw.
     */
    public void setDatas(List<Object> data) {
        this.itemList = data;
    }

    /**
     * Reads itemList directly, so the list must be non-null whenever the ListView asks for the
     * count.
     */
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        if (itemList != null) {
            return itemList.get(position);
        }
        return null;
    }

    /**
     * Ids equal positions. An element's id therefore shifts whenever an element ahead of it is
     * removed, as the hide button does.
     */
    public long getItemId(int position) {
        return position;
    }


    /**
     * Empty-state rows can't be clicked or selected; every other element type is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return !(itemList.get(position) instanceof OPNoShipmentInfo);
    }

    /**
     * The lint suppression covers inflating with a null parent, which discards the root layout
     * params of each inflated row.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object obj = itemList.get(position);
        View view = convertView;
        final ShipmentItemHolder holder;
        // The shipment row holder is reused only when convertView carries a ShipmentItemHolder
        // tag. A recycled load-more or empty-state view has no such tag, so a new row is inflated
        // instead.
        if (obj instanceof ShipmentInfo) {
            final ShipmentInfo item = (ShipmentInfo) obj;
            if (convertView == null) {
                holder = new ShipmentItemHolder();
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                view = mInflater.inflate(R.layout.pop_item_layout_v2, null);

                holder.addressLabel = (TextView) view.findViewById(R.id.address_label);
                holder.subtitleLabel = (TextView) view.findViewById(R.id.subtitle_label);
                holder.dayLabel = (TextView) view.findViewById(R.id.day_label);
                holder.dateLabel = (TextView) view.findViewById(R.id.date_label);
                holder.containerLayout = (LinearLayout) view.findViewById(R.id.shipment_item_container);

                view.setTag(holder);
            } else {
                Object tagObject = convertView.getTag();
                if (tagObject instanceof ShipmentItemHolder) {
                    holder = (ShipmentItemHolder) tagObject;
                    view = convertView;
                } else {
                    holder = new ShipmentItemHolder();
                    LayoutInflater mInflater = LayoutInflater.from(mContext);
                    view = mInflater.inflate(R.layout.pop_item_layout_v2, null);

                    holder.addressLabel = (TextView) view.findViewById(R.id.address_label);
                    holder.subtitleLabel = (TextView) view.findViewById(R.id.subtitle_label);
                    holder.dayLabel = (TextView) view.findViewById(R.id.day_label);
                    holder.dateLabel = (TextView) view.findViewById(R.id.date_label);
                    holder.containerLayout = (LinearLayout) view.findViewById(R.id.shipment_item_container);

                    view.setTag(holder);
                }

            }

            // The subtitle is hidden here because a recycled view may come from a milk-run row
            // that showed it.
            holder.subtitleLabel.setTypeface(hurmeBoldFace);
            holder.subtitleLabel.setVisibility(View.GONE);
            holder.addressLabel.setText(getShipmentAddress(item));
            holder.addressLabel.setTypeface(hurmeBoldFace);

            // Both labels are set only when the helper returns a day and a date. An empty list,
            // from a missing or unparseable date, leaves the labels untouched.
            List<String> datesFormatted = getDayAndDateFormatted(item);
            if (datesFormatted.size() > 1) {
                holder.dayLabel.setText(datesFormatted.get(0));
                holder.dateLabel.setText(datesFormatted.get(1));
            }

            // Children are rebuilt on every bind. Without clearing, a recycled row would keep the
            // children added for earlier elements.
            holder.containerLayout.removeAllViews();

            // The strip appears only when all three hold: status is exactly "ETD", acknowledgment
            // is required, and it is not yet given. The status must be non-null, since equals is
            // called on it.
            if (item.getShipmentStatus().equals("ETD")
                    && item.isAcknowledgeRequired()
                    && !item.isAcknowledged()) {
                ShipmentItemAcceptHolder acceptHolder = new ShipmentItemAcceptHolder();
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                View acceptView = mInflater.inflate(R.layout.pop_item_shipment_accept, null);

                acceptHolder.acceptLabel = (TextView) acceptView.findViewById(R.id.accept_label);
                // The strip text includes the shipment number, so each single-shipment strip names
                // its own shipment.
                acceptHolder.acceptLabel.setText("ACKNOWLEDGE " + item.getShipmentNumber());

                // Both listeners are notified if both are set, the shipment listener first and the
                // search listener second.
                acceptHolder.acceptLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shipmentItemListener != null) {
                            shipmentItemListener.onShipmentAcceptButtonClicked(item);
                        }
                        if (searchItemListener != null) {
                            searchItemListener.onShipmentAcceptButtonClicked(item);
                        }
                    }
                });

                holder.containerLayout.addView(acceptView);
            } else {
                ShipmentItemChildHolder itemChildHolder = new ShipmentItemChildHolder();
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                View childView = mInflater.inflate(R.layout.pop_item_shipment, null);

                itemChildHolder.shipmentNbrLabel = (TextView) childView.findViewById(R.id.shipment_nbr_label);
                itemChildHolder.shipmentNbrLayout = (RelativeLayout) childView.findViewById(R.id.shipment_nbr_layout);
                itemChildHolder.routeLayout = (RelativeLayout) childView.findViewById(R.id.route_layout);
                itemChildHolder.infoIcon = (TextView) childView.findViewById(R.id.info_icon);

                // The badge prefers the leg number, then a non-zero sequence number, then "i". For
                // example, leg 0 with sequence 3 shows "3", and leg 0 with sequence 0 shows "i".
                if (item.getLegNbr() != 0) {
                    itemChildHolder.infoIcon.setText(String.valueOf(item.getLegNbr()));
                } else {
                    String sequenceNum = String.valueOf(item.getSequenceNum());
                    if (!sequenceNum.equals("0") && !sequenceNum.equals("")) {
                        itemChildHolder.infoIcon.setText(sequenceNum);
                    } else {
                        itemChildHolder.infoIcon.setText("i");
                    }
                }

                itemChildHolder.shipmentNbrLabel.setText(item.getShipmentNumber());

                holder.containerLayout.addView(childView);

                // The number area and the route area are separate click targets, each forwarding
                // the same captured item to a different callback.
                itemChildHolder.shipmentNbrLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shipmentItemListener != null) {
                            shipmentItemListener.onShipmentItemChildClicked(item);
                        }
                        if (searchItemListener != null) {
                            searchItemListener.onShipmentItemChildClicked(item);
                        }
                    }
                });

                itemChildHolder.routeLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shipmentItemListener != null) {
                            shipmentItemListener.onShipmentItemRouteClicked(item);
                        }
                        if (searchItemListener != null) {
                            searchItemListener.onShipmentItemRouteClicked(item);
                        }
                    }
                });
            }

            // The swipe touch listener is attached only to delivered shipments. Other rows clear
            // it, so a recycled view does not keep a listener from an earlier delivered row.
            if (swipeEnabled && "DELIVERED".equals(item.getShipmentStatus())) {
                if (mTouchListener != null) {
                    view.setOnTouchListener(mTouchListener);
                }
            } else {
                view.setOnTouchListener(null);
            }


        } else if (obj instanceof ShipmentInfoMilkRun) {
            // Milk-run groups reuse the single-shipment row layout and holder, so a recycled view
            // works for either type.
            final ShipmentInfoMilkRun milkRunItem = (ShipmentInfoMilkRun) obj;

            if (convertView == null) {
                holder = new ShipmentItemHolder();
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                view = mInflater.inflate(R.layout.pop_item_layout_v2, null);

                holder.addressLabel = (TextView) view.findViewById(R.id.address_label);
                holder.subtitleLabel = (TextView) view.findViewById(R.id.subtitle_label);
                holder.dayLabel = (TextView) view.findViewById(R.id.day_label);
                holder.dateLabel = (TextView) view.findViewById(R.id.date_label);
                holder.containerLayout = (LinearLayout) view.findViewById(R.id.shipment_item_container);

                view.setTag(holder);
            } else {
                Object tagObject = convertView.getTag();
                if (tagObject instanceof ShipmentItemHolder) {
                    holder = (ShipmentItemHolder) tagObject;
                    view = convertView;
                } else {
                    holder = new ShipmentItemHolder();
                    LayoutInflater mInflater = LayoutInflater.from(mContext);
                    view = mInflater.inflate(R.layout.pop_item_layout_v2, null);

                    holder.addressLabel = (TextView) view.findViewById(R.id.address_label);
                    holder.subtitleLabel = (TextView) view.findViewById(R.id.subtitle_label);
                    holder.dayLabel = (TextView) view.findViewById(R.id.day_label);
                    holder.dateLabel = (TextView) view.findViewById(R.id.date_label);
                    holder.containerLayout = (LinearLayout) view.findViewById(R.id.shipment_item_container);

                    view.setTag(holder);
                }
            }

            // Milk-run rows never swipe. Clearing the listener also removes one left on this view
            // by an earlier delivered row.
            view.setOnTouchListener(null);
            // Day and date come from the first sub-shipment, so the group's shipment list must be
            // non-empty.
            List<String> datesFormatted = getDayAndDateFormatted(milkRunItem);
            if (datesFormatted.size() > 1) {
                holder.dayLabel.setText(datesFormatted.get(0));
                holder.dateLabel.setText(datesFormatted.get(1));
            }


            holder.containerLayout.removeAllViews();

            // The group shows one strip if its own status is "ETD" and any sub-shipment still
            // needs acknowledging. For example, in a group of three where only the second is
            // unacknowledged "ETD", the strip still replaces all child rows.
            if (milkRunItem.getShipmentStatus().equals("ETD") && isAcknowledgeRequired(milkRunItem)) {
                ShipmentItemAcceptHolder acceptHolder = new ShipmentItemAcceptHolder();
                LayoutInflater mInflater = LayoutInflater.from(mContext);
                View acceptView = mInflater.inflate(R.layout.pop_item_shipment_accept, null);

                acceptHolder.acceptLabel = (TextView) acceptView.findViewById(R.id.accept_label);
                acceptHolder.acceptLabel.setText("ACKNOWLEDGE MILKRUN");

                acceptHolder.acceptLabel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shipmentItemListener != null) {
                            shipmentItemListener.onShipmentMilkrunAcceptButtonClicked(milkRunItem);
                        }
                        if (searchItemListener != null) {
                            searchItemListener.onShipmentMilkrunAcceptButtonClicked(milkRunItem);
                        }
                    }
                });
                holder.containerLayout.addView(acceptView);
            } else {
                // Each sub-shipment gets its own child view and listeners, and the listeners
                // capture that subItem rather than the group.
                for (final ShipmentInfo subItem : milkRunItem.getMilkRunShipmentList()) {
                    ShipmentItemChildHolder itemChildHolder = new ShipmentItemChildHolder();
                    LayoutInflater mInflater = LayoutInflater.from(mContext);
                    View childView = mInflater.inflate(R.layout.pop_item_shipment, null);

                    itemChildHolder.shipmentNbrLabel = (TextView) childView.findViewById(R.id.shipment_nbr_label);
                    itemChildHolder.shipmentNbrLayout = (RelativeLayout) childView.findViewById(R.id.shipment_nbr_layout);
                    itemChildHolder.routeLayout = (RelativeLayout) childView.findViewById(R.id.route_layout);
                    itemChildHolder.infoIcon = (TextView) childView.findViewById(R.id.info_icon);

                    // The badge rule is the same as for single shipments: leg number, then a
                    // non-zero sequence number, then "i".
                    itemChildHolder.shipmentNbrLabel.setText(subItem.getShipmentNumber());
                    if (subItem.getLegNbr() != 0) {
                        itemChildHolder.infoIcon.setText(String.valueOf(subItem.getLegNbr()));
                    } else {
                        String sequenceNum = String.valueOf(subItem.getSequenceNum());
                        if (!sequenceNum.equals("0") && !sequenceNum.equals("")) {
                            itemChildHolder.infoIcon.setText(sequenceNum);
                        } else {
                            itemChildHolder.infoIcon.setText("i");
                        }
                    }

                    holder.containerLayout.addView(childView);

                    itemChildHolder.shipmentNbrLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shipmentItemListener != null) {
                                shipmentItemListener.onShipmentItemChildClicked(subItem);
                            }
                            if (searchItemListener != null) {
                                searchItemListener.onShipmentItemChildClicked(subItem);
                            }
                        }
                    });

                    itemChildHolder.routeLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (shipmentItemListener != null) {
                                shipmentItemListener.onShipmentItemRouteClicked(subItem);
                            }
                            if (searchItemListener != null) {
                                searchItemListener.onShipmentItemRouteClicked(subItem);
                            }
                        }
                    });
                }


            }
            // Grouping applies only when the setting is on and the first sub-shipment has a
            // non-null, non-empty vpo; the null check comes first so equals is never called on
            // null. In that case, a vpo of 12345 shows "12345 (CL)" as the title, and the address
            // moves down to the subtitle.
            if (OPSettingInfo.isVpoGroupingEnabled(mContext)
                    && milkRunItem.getMilkRunShipmentList().get(0).getVpo() != null
                    && !milkRunItem.getMilkRunShipmentList().get(0).getVpo().equals("")) {
                // The subtitle is set back to VISIBLE, since a recycled row may have hidden it.
                holder.subtitleLabel.setVisibility(View.VISIBLE);
                holder.subtitleLabel.setText(getShipmentAddress(milkRunItem));
                holder.subtitleLabel.setTypeface(hurmeBoldFace);
                holder.addressLabel.setText(milkRunItem.getMilkRunShipmentList().get(0).getVpo() + " (CL)");
                holder.addressLabel.setTypeface(hurmeBoldFace);
            } else {
                // Without grouping, the subtitle is hidden and the address of the first
                // sub-shipment takes the title line.
                holder.subtitleLabel.setVisibility(View.GONE);
                holder.subtitleLabel.setTypeface(hurmeBoldFace);
                holder.addressLabel.setText(getShipmentAddress(milkRunItem));
                holder.addressLabel.setTypeface(hurmeBoldFace);
            }


        } else if (obj instanceof HideAndCancelItem) {
            // This row is inflated fresh on every bind and never reused, and its button labels are
            // looked up through the language handler.
            final HideAndCancelItem item = (HideAndCancelItem) obj;
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            view = mInflater.inflate(R.layout.pop_item_hide_cancel, null);

            Button hideButton = (Button) view.findViewById(R.id.hide_button);
            Button cancelButton = (Button) view.findViewById(R.id.cancel_button);

            hideButton.setText(OPLanguageHandler.getInstance(mContext).getStringValue("button_hide"));
            cancelButton.setText(OPLanguageHandler.getInstance(mContext).getStringValue("button_cancel"));

            hideButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The hide is written to the database by shipment id first, then the element
                    // is dropped from the list. remove(Object) removes the first element equal to
                    // the one at this position.
                    OPDatabaseHandler.getInstance(mContext).hideShipment(item.getShipmentInfo().getId());
                    itemList.remove(itemList.get(position));

                    // Animation is turned back on after the refresh, so the rows that shift up
                    // animate into place.
                    notifyDataSetChanged();
                    setAnimationEnabled(true);
                }

            });

            cancelButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancel puts the wrapped ShipmentInfo back at the same position, so the next
                    // bind draws it as an ordinary shipment row.
                    itemList.set(position, item.getShipmentInfo());
                    notifyDataSetChanged();
                    setAnimationEnabled(true);
                }
            });

        } else if (obj instanceof LoadMoreItem) {
            final LoadMoreItem item = (LoadMoreItem) obj;
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            // A new load-more view replaces the stored label and progress bar references, and the
            // spinner starts hidden on every bind.
            view = mInflater.inflate(R.layout.pop_item_load_more, null);

            loadMore = (TextView) view.findViewById(R.id.load_more_label);
            loadMore.setText(OPLanguageHandler.getInstance(mContext).getStringValue("load_more"));

            progressBar = (ProgressBar) view.findViewById(R.id.load_more_progressbar);
            progressBar.setVisibility(View.GONE);

            loadMore.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner and the "more" text change before the listener runs, so feedback
                    // shows even when no listener is set.
                    progressBar.setVisibility(View.VISIBLE);
                    loadMore.setText(OPLanguageHandler.getInstance(mContext).getStringValue("more"));

                    if (milkrunLoadMoreClickListener != null) {
                        milkrunLoadMoreClickListener.onLoadMoreClicked(item);
                    }
                }
            });

        } else if (obj instanceof OPNoShipmentInfo) {
            // Title, subtitle and icon resource all come from the element. isEnabled keeps this
            // row from responding to clicks.
            OPNoShipmentInfo noShipmentInfo = (OPNoShipmentInfo) obj;
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            view = mInflater.inflate(R.layout.pop_no_shipment_item, null);

            TextView label = (TextView) view.findViewById(R.id.no_shipment_label);
            TextView pullDownLabel = (TextView) view.findViewById(R.id.pull_down_label);
            ImageView icon = (ImageView) view.findViewById(R.id.no_shipment_icon);

            label.setText(noShipmentInfo.getTitle());
            pullDownLabel.setText(noShipmentInfo.getSubtitle());
            icon.setImageResource(noShipmentInfo.getIconRes());

            label.setTypeface(hurmeBoldFace);

        } else if (obj instanceof DummyItem) {
            // The dummy row only inflates its layout and binds no data.
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            view = mInflater.inflate(R.layout.dummy_main_list_item, null);
        }


        // The direction depends on whether this position is past the last animated one.
        // lastPosition then moves to this position, so later binds compare against it.
        if (isAnimationEnabled()) {
            Animation animation = AnimationUtils.loadAnimation(mContext, (position > lastPosition) ? R.anim.up_from_bottom
                    : R.anim.down_from_top);
            view.startAnimation(animation);
            lastPosition = position;
        }

        return view;
    }

    /**
     * Returns true at the first sub-shipment that is "ETD", required and unacknowledged; an empty
     * group returns false.
     */
    private boolean isAcknowledgeRequired(ShipmentInfoMilkRun item) {
        boolean isAcknowledge = false;
        for (ShipmentInfo subItem : item.getMilkRunShipmentList()) {
            if (subItem.getShipmentStatus().equals("ETD")
                    && subItem.isAcknowledgeRequired()
                    && !subItem.isAcknowledged()) {
                isAcknowledge = true;
                break;
            }
        }

        return isAcknowledge;
    }

    @NonNull
    private String getShipmentAddress(Object obj) {
        if (obj instanceof ShipmentInfo) {
            ShipmentInfo item = (ShipmentInfo) obj;
            return getAddress(item);
        } else if (obj instanceof ShipmentInfoMilkRun) {
            ShipmentInfoMilkRun item = (ShipmentInfoMilkRun) obj;
            return getAddress(item.getMilkRunShipmentList().get(0));
        }

        return "";
    }


    @NonNull
    private String getAddress(ShipmentInfo item) {
        return ShipmentUtil.getAddress(item);
    }

    /**
     * Returns null for types other than the two shipment kinds. getView only calls this from those
     * two branches.
     */
    private List<String> getDayAndDateFormatted(Object obj) {
        if (obj instanceof ShipmentInfo) {
            ShipmentInfo item = (ShipmentInfo) obj;
            return getDayAndDate(item);
        } else if (obj instanceof ShipmentInfoMilkRun) {
            ShipmentInfoMilkRun item = (ShipmentInfoMilkRun) obj;
            return getDayAndDate(item.getMilkRunShipmentList().get(0));
        }

        return null;
    }

    /**
     * Which date field is read depends on the status. "ETA" uses the event date, "ETD" uses the
     * ETD date, and any other status uses the delivery date. Every "T" is replaced by a space so a
     * value like yyyy-MM-ddTHH:mm:ss fits the space-separated pattern. The result is either two
     * entries or empty. The first is "TODAY" or the upper-cased short weekday, and the second is
     * the upper-cased month abbreviation and day, both in the default locale.
     */
    private List<String> getDayAndDate(ShipmentInfo item) {
        List<String> list = new ArrayList<>();
        // The formatters are built on each call, so no instance is shared between binds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat dayFormat = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMM dd", Locale.getDefault());

        if (item.getShipmentStatus().equals("ETA")) {
            if (item.getEventDate() != null && !item.getEventDate().equals("")) {
                String temp = item.getEventDate().replaceAll("T", " ");
                try {
                    Date date = sdf.parse(temp);

                    if (DateUtils.isToday(date.getTime())) {
                        list.add("TODAY");
                    } else {
                        list.add(dayFormat.format(date).toUpperCase());
                    }
                    list.add(monthFormat.format(date).toUpperCase());

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        } else if (item.getShipmentStatus().equals("ETD")) {
            if (item.getEtdDate() != null && !item.getEtdDate().equals("")) {
                String temp = item.getEtdDate().replaceAll("T", " ");
                try {
                    Date date = sdf.parse(temp);
                    if (DateUtils.isToday(date.getTime())) {
                        list.add("TODAY");
                    } else {
                        list.add(dayFormat.format(date).toUpperCase());
                    }
                    list.add(monthFormat.format(date).toUpperCase());

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        } else {
            if (item.getDeliveryDate() != null && !item.getDeliveryDate().equals("")) {
                String temp = item.getDeliveryDate().replaceAll("T", " ");
                try {
                    Date date = sdf.parse(temp);
                    if (DateUtils.isToday(date.getTime())) {
                        list.add("TODAY");
                    } else {
                        list.add(dayFormat.format(date).toUpperCase());
                    }
                    list.add(monthFormat.format(date).toUpperCase());

                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return list;
    }


    /**
     * Stored as the tag of the shared row layout; getView reuses a recycled view only when this
     * holder is present.
     */
    private static class ShipmentItemHolder {
        private TextView addressLabel;
        private TextView subtitleLabel;
        private TextView dayLabel;
        private TextView dateLabel;
        private LinearLayout containerLayout;
    }

    /**
     * Built on each bind and never stored as a tag, since the strip view is rebuilt every time.
     */
    private static class ShipmentItemAcceptHolder {
        private TextView acceptLabel;
    }

    /**
     * Lives only while one child view is bound and its listeners are attached, then is discarded.
     */
    private static class ShipmentItemChildHolder {
        private TextView shipmentNbrLabel;
        private TextView infoIcon;
        private RelativeLayout shipmentNbrLayout;
        private RelativeLayout routeLayout;
    }

    /**
     * Callbacks for the normal list. Each one receives either the single shipment, the tapped
     * sub-shipment, or the whole milk-run group for its acknowledge strip.
     */
    interface ShipmentItemListener {
        void onShipmentItemChildClicked(ShipmentInfo shipmentInfo);

        void onShipmentAcceptButtonClicked(ShipmentInfo shipmentInfo);

        void onShipmentMilkrunAcceptButtonClicked(ShipmentInfoMilkRun shipmentInfoMilkRun);

        void onShipmentItemRouteClicked(ShipmentInfo info);
    }

    /**
     * Called after the load-more row has switched to its loading state.
     */
    interface MilkrunLoadMoreClickListener {
        void onLoadMoreClicked(LoadMoreItem loadMoreItem);
    }

    /**
     * Has the same four callbacks as the shipment listener. When both are set, both fire for each
     * click, this one second.
     */
    interface ShipmentSearchItemListener {
        void onShipmentItemChildClicked(ShipmentInfo shipmentInfo);

        void onShipmentAcceptButtonClicked(ShipmentInfo shipmentInfo);

        void onShipmentMilkrunAcceptButtonClicked(ShipmentInfoMilkRun shipmentInfoMilkRun);

        void onShipmentItemRouteClicked(ShipmentInfo info);
    }



}
