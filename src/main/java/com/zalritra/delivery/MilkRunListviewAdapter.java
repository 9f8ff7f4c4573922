/*
 * Binds a mixed list of delivery rows to an Android ListView. The list can hold single shipments,
 * milk-run groups with nested child shipments, hide/cancel prompts, load-more rows and dummy rows.
 * getView checks the runtime type of each element and inflates or reuses the layout for that kind.
 * It fills in status icons and dates from the shipment fields, then may play an entry animation.
 * Clicks go to the registered item and load-more listeners. Hide and cancel prompts change the
 * backing list directly and call notifyDataSetChanged, so the caller's list and this adapter must
 * stay the same object.
 */
package com.zalritra.delivery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalritra.bean.DummyItem;
import com.zalritra.bean.HideAndCancelItem;
import com.zalritra.bean.LoadMoreItem;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.TextAwesome;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Adapter whose rows depend only on the class of each list element. Elements of any other class
 * get no layout of their own and fall through with the convertView passed in.
 */
public class MilkRunListviewAdapter extends BaseAdapter {

	/**
	 * The element types are mixed: ShipmentInfo, ShipmentInfoMilkRun, HideAndCancelItem,
	 * LoadMoreItem and DummyItem. The list is held by reference, so hide and cancel edits are
	 * visible to whoever passed it in.
	 */
	private List<Object> itemList;
	private Context mContext;
	private TextView loadMore;
	private ProgressBar progressBar;
	/**
	 * These two holders are reassigned on every getView call. Between calls they point at
	 * whichever row of that kind was bound last, so only the current call should rely on them.
	 */
	private ViewHolder holder = null;
	private ViewHolderMilkrun holderMilkrun = null;
	/**
	 * Swipe handler from outside. It is attached only to delivered single-shipment rows, and only
	 * while swipeEnabled is true.
	 */
	private View.OnTouchListener mTouchListener;
	private boolean swipeEnabled = true;
	/**
	 * Starts true, and the hide and cancel buttons turn it back on. While it is true, every row
	 * returned by getView gets an entry animation.
	 */
	private boolean animationEnabled = true;
	/**
	 * Position of the last animated row. It starts at -1 so that the first animated row, position
	 * 0, counts as moving down the list.
	 */
	private int lastPosition = -1;
	/**
	 * Either listener may be null. Every callback checks for null before calling, so a click with
	 * no listener set does nothing.
	 */
	private MilkRunItemClickListener milkRunItemClickListener;
	private MilkrunLoadMoreClickListener milkrunLoadMoreClickListener;
	
	public MilkRunListviewAdapter(Context mContext, List<Object> items) {
		this.mContext = mContext;
		this.itemList = items;
	}

	public void setMilkRunItemClickListener(MilkRunItemClickListener milkRunItemClickListener){
		this.milkRunItemClickListener = milkRunItemClickListener;
	}

	public void setMilkrunLoadMoreClickListener(MilkrunLoadMoreClickListener milkrunLoadMoreClickListener){
		this.milkrunLoadMoreClickListener = milkrunLoadMoreClickListener;
	}

	/**
	 * The listener is used for rows bound after this call. Rows already on screen keep whatever
	 * listener they were given.
	 */
	public void setTouchListener(View.OnTouchListener listener) {
		this.mTouchListener = listener;
	}

	/**
	 * Turning swipe off detaches the handler from single-shipment rows as they are rebound,
	 * because getView clears the touch listener before it decides to attach one.
	 */
	public void setSwipeEnabled(boolean enabled) {
		this.swipeEnabled = enabled;
	}

	public boolean isAnimationEnabled() {
		return animationEnabled;
	}

	public void setAnimationEnabled(boolean animationEnabled) {
		this.animationEnabled = animationEnabled;
	}

	/**
	 * Replaces the list reference but does not call notifyDataSetChanged, so the caller must
	 * refresh the view.
	 */
	public void setDatas(List<Object> data) {
		this.itemList = data;
	}

