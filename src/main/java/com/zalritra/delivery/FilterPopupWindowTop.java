/*
 * A touch-closing drop-down panel holds two option lists, one used as "view by" with four entries
 * and one as "sort by" with two, inside a ViewFlipper. The two-argument constructor inflates the
 * layout, fills both lists with localized labels and wires adapter clicks. setViewFlipper(0 or 1)
 * shows the matching list and restores its stored selection, and a click stores the new index and
 * passes the chosen label to OnFilterTopSelectListener. Any touch that reaches the panel itself
 * hides it, reports a close through the same listener and resets the attached TabTopViewSeven.
 */
package com.zalritra.delivery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.zalritra.lang.OPLanguageHandler;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("InflateParams")
public class FilterPopupWindowTop extends FrameLayout {
	private OnFilterTopSelectListener mOnSelectListener;
	private ViewFlipper viewFlipper;
	private ListView left_listView_sortby,left_listView_viewby;
	private ViewbyAdapter viewbyAdapter;
	private SortbyAdapter sortbyAdapter;
	private Context mContext;
	private LinearLayout.LayoutParams lp1;
	private View arrows_view;
	private LinearLayout popuwindow_arrows_llayout;
	private TabTopViewSeven mTabTopViewSeven;
	private int marginLeft = 0;
	private DisplayMetrics dm = new DisplayMetrics();
	/**
	 * Static, so every instance shares it; it holds the last flag given to setViewFlipper and is
	 * forwarded as the position argument of each item-click callback.
	 */
	private static int filterposition = -1;

	protected int mAskRentOrBuyIndex;

	private List<ViewbyItem> viewbyItems = new ArrayList<ViewbyItem>();
	private List<SortbyItem> sortbyItems = new ArrayList<SortbyItem>();

	
	/**
	 * Row 0, column 0 keeps the view-by selection and row 1, column 0 the sort-by selection; the
	 * shown code uses no other cells.
	 */
	public int[][] FilterPosition = { { 0, 0 }, { 0, 0 } };

	private String showCategory="";
	private String showSeries	="";
	private String showSmallKind	="";

	/**
	 * Only the two-argument constructor inflates the layout and builds the item lists, so an
	 * instance made here has no child views and setViewFlipper or setVis on it would fail.
	 */
	public FilterPopupWindowTop(Context paramContext) {
		super(paramContext);
	}

	public FilterPopupWindowTop(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		mContext = paramContext;
		LayoutInflater localLayoutInflater = (LayoutInflater) paramContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		localLayoutInflater.inflate(R.layout.filter_listview_top, this, true);

		arrows_view = localLayoutInflater.inflate(R.layout.pupupwindow_arrows_layout, null);
		popuwindow_arrows_llayout = (LinearLayout) findViewById(R.id.popuwindow_arrows_llayout);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);

		left_listView_sortby = (ListView) findViewById(R.id.left_listView_sortby);
		left_listView_viewby= (ListView) findViewById(R.id.left_listView_viewby);

		viewbyAdapter = new ViewbyAdapter(mContext);
		sortbyAdapter = new SortbyAdapter(mContext);

		left_listView_sortby.setAdapter(sortbyAdapter);
		left_listView_viewby.setAdapter(viewbyAdapter);
		

		// The item lists are filled after the adapters are attached but are handed to them only in
		// setViewFlipper, so the lists show nothing until that call.
		SortbyItem mSortbyItem = new SortbyItem();
		mSortbyItem.show		= OPLanguageHandler.getInstance(getContext()).getStringValue("label_status");
		sortbyItems.add(mSortbyItem);
		mSortbyItem = new SortbyItem();
		mSortbyItem.show		= OPLanguageHandler.getInstance(getContext()).getStringValue("label_customer");
		sortbyItems.add(mSortbyItem);

		ViewbyItem mViewbyItem = new ViewbyItem();
		mViewbyItem.show		= OPLanguageHandler.getInstance(getContext()).getStringValue("label_status");
		viewbyItems.add(mViewbyItem);
		mViewbyItem = new ViewbyItem();
		mViewbyItem.show		= OPLanguageHandler.getInstance(getContext()).getStringValue("label_customer");
		viewbyItems.add(mViewbyItem);
		mViewbyItem = new ViewbyItem();
		mViewbyItem.show		= OPLanguageHandler.getInstance(getContext()).getStringValue("label_date");
		viewbyItems.add(mViewbyItem);
		mViewbyItem = new ViewbyItem();
		mViewbyItem.show		= OPLanguageHandler.getInstance(getContext()).getStringValue("label_search");
		viewbyItems.add(mViewbyItem);

		initListener();
	}

	private void initListener() {
		viewbyAdapter.setOnItemClickListener(new ViewbyAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (mOnSelectListener != null) {
					// Storing the index lets setViewFlipper highlight it when the panel is opened
					// again; the click does nothing at all when no listener is set.
					FilterPosition[0][0] = position;
					
					String cn = viewbyItems.get(FilterPosition[0][0]).show;
					if (cn.equals("viewby")) {
						showCategory = "";
					} else {
						showCategory = cn;
					}
						// The chosen label is passed as the second argument, while the first and
						// last arguments stay empty.
						mOnSelectListener.getValue("", cn, filterposition, "");
				}
			}
		});
		
		sortbyAdapter.setOnItemClickListener(new SortbyAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				if (mOnSelectListener != null) {
					FilterPosition[1][0] = position;
					
					String cn = sortbyItems.get(FilterPosition[1][0]).show;
					if (cn.equals("sortby")) {
						showSeries	= "";
					} else {
						showSeries = cn;
					}
					mOnSelectListener.getValue("", cn, filterposition, "");
				}
			}
		});
	}

	/**
	 * Any flag is applied to the panel, but only VISIBLE starts the animation and shows the arrow
	 * row; hiding leaves the arrow row's visibility unchanged.
	 */
	public void setVis(final int flag) {
		this.setVisibility(flag);
		if (flag == View.VISIBLE) {
			// Scales height from 0 to 1 with X fixed and the pivot at the top edge, so the flipper
			// unrolls downward over 250 ms; the pivot X is 328 times the density, e.g. 984 px at
			// density 3.
			ScaleAnimation mScaleAnimation = new ScaleAnimation(1, 1, 0, 1,Utils.getDisplayMetrics(mContext).density * 328 , 0);
			mScaleAnimation.setDuration(250);
			viewFlipper.startAnimation(mScaleAnimation);
			mScaleAnimation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					popuwindow_arrows_llayout.setVisibility(flag);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
				}
			});

		}
	}
	
	/**
	 * Flag 0 shows the view-by list (child 0) and flag 1 the sort-by list (child 1), with child 2
	 * shown when that list is empty. Any other flag is still stored in filterposition but changes
	 * nothing else.
	 */
	public void setViewFlipper(int flag, int listsize) {
		filterposition = flag;
		switch (flag) {
			case 0:
				setVis(View.VISIBLE);
				if(viewbyItems.size()>0){
					viewbyAdapter.setData(viewbyItems);
					viewbyAdapter.setSelectedPosition(FilterPosition[0][0]);
					viewFlipper.setDisplayedChild(0);
				}else{
					viewFlipper.setDisplayedChild(2);
				}
				break;
			case 1:
				setVis(View.VISIBLE);
				if(sortbyItems.size()>0){
					sortbyAdapter.setData(sortbyItems);
					sortbyAdapter.setSelectedPosition(FilterPosition[1][0]);
					viewFlipper.setDisplayedChild(1);
				}else{
					viewFlipper.setDisplayedChild(2);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Flag 4119 gives 0 and flag 4120 gives half the screen width; any other flag keeps the
	 * previous marginLeft, which the scaling below then applies again.
	 */
	public void setArrowsLeftMargin(Activity mActivity,int flag){
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		switch (flag) {
			case 4119:
				marginLeft =	0;
				break;
			case 4120:
				marginLeft = dm.widthPixels / 2;
				break;
			default:
				break;
		}

		// Example: a width of 1080 px at density 3 gives 540 for flag 4120, then (540 * 3) / 2 =
		// 810 px.
		marginLeft = (int) ((marginLeft * dm.density) / 2);

		lp1.setMargins(marginLeft, 0, 0, 0);
		
	}
	
	public void setTabBottomView(TabTopViewSeven mBottomView){
		mTabTopViewSeven = mBottomView;
	}

	/**
	 * Every touch is consumed and closes the panel; it reports position 8 with value "0" and calls
	 * the listener without a null check, so setOnSelectListener must be called before the panel
	 * can be touched.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		setVis(View.GONE);
		mOnSelectListener.getValue("", "0", 8, "");
		if (mTabTopViewSeven != null) {
			mTabTopViewSeven.reset();
		}
		return true;
	}

	public void setOnSelectListener(OnFilterTopSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}

	/**
	 * Receives both item choices and the touch-to-close signal; the shown callers pass the chosen
	 * label or "0" as showSeries.
	 */
	public interface OnFilterTopSelectListener {
		public void getValue(String showCategory, String showSeries, int position, String edittext);
	}

}