	@Override
	public int getCount() {
		return itemList.size();
	}

	/**
	 * Returns null when no list is set. Otherwise an out-of-range position throws, the same as
	 * List.get.
	 */
	@Override
	public Object getItem(int position) {
		if(itemList != null){
			return itemList.get(position);
		}else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Picks the layout from the class of the element at the position. A recycled convertView is
	 * reused only if its tag holds the matching holder type. Otherwise a fresh view is inflated,
	 * because in a mixed list the recycled view can come from a row of another kind.
	 */
	@Override
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Read before any branch. Every branch below rebinds all the views it shows, because
		// recycled rows keep the state of their previous item.
		Object o = itemList.get(position);
		if(o instanceof ShipmentInfo){
			final ShipmentInfo item = (ShipmentInfo) o;
			// New view: look up each child view once and keep the references in the tag, so later
			// rebinds skip findViewById.
			if (v == null) {
				holder = new ViewHolder();
				v = LayoutInflater.from(mContext).inflate(
						R.layout.pop_item_layout, null);
				holder.storeName = (TextView) v
						.findViewById(R.id.shipmentlist_item_text);
				holder.iconStatus = (ImageView) v.findViewById(R.id.status_icon);
				holder.customer = (TextView) v.findViewById(R.id.customer_text);
				holder.tagIcon = (TextAwesome) v.findViewById(R.id.shipment_tag_icon);
				holder.shipmentDate = (TextView) v.findViewById(R.id.shipment_date_label);
				holder.notViewedIcon = (ImageView) v.findViewById(R.id.not_viewed_icon);
				holder.detailsIcon = (TextView) v.findViewById(R.id.shipment_info_icon);
				v.setTag(holder);
			} else {
				// The tag can be another kind of holder, or null for hide/cancel, load-more and
				// dummy rows, which never set a tag. In that case the view cannot be reused and a
				// new single-shipment layout is built.
				Object tag = v.getTag();
				if(tag instanceof ViewHolder){
					holder = (ViewHolder) tag;
				}else{
					holder = new ViewHolder();
					v = LayoutInflater.from(mContext).inflate(
							R.layout.pop_item_layout, null);
					holder.storeName = (TextView) v
							.findViewById(R.id.shipmentlist_item_text);
					holder.iconStatus = (ImageView) v
							.findViewById(R.id.status_icon);
					holder.customer = (TextView) v
							.findViewById(R.id.customer_text);
					holder.tagIcon = (TextAwesome) v
							.findViewById(R.id.shipment_tag_icon);
					holder.shipmentDate = (TextView) v
							.findViewById(R.id.shipment_date_label);
					holder.notViewedIcon = (ImageView) v.findViewById(R.id.not_viewed_icon);
					holder.detailsIcon = (TextView) v.findViewById(R.id.shipment_info_icon);
					v.setTag(holder);
				}
			}
			
			// Reset on every bind so that the click reports this row's item and position, not
			// those of the item the view last showed.
			holder.detailsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(milkRunItemClickListener != null){
						milkRunItemClickListener.onDetailActionClicked(item, position);
					}
				}
			});
			
			// The icon and date are cleared first so that a recycled row shows nothing for
			// statuses other than ETA, ETD and DELIVERED.
			holder.storeName.setText(item.getShipmentNumber());

			// Only the "ETA", "ETD" and "DELIVERED" statuses set an icon and date; any other
			// status shows neither.
			holder.iconStatus.setBackgroundResource(0);
			holder.shipmentDate.setText("");
			// For ETA, the event date is turned into "yyyy-MM-dd HH:mm:ss" by replacing "T" with a
			// space, then compared with the current time in the same format. If the event is one
			// hour before now, compareTime is negative and the not-delivered icon is shown. If it
			// is at or after now, the wait icon is shown.
			if ("ETA".equals(item.getShipmentStatus())) {

				Date data = new Date();
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String nowDate = format.format(data);
				String orderDate = item.getEventDate();
				if (orderDate != null) {
					orderDate = orderDate.replaceAll("T", " ");
				}

				if (orderDate != null && !orderDate.equals("")) {
					int d = compareTime(orderDate, nowDate);
					// Status id 20 takes the undelivered icon before any time check, both with and
					// without an event date.
					if (item.getStatusId() == 20) {
						holder.iconStatus
								.setBackgroundResource(R.drawable.icon_undelivered);
					} else if (d < 0) {
						holder.iconStatus
								.setBackgroundResource(R.drawable.icon_not_delivery);
					} else {
						holder.iconStatus
								.setBackgroundResource(R.drawable.icon_wait);
					}
				} else {
					if (item.getStatusId() == 20) {
						holder.iconStatus
								.setBackgroundResource(R.drawable.icon_undelivered);
					} else {
						holder.iconStatus
								.setBackgroundResource(R.drawable.icon_not_delivery);
					}
				}

				// Only the text before "T" is shown. A value like "<date>T<time>" gives "<date>",
				// which is then put into a readable form for the context.
				if(item.getEventDate() != null && !item.getEventDate().equals("")){
					String[] arr = item.getEventDate().split("T");
					String text = arr[0];
					if (!text.equals("")) {
						holder.shipmentDate.setText(Utils.getHumanReadableDateFormat(text, mContext));
					}
				}
			} else if ("ETD".equals(item.getShipmentStatus())) {
				// ETD rows always show the pickup icon. Their date comes from the ETD field, not
				// the event date.
				holder.iconStatus.setBackgroundResource(R.drawable.icon_pickup);
				if(item.getEtdDate() != null && !item.getEtdDate().equals("")){
					String[] arr = item.getEtdDate().split("T");
					String text = arr[0];
					if (!text.equals("")) {
						holder.shipmentDate.setText(Utils.getHumanReadableDateFormat(text, mContext));
					}
				}
			} else if ("DELIVERED".equals(item.getShipmentStatus())) {
				holder.iconStatus
					.setBackgroundResource(R.drawable.icon_deliveried);

				if(item.getDeliveryDate() != null && !item.getDeliveryDate().equals("")){
					String[] arr = item.getDeliveryDate().split("T");
					String text = arr[0];
					if (!text.equals("")) {
						holder.shipmentDate.setText(Utils.getHumanReadableDateFormat(text, mContext));
					}
				}
			}

			// The tag icon has two states only: classic, or the three-click drawable for
			// everything else.
			if (item.isClassic()) {
				holder.tagIcon.setBackgroundResource(R.drawable.classic);
			} else {
				holder.tagIcon.setBackgroundResource(R.drawable.three_click);
			}

			// The customer line shows the sender for ETD rows and the customer id for all other
			// statuses.
			if("ETD".equals(item.getShipmentStatus())){
				holder.customer.setText(item.getSenderId());
			}else{
				holder.customer.setText(item.getCustomerId());
			}

			// Cleared first because a recycled view may still hold the swipe handler from an
			// earlier delivered row.
			v.setOnTouchListener(null);
			if (swipeEnabled) {
				if ("DELIVERED".equals(item.getShipmentStatus())) {
					if (this.mTouchListener != null) {
						v.setOnTouchListener(this.mTouchListener);
					}
				}
			}
			
			// The not-viewed icon is hidden for viewed shipments and shown for all others.
			if(item.isViewed()){
				holder.notViewedIcon.setVisibility(View.GONE);
			}else{
				holder.notViewedIcon.setVisibility(View.VISIBLE);
			}
		}
		else if(o instanceof ShipmentInfoMilkRun){

			final ShipmentInfoMilkRun milkRun = (ShipmentInfoMilkRun) o;
			// Read from settings on every bind, so a change to date grouping affects rows as they
			// are next drawn.
			boolean isGroup = OPSettingInfo.isGroupedByDate(this.mContext);
			
			if (v == null) {
				holderMilkrun = new ViewHolderMilkrun();
				v = LayoutInflater.from(mContext).inflate(
						R.layout.pop_milkrun_item_layout, null);
				holderMilkrun.storeName = (TextView) v
						.findViewById(R.id.shipmentlist_item_text);
				holderMilkrun.numOfShipment = (TextView) v.findViewById(R.id.number_of_shipment_label);
				holderMilkrun.iconStatus = (ImageView) v.findViewById(R.id.status_icon);
				holderMilkrun.tagIcon = (TextAwesome) v.findViewById(R.id.shipment_tag_icon);
				holderMilkrun.milkRunLayout = (LinearLayout) v.findViewById(R.id.milkrun_group);
				holderMilkrun.shipmentDate = (TextView) v.findViewById(R.id.shipment_date_label);
				holderMilkrun.customer = (TextView) v.findViewById(R.id.customer_text);
				holderMilkrun.detailsIcon = (TextView) v.findViewById(R.id.shipment_info_icon);
				
				// The sender-id tag and the status-icon click handler are set only when a view is
				// first built. A reused view keeps the values from the item it was built for.
				holderMilkrun.milkRunLayout.setTag(milkRun.getSenderId());
				
				holderMilkrun.iconStatus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMilkrunStatusIconClicked(position);
					}
				});
				
				v.setTag(holderMilkrun);
			} else {
				
				// Same reuse rule as single shipments: only a ViewHolderMilkrun tag lets the view
				// be reused.
				Object tag = v.getTag();
				if(tag instanceof ViewHolderMilkrun){
					holderMilkrun = (ViewHolderMilkrun) tag;	
				}else{
					holderMilkrun = new ViewHolderMilkrun();
					v = LayoutInflater.from(mContext).inflate(
							R.layout.pop_milkrun_item_layout, null);
					holderMilkrun.storeName = (TextView) v
							.findViewById(R.id.shipmentlist_item_text);
					holderMilkrun.numOfShipment = (TextView) v.findViewById(R.id.number_of_shipment_label);
					holderMilkrun.iconStatus = (ImageView) v
							.findViewById(R.id.status_icon);
					holderMilkrun.tagIcon = (TextAwesome) v
							.findViewById(R.id.shipment_tag_icon);
					holderMilkrun.milkRunLayout = (LinearLayout) v
							.findViewById(R.id.milkrun_group);
					
					holderMilkrun.shipmentDate = (TextView) v.findViewById(R.id.shipment_date_label);
					holderMilkrun.customer = (TextView) v.findViewById(R.id.customer_text);
					holderMilkrun.detailsIcon = (TextView) v.findViewById(R.id.shipment_info_icon);
					holderMilkrun.milkRunLayout.setTag(milkRun.getSenderId());
					
					holderMilkrun.iconStatus.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onMilkrunStatusIconClicked(position);
						}
					});
					
					v.setTag(holderMilkrun);
				}	
			}
			
			// Reset on every bind, so the click passes the current milk run and position.
			holderMilkrun.detailsIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(milkRunItemClickListener != null){
						milkRunItemClickListener.onDetailActionClicked(milkRun, position);
					}
				}
			});
			
			// In date-grouped mode, only pure milk runs keep the details action. The icon is
			// shown again for every other row.
			if(isGroup && !milkRun.isPureMilkrun()){
				holderMilkrun.detailsIcon.setVisibility(View.GONE);
			}else{
				holderMilkrun.detailsIcon.setVisibility(View.VISIBLE);
			}
			
			// Child rows are rebuilt from scratch on every bind. Without removing them first, a
			// recycled group would show the previous group's children plus the new ones.
			holderMilkrun.milkRunLayout.removeAllViews();
			
			List<ShipmentInfo> children = milkRun.getMilkRunShipmentList();
			// Each child inflates its own layout and gets its own holder. The holder is used only
			// while this loop step binds the child.
			for(final ShipmentInfo shipmentInfo : children){
				
				final ChildHolder childHolder = new ChildHolder();
				
				View vChild = LayoutInflater.from(mContext).inflate(
						R.layout.pop_milkrun_child_layout, null);
				childHolder.vShipmentNumber = (TextView) vChild.findViewById(R.id.shipmentlist_item_text);
				childHolder.vShipmentIcon = (ImageView) vChild.findViewById(R.id.status_icon);
				childHolder.vNotViewedIcon = (ImageView) vChild.findViewById(R.id.not_viewed_icon);
				childHolder.vDetailsIcon = (TextView) vChild.findViewById(R.id.shipment_info_icon);
				
				// The label is the sequence number, then " - ", then the shipment number. For
				// example, sequence 3 gives "3 - " followed by the number.
				String sequence = String.valueOf(shipmentInfo.getSequenceNum());
				childHolder.vShipmentNumber.setText(sequence + " - " + shipmentInfo.getShipmentNumber());
				
				// Child icons follow the same ETA, ETD and DELIVERED rules as single shipments,
				// including the status-20 check and the comparison with now. The icon is not
				// cleared for other statuses because each child view is new.
				if ("ETA".equals(shipmentInfo.getShipmentStatus())) {

					Date data = new Date();
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					String nowDate = format.format(data);
					String orderDate = shipmentInfo.getEventDate();
					if (orderDate != null) {
						orderDate = orderDate.replaceAll("T", " ");
					}

					if (orderDate != null && !orderDate.equals("")) {
						int d = compareTime(orderDate, nowDate);
						if (shipmentInfo.getStatusId() == 20) {
							childHolder.vShipmentIcon
									.setBackgroundResource(R.drawable.icon_undelivered);
						} else if (d < 0) {
							childHolder.vShipmentIcon
									.setBackgroundResource(R.drawable.icon_not_delivery);
						} else {
							childHolder.vShipmentIcon
									.setBackgroundResource(R.drawable.icon_wait);
						}
					} else {
						if (shipmentInfo.getStatusId() == 20) {
							childHolder.vShipmentIcon
									.setBackgroundResource(R.drawable.icon_undelivered);
						} else {
							childHolder.vShipmentIcon
									.setBackgroundResource(R.drawable.icon_not_delivery);
						}
					}
				}else if ("ETD".equals(shipmentInfo.getShipmentStatus())) {
					childHolder.vShipmentIcon.setBackgroundResource(R.drawable.icon_pickup);
				}else if ("DELIVERED".equals(shipmentInfo.getShipmentStatus())) {
					childHolder.vShipmentIcon.setBackgroundResource(R.drawable.icon_deliveried);
				}
				
				// The child view carries its shipment as its tag. Its click reports that child
				// together with the group's position in the list.
				vChild.setTag(shipmentInfo);
				vChild.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(milkRunItemClickListener != null){
							milkRunItemClickListener.onMilkRunItemClicked(shipmentInfo, position);
						}
					}
				});
				
				if(shipmentInfo.getTag() != null){
					String tag = shipmentInfo.getTag();
					if(!tag.equals("")){
						
					}
				}
				
				holderMilkrun.milkRunLayout.addView(vChild);
				
				// The child view is inflated fresh, so only the viewed case needs to change the
				// not-viewed icon.
				if(shipmentInfo.isViewed()){
					childHolder.vNotViewedIcon.setVisibility(View.GONE);
				}
				
				// The child's details icon reports only the child shipment, with no list position.
				childHolder.vDetailsIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(milkRunItemClickListener != null){
							milkRunItemClickListener.onMilkRunItemDetailsClicked(shipmentInfo);
						}
					}
				});
			}
			
			// The first child's status decides the header's customer and date, so the group must
			// have at least one child. With date grouping on and a group that is not a pure milk
			// run, the header shows the time after "T". Otherwise it shows the group's readable
			// date.
			if ("ETD".equals(milkRun.getMilkRunShipmentList().get(0).getShipmentStatus())) {
				if(isGroup && !milkRun.isPureMilkrun()){
					holderMilkrun.customer.setText(milkRun.getMilkRunShipmentList().get(0).getSenderId());
					if(milkRun.getMilkRunShipmentList().get(0).getEtdDate() != null && !milkRun.getMilkRunShipmentList().get(0).getEtdDate().equals("")){
			
						String[] arr = milkRun.getEtdDate().split("T");
						String time = arr[1];
			
						if (!time.equals("")) {
							holderMilkrun.shipmentDate.setText(time);
						}
					}
				}else{
					holderMilkrun.customer.setText(milkRun.getSenderId());
					if(milkRun.getEtdDate() != null && !milkRun.getEtdDate().equals("")){
			
						String[] arr = milkRun.getEtdDate().split("T");
						String text = arr[0];
			
						if (!text.equals("")) {
							holderMilkrun.shipmentDate.setText(Utils.getHumanReadableDateFormat(text, mContext));
						}
					}
				}
			}else if ("ETA".equals(milkRun.getMilkRunShipmentList().get(0).getShipmentStatus())) {
				if(isGroup && !milkRun.isPureMilkrun()){
					holderMilkrun.customer.setText(milkRun.getMilkRunShipmentList().get(0).getCustomerId());
					if(milkRun.getMilkRunShipmentList().get(0).getEventDate() != null && !milkRun.getMilkRunShipmentList().get(0).getEventDate().equals("")){
						String[] arr = milkRun.getMilkRunShipmentList().get(0).getEventDate().split("T");
						String time = arr[1];
			
						if (!time.equals("")) {
							holderMilkrun.shipmentDate.setText(time);
						}
					}
				}else{
					holderMilkrun.customer.setText(milkRun.getCustomerId());
					if(milkRun.getEventDate() != null && !milkRun.getEventDate().equals("")){
						String[] arr = milkRun.getEventDate().split("T");
						String text = arr[0];
			
						if (!text.equals("")) {
							holderMilkrun.shipmentDate.setText(Utils.getHumanReadableDateFormat(text, mContext));
						}
					}
				}
			}else{
				// Any first-child status other than ETD or ETA uses the group's customer id and
				// delivery date.
				holderMilkrun.customer.setText(milkRun.getCustomerId());
				if(milkRun.getDeliveryDate() != null && !milkRun.getDeliveryDate().equals("")){
					String[] arr = milkRun.getDeliveryDate().split("T");
					String text = arr[0];
			
					if (!text.equals("")) {
						holderMilkrun.shipmentDate.setText(Utils.getHumanReadableDateFormat(text, mContext));
					}
				}
			}
			
			// Made visible again first, because the grouped non-pure branch hides it and this view
			// may be reused for another group.
			holderMilkrun.tagIcon.setVisibility(View.VISIBLE);
			// Title, tag and icon: a pure milk run, or any group when date grouping is off, shows
			// the first child's VPO if VPO grouping is on and the value is not empty, and
			// "Milkrun" otherwise. A grouped non-pure group shows a readable date instead and a
			// route icon.
			if(isGroup){
				if(milkRun.isPureMilkrun()){
					if(OPSettingInfo.isVpoGroupingEnabled(this.mContext) && milkRun.getMilkRunShipmentList().get(0).getVpo() != null && !milkRun.getMilkRunShipmentList().get(0).getVpo().equals("")){
						holderMilkrun.storeName.setText(milkRun.getMilkRunShipmentList().get(0).getVpo());
					}else{
						holderMilkrun.storeName.setText("Milkrun");
					}
					if(milkRun.getIsClassic().equals("1")){
						holderMilkrun.tagIcon.setBackgroundResource(R.drawable.classic);
					}else{
						holderMilkrun.tagIcon.setBackgroundResource(R.drawable.three_click);
					}
					holderMilkrun.iconStatus.setBackgroundResource(R.drawable.icon_pickup);
				}else{
					// The date source for the title follows the first child's status: the ETD date
					// for ETD, otherwise the event date.
					if ("ETD".equals(milkRun.getMilkRunShipmentList().get(0).getShipmentStatus())) {
						holderMilkrun.storeName.setText(Utils.getHumanReadableDateFormat(milkRun.getEtdDate(), mContext));
					}else{
						holderMilkrun.storeName.setText(Utils.getHumanReadableDateFormat(milkRun.getEventDate(), mContext));
					}
					holderMilkrun.tagIcon.setVisibility(View.GONE);
					holderMilkrun.iconStatus.setBackgroundResource(R.drawable.ic_route_circle);
				}
			}else{
				if(OPSettingInfo.isVpoGroupingEnabled(this.mContext) && milkRun.getMilkRunShipmentList().get(0).getVpo() != null && !milkRun.getMilkRunShipmentList().get(0).getVpo().equals("")){
					holderMilkrun.storeName.setText(milkRun.getMilkRunShipmentList().get(0).getVpo());
				}else{
					holderMilkrun.storeName.setText("Milkrun");
				}
				if(milkRun.getIsClassic().equals("1")){
					holderMilkrun.tagIcon.setBackgroundResource(R.drawable.classic);
				}else{
					holderMilkrun.tagIcon.setBackgroundResource(R.drawable.three_click);
				}
				holderMilkrun.iconStatus.setBackgroundResource(R.drawable.icon_pickup);
			}
			
			// The count is the number of children followed by a localized label. For example, 4
			// children give "4 " plus the "shipments_label" text.
			holderMilkrun.numOfShipment.setText(String.valueOf(children.size()) + " " + OPLanguageHandler.getInstance(mContext).getStringValue("shipments_label"));
		}
		
		else if(o instanceof HideAndCancelItem){
			// Always inflated fresh and never tagged, so this row is never reused and later rows
			// will not reuse it either.
			final HideAndCancelItem item = (HideAndCancelItem) o;
			v = LayoutInflater.from(mContext).inflate(R.layout.pop_item_hide_cancel, null);
			Button hideButton = (Button) v.findViewById(R.id.hide_button);
			Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
			hideButton.setText( OPLanguageHandler.getInstance(mContext).getStringValue("button_hide"));
			cancelButton.setText(OPLanguageHandler.getInstance(mContext).getStringValue("button_cancel"));
			
			hideButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Hide first records the hidden shipment in the database by its id. It then
					// takes the placeholder out of the list and refreshes, which makes the rows
					// below move up.
					OPDatabaseHandler.getInstance(mContext).hideShipment(item.getShipmentInfo().getId());
					// remove(Object) removes the first element equal to the one at this position.
					// That is the same placeholder unless an equal element comes earlier in the
					// list.
					itemList.remove(itemList.get(position));
					notifyDataSetChanged();
					setAnimationEnabled(true);
				}
			});
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Cancel puts the original shipment back in place of the placeholder, so the
					// row becomes a normal shipment row again after the refresh.
					itemList.set(position, item.getShipmentInfo());
					notifyDataSetChanged();
					setAnimationEnabled(true);
				}
			});
		}else if(o instanceof LoadMoreItem){
			// loadMore and progressBar are fields that point at the most recent load-more view
			// inflated. The click handler uses these fields.
			final LoadMoreItem item = (LoadMoreItem) o;
			v = LayoutInflater.from(mContext).inflate(R.layout.pop_item_load_more, null);
			loadMore = (TextView)v.findViewById(R.id.load_more_label);
			loadMore.setText(OPLanguageHandler.getInstance(mContext).getStringValue("load_more"));
			progressBar = (ProgressBar)v.findViewById(R.id.load_more_progressbar);
			// The spinner is hidden on every bind and only appears after a click. Redrawing the
			// row resets it.
			progressBar.setVisibility(View.GONE);
			
			loadMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Shows progress and swaps the label before notifying the listener. Nothing
					// here resets them; the next bind of this row does.
					progressBar.setVisibility(View.VISIBLE);
					loadMore.setText(OPLanguageHandler.getInstance(mContext).getStringValue("more"));
					if(milkrunLoadMoreClickListener != null){
						milkrunLoadMoreClickListener.onLoadMoreClicked(item);
					}
				}
			});
		}
		else if(o instanceof DummyItem){
			// Dummy rows only inflate a layout and take no data from the element.
			v = LayoutInflater.from(mContext).inflate(R.layout.dummy_main_list_item, null);
		}
		
		// The direction compares this position with the last animated one. With lastPosition 5,
		// position 6 slides up from the bottom and position 4 slides down from the top. Then
		// lastPosition becomes this position.
		if (isAnimationEnabled()) {
			Animation animation = AnimationUtils.loadAnimation(
					mContext,
					(position > lastPosition) ? R.anim.up_from_bottom
							: R.anim.down_from_top);
			v.startAnimation(animation);
			lastPosition = position;
		}
		
		return v;
	}

	// Compares two "yyyy-MM-dd HH:mm:ss" timestamps; unparsable input falls back to the current time
	private int compareTime(String eventDate, String GPSDate){
		// Both calendars start at the current time, so a string that fails to parse stays at that
		// instant when compared. The result is negative when eventDate is earlier, zero when equal
		// and positive when later.
		DateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar c1=Calendar.getInstance();
		Calendar c2=Calendar.getInstance();
		try {
		c1.setTime(dateFormat.parse(eventDate));
		c2.setTime(dateFormat.parse(GPSDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Calendar.compareTo compares the millisecond instants, so the seconds in the format count
		// toward the result.
		return c1.compareTo(c2);
	}
	
	/**
	 * Wired to the milk-run status icon when its view is built. It only writes the position to
	 * standard output.
	 */
	private void onMilkrunStatusIconClicked(int position){
		System.out.println("IKT-position: " + position);
	}

	/**
	 * Holds the views of a single-shipment row. It is stored as the row's tag, which marks the
	 * view as reusable for ShipmentInfo elements.
	 */
	private static class ViewHolder {
		TextView storeName;
		ImageView iconStatus;
		TextView customer;
		TextAwesome tagIcon;
		TextView shipmentDate;
		ImageView notViewedIcon;
		TextView detailsIcon;
	}

	/**
	 * Holds the views of a milk-run header. milkRunLayout is the container whose children are
	 * rebuilt on every bind.
	 */
	private static class ViewHolderMilkrun{
		TextView storeName;
		ImageView iconStatus;
		TextView customer;
		TextView shipmentDate;
		TextAwesome tagIcon;
		LinearLayout milkRunLayout;
		TextView numOfShipment;
		TextView detailsIcon;
	}

	/**
	 * Callbacks for item clicks. Single and group rows send their element and position through
	 * onDetailActionClicked. Child rows use the other two methods.
	 */
	interface MilkRunItemClickListener{
		void onMilkRunItemClicked(ShipmentInfo shipmentInfo, int position);
		void onMilkRunItemDetailsClicked(ShipmentInfo shipmentInfo);
		void onDetailActionClicked(Object object, int position);
	}

	/**
	 * Called after the load-more row has shown its progress state. The listener is expected to
	 * load data and update the list.
	 */
	interface MilkrunLoadMoreClickListener{
		void onLoadMoreClicked(LoadMoreItem loadMoreItem);
	}
	
	/**
	 * Per-child view references, filled once for each inflated child row in the milk-run loop.
	 */
	private static class ChildHolder{
		TextView vShipmentNumber;
		ImageView vShipmentIcon;
		ImageView vNotViewedIcon;
		TextView vDetailsIcon;
	}
}
