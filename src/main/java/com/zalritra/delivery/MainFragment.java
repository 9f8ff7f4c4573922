/*
 * Shows one list of shipments for a fragment type (pending, pickup or delivered) in a
 * pull-to-refresh list, backed by shipmentInfos. Rows are read a page at a time from the local
 * database, parsed into shipment, milk-run or placeholder rows, and handed to the adapter. A
 * refresh does one of three things: it asks the host to reload, fetches delivered items from the
 * server, or rereads the database when offline. Delivered items go through a sync that sends new
 * or outdated ids before the database is read again. Taps open a POD, review, tag-assignment or
 * route-map screen, after checking that shipments needing acceptance were accepted. A row swiped
 * right is replaced by a hidden placeholder while the other rows slide to their new places, and
 * mSwiping and mAnimating block touches until the slides end.
 */
package com.zalritra.delivery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalritra.bean.HideAndCancelItem;
import com.zalritra.bean.LoadMoreItem;
import com.zalritra.bean.OPNoShipmentInfo;
import com.zalritra.bean.OPSettingInfo;
import com.zalritra.bean.OPUserInfo;
import com.zalritra.bean.ShipmentInfo;
import com.zalritra.bean.ShipmentInfoMilkRun;
import com.zalritra.helper.OPNetworkChangeReceiver;
import com.zalritra.httprequest.MainTask;
import com.zalritra.lang.OPLanguageHandler;
import com.zalritra.tag.OPTagAssignmentActivity;
import com.zalritra.tools.OPDatabaseHandler;
import com.zalritra.tools.OPShipmentJsonParser;
import com.zalritra.vrp.OPVrpMapsActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Hosts two lists: a sticky-header list and a pull-to-refresh RefreshListView that shows the
 * shipments. The RefreshListView is backed by shipmentInfos through one of two adapters. Which
 * adapter is used depends on the "Details" list mode. Code that reads the mode at runtime falls
 * back to the simple adapter while the detailed one is not built.
 */
public class MainFragment extends Fragment implements RefreshListView.OnRefreshListener, RefreshListView.OnLoadListener,
        AdapterView.OnItemClickListener,
        OPNetworkChangeReceiver.OPNetworkStateCallBack,
        MilkRunListviewNewAdapter.MilkRunItemClickListener, MilkRunListviewNewAdapter.MilkrunLoadMoreClickListener,
        MilkRunListviewAdapter.MilkRunItemClickListener,
        MilkRunListViewAdapterV2.MilkrunLoadMoreClickListener,
        MilkRunListViewAdapterV2.ShipmentItemListener,
        RefreshListView.RefreshListViewScrollListener,
        StickyListHeadersListView.OnHeaderClickListener,
        StickyListHeadersListView.OnStickyHeaderOffsetChangedListener,
        StickyListHeadersListView.OnStickyHeaderChangedListener,
        View.OnTouchListener, AdapterView.OnItemLongClickListener, MainTask.OPSyncRequestListener
{

    /**
     * Key under which newInstance stores the section number in the new fragment's arguments.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "MainFragment";
    /**
     * Reflected handle to Fragment's private mChildFragmentManager field, or null when the lookup
     * failed; onDetach uses it only when it is non-null.
     */
    private static Field sChildFragmentManagerField;
    /**
     * Full length in ms of a swipe animation; animateSwipe gets only the share of it that matches
     * the distance still to travel.
     */
    private static final int SWIPE_DURATION = 250;
    /**
     * Length in ms of each slide that moves a row to its new place after a swiped row is hidden.
     */
    private static final int MOVE_DURATION = 300;
    private StickyListHeadersListView stickyList;
    /**
     * Backing data for the sticky list's item listener; position p of that list reads index p - 1
     * because of the header view added in onCreateView.
     */
    private List<ShipmentInfo> shipments = new ArrayList<>();
    private TestBaseAdapter mAdapter;
    private String fragmentType;
    private RelativeLayout progresslayout;

    /**
     * Details-mode adapter; it stays null unless the Details branch of onCreateView runs, so every
     * mode check also tests it for null before use.
     */
    private MilkRunListviewNewAdapter adapter = null;
    /**
     * Adapter used whenever the Details adapter is absent; every fallback branch calls it
     * directly, so onCreateView must build it before any touch, load or sync callback arrives.
     */
    private MilkRunListViewAdapterV2 simpleAdapter = null;

    /**
     * 1-based page of the database query; onRefresh resets it to 1, onLoad adds 1, and it goes to
     * setResultSize with each result.
     */
    private int currentPage = 1;
    /**
     * Last load-more row tapped, handed to the JSON parser on every parse; null until the first
     * tap.
     */
    private LoadMoreItem loadMoreItem;
    /**
     * Set through newInstance: 0 makes onCreateView replace the rows with objectArrayList, 1
     * appends them, and any other value adds nothing.
     */
    private int listActionMode;
    private TextView noShipmentLabel;
    private ImageView noShipmentIcon;
    private Button refreshButton;
    private TextView viewOlderLoadingLabel;
    private ProgressBar viewOlderProgress;
    /**
     * Initial rows given to newInstance, copied into shipmentInfos once in onCreateView.
     */
    private List<Object> objectArrayList = new ArrayList<>();
    /**
     * Rows drawn by the refresh list, mixing ShipmentInfo, ShipmentInfoMilkRun, HideAndCancelItem,
     * OPNoShipmentInfo and whatever the parser returns; list position p maps to index p - 1.
     */
    private List<Object> shipmentInfos = new ArrayList<>();
    /**
     * Rows per database page, read from settings in onCreateView; 100 when the setting is missing
     * or empty.
     */
    private int milkRunPageSize = 100;
    private TextView progressLabel;
    /**
     * Delivered items from the last sync response that are stored locally but outdated, as maps
     * with the keys id and updateDt.
     */
    private List<HashMap<String,String>> toBeUpdatedShipmentId = new ArrayList<>();
    /**
     * Delivered items from the last sync response that are not stored locally, in the same map
     * form; processSyncResult clears both lists first and validateLocalShipmentDataAsync sends
     * them.
     */
    private List<HashMap<String,String>> toBeInsertedShipmentId = new ArrayList<>();
    /**
     * The dt value of every item in the last delivered sync response, in response order; cleared
     * at the start of processSyncResult.
     */
    private List<String> updateDates = new ArrayList<>();
    /**
     * Set when a load-more row is tapped and cleared by processSyncResult at the first stored,
     * up-to-date item, where it also triggers one redraw.
     */
    private boolean isLoadingMoreDelivered = false;
    /**
     * JSON of the last delivered-type database read, compared by loadLocalData to spot a repeat of
     * the same page.
     */
    private String previousJsonLoad = "";
    private RefreshListView refreshListView;

    /**
     * Becomes true once a move passes the touch slop and stays true until the swipe's animations
     * end; while it is true, a release ends the swipe instead of opening the row.
     */
    private boolean mSwiping = false;
    /**
     * Row tops taken before a row is hidden, keyed by adapter item id; filled and emptied within
     * one animateOtherViews run.
     */
    private HashMap<Long, Integer> mItemIdTopMap = new HashMap<>();
    /**
     * True while a swipe or slide animation runs; touch events are consumed without effect and the
     * list stays disabled meanwhile.
     */
    private boolean mAnimating = false;
    /**
     * Offset and alpha last applied by setSwipePosition below SDK 11, where the view holds no such
     * properties; animateSwipe starts its view animations from them.
     */
    private float mCurrentX = 0;
    private float mCurrentAlpha = 1;

    static {
        Field field = null;
        try {
            // Looked up once when the class loads; a missing field is only logged and leaves the
            // handle null.
            field = Fragment.class.getDeclaredField("mChildFragmentManager");
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "Error getting mChildFragmentManager field", e);
        }
        sChildFragmentManagerField = field;
    }

    /**
     * Item listener of the sticky list; it routes a tapped shipment the same way onItemClick
     * routes a single shipment, but without the acceptance check.
     */
    private AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String country = "Other";
            if (OPSettingInfo.isCountryStored(getContext())) {
                country = OPSettingInfo.getCountry(getContext());
            }

            // Index p - 1 skips the header view added to the sticky list.
            ShipmentInfo shipmentInfo = shipments.get(position - 1);
            boolean isClassic = shipmentInfo.isClassic();

            Intent intent;
            // DC users always go to tag assignment. Other users get the full POD screen for
            // classic shipments, or when the host activity's intent carries fromBackground, and
            // the slim POD screen otherwise.
            if (OPUserInfo.isDcUser(getContext())) {
                intent = new Intent(getContext(), OPTagAssignmentActivity.class);
            } else {
                if (isClassic) {
                    if (country.equals("China")) {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    } else {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    }
                } else {
                    if (getActivity().getIntent().hasExtra("fromBackground")) {
                        if (country.equals("China")) {
                            intent = new Intent(getActivity(), UpdatePodActivity.class);
                        } else {
                            intent = new Intent(getActivity(), UpdatePodActivity.class);
                        }
                    } else {
                        intent = new Intent(getContext(), UpdatePodSlimActivity.class);
                    }
                }
            }

            intent.putExtra("fromList", "briak");
            intent.putExtra("shipment_info", shipmentInfo);

            if (getActivity().getIntent().hasExtra("fromBackground")) {
                intent.putExtra("fromBackground", "urutan");
            }

            startActivity(intent);
            // Slide-left transition, shared by the POD and tag-assignment screens opened from any
            // row.
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    };

    // Swipe to the right hides an item, any other release is handled as a click
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // X of the last down event, in the row's own coordinates.
        float mDownX;
        // Touch slop in pixels, read on the first event because the activity is needed to get it;
        // -1 means it has not been read yet.
        private int mSwipeSlop = -1;

        @Override
        @SuppressLint("NewApi")
        public boolean onTouch(final View v, MotionEvent event) {
            if (mSwipeSlop < 0) {
                mSwipeSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Events that arrive while an animation runs are consumed and ignored, so a
                    // row cannot be swiped or opened twice during one animation.
                    if (mAnimating) {
                        return true;
                    }
                    mDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP: {
                    if (mAnimating) {
                        return true;
                    }
                    if (mSwiping) {
                        float x = event.getX();
                        // From SDK 11 the row itself is translated, so event x is relative to the
                        // moved row; adding the translation gives the distance from the down
                        // point. Example: down at 50, row moved by 100, event x 60, so deltaX = 60
                        // + 100 - 50 = 110.
                        float deltaX = (isRuntimePostGingerbread() ? x + v.getTranslationX() : x) - mDownX;
                        float deltaXAbs = Math.abs(deltaX);
                        float fractionCovered;
                        float endX;
                        boolean remove;
                        // Only a swipe to the right past half the row width hides the row. With
                        // width 400, deltaX 250 hides it, while 150 or -300 snaps it back;
                        // getWidth() / 2 is integer division.
                        if (deltaXAbs > v.getWidth() / 2 && deltaX > 0) {
                            fractionCovered = deltaXAbs / v.getWidth();
                            // deltaX is positive in this branch, so endX is always the full row
                            // width.
                            endX = deltaX < 0 ? -v.getWidth() : v.getWidth();
                            remove = true;
                        } else {
                            // For a snap-back, the covered fraction is the share of the way back
                            // that the row has already travelled.
                            fractionCovered = 1 - (deltaXAbs / v.getWidth());
                            endX = 0;
                            remove = false;
                        }
                        // The duration covers only the remaining distance. Width 400 and deltaX
                        // 300 give fraction 0.75 and (1 - 0.75) * 250 = 62 ms; a snap-back from
                        // 100 also gives 62 ms, and a snap-back from -300 gives fraction 0.25 and
                        // 187 ms.
                        long duration = (int) ((1 - fractionCovered) * SWIPE_DURATION);
                        animateSwipe(v, endX, duration, remove);
                        break;
                    }
                    // A release without a swipe opens the row; handleOnClickItem takes the list
                    // position and subtracts one itself.
                    int position = refreshListView.getPositionForView(v);
                    handleOnClickItem(position);
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // Any move turns off the adapter's row animation, and updateListViewAdapter
                    // and setEmptyShipmentLabel turn it back on. The Details branch needs the
                    // Details adapter to exist, otherwise simpleAdapter gets the call.
                    String mode = OPSettingInfo.getSelectedListView(getContext());
                    if (mode != null && !mode.equals("")) {
                        if (mode.equals("Details") && adapter != null) {
                            adapter.setAnimationEnabled(false);
                        } else {
                            simpleAdapter.setAnimationEnabled(false);
                        }
                    } else {
                        simpleAdapter.setAnimationEnabled(false);
                    }
                    if (mAnimating) {
                        return true;
                    }
                    float x = event.getX();
                    float deltaX = (isRuntimePostGingerbread() ? x + v.getTranslationX() : x) - mDownX;
                    float deltaXAbs = Math.abs(deltaX);
                    // Past the slop the gesture becomes a swipe, and the list is told not to
                    // intercept the following events, so it does not scroll while the row moves.
                    if (!mSwiping && deltaXAbs > mSwipeSlop) {
                        mSwiping = true;
                        refreshListView.requestDisallowInterceptTouchEvent(true);
                    }
                    if (mSwiping) {
                        setSwipePosition(v, deltaX);
                    }
                    break;
                }
                // A cancel puts the row back at offset 0 with full opacity.
                case MotionEvent.ACTION_CANCEL:
                    setSwipePosition(v, 0);
                    break;
                default:
                    // Any other action is left unconsumed.
                    return false;
            }
            return true;
        }
    };

    /**
     * Puts the rows, listener, action mode and page into the fields of the instance this is called
     * on. The returned fragment carries only the section number in its arguments.
     */
    public MainFragment newInstance(int sectionNumber, List<Object> shipments, MainFragmentListener mainFragmentListener,
                                    int listActionMode, int currentPage) {
        this.objectArrayList = shipments;
        this.mainFragmentListener = mainFragmentListener;
        this.listActionMode = listActionMode;
        this.currentPage = currentPage;

        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Receives scroll, first-item and load-finished events; every call checks it for null first.
     */
    private MainFragmentListener mainFragmentListener;
    /**
     * Asked to reload when a non-delivered list is refreshed while online.
     */
    private MainFragmentReloadListener mainFragmentReloadListener;

    public void setMainFragmentListener(MainFragmentListener mainFragmentListener) {
        this.mainFragmentListener = mainFragmentListener;
    }

    /**
     * Host callbacks: scroll and first-item events are passed on as they arrive, and
     * onFinishDataLoad follows each list update of the pending type only.
     */
    interface MainFragmentListener {
        void onFinishDataLoad(int actionMode);
        void cancelTimer();
        void onFirstItemShown();
        void stopHandler();
        void onScrollUp();
        void onScrollDown();
    }

    /**
     * The reload request passes this fragment's type; from this class isReloadDate is always
     * false.
     */
    interface MainFragmentReloadListener {
        void onListViewDataReload(boolean isReloadDate, String fragmentType);
    }

    public void setMainFragmentReloadListener(MainFragmentReloadListener mainFragmentReloadListener) {
        this.mainFragmentReloadListener = mainFragmentReloadListener;
    }

    /**
     * Must be called before onCreateView unless the fragment_type argument is set, because loading
     * compares fragmentType with equals and a null value throws there.
     */
    public void setFragmentType(String fragmentType) {
        this.fragmentType = fragmentType;
    }

    /**
     * Ends both the pull-to-refresh animation and the refreshing state; does nothing before the
     * list view exists.
     */
    public void setLoadingDone() {
        if (refreshListView != null) {
            refreshListView.onRefreshComplete();
            refreshListView.setRefreshingDone();
        }
    }

    private boolean isOnline() {
        String networkType = SystemUtils.getNetworkType(this.getContext());

        // A network type of "0" counts as offline; any other value, null included, counts as
        // online.
        if ("0".equals(networkType)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the views and picks the adapter, then shows the rows given to newInstance. It ends by
     * replacing them with the first database page through loadLocalData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_main_tab, container, false);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "HurmeGeometricSans-Bold.ttf");

        // A fragment_type argument overrides any value set earlier through setFragmentType.
        if (getArguments() != null && getArguments().containsKey("fragment_type")) {
            fragmentType = getArguments().getString("fragment_type");
        }

        progresslayout = (RelativeLayout) rootView.findViewById(R.id.progress_layout);
        progressLabel = (TextView) rootView.findViewById(R.id.progress_label);
        progressLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("accepting"));
        // The progress overlay stays hidden until an accept request starts.
        progresslayout.setVisibility(View.GONE);

        noShipmentLabel = (TextView) rootView.findViewById(R.id.no_shipment_label);
        noShipmentIcon = (ImageView) rootView.findViewById(R.id.no_shipment_icon);
        refreshButton = (Button) rootView.findViewById(R.id.refresh_button);
        viewOlderProgress = (ProgressBar) rootView.findViewById(R.id.view_older_progressbar);
        viewOlderLoadingLabel = (TextView) rootView.findViewById(R.id.loading_older_label);
        refreshButton.setTypeface(font);

        // The page size setting is stored as text; a non-numeric value makes parseInt throw here.
        String sPageSize = OPSettingInfo.getListPageSize(getContext());
        if (sPageSize != null && !sPageSize.equals("")) {
            milkRunPageSize = Integer.parseInt(sPageSize);
        } else {
            milkRunPageSize = 100;
        }

        ViewFlipper vf = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);


        stickyList = (StickyListHeadersListView) rootView.findViewById(R.id.list);
        stickyList.setOnItemClickListener(listener);
        stickyList.setOnHeaderClickListener(this);
        stickyList.setOnStickyHeaderChangedListener(this);
        stickyList.setOnStickyHeaderOffsetChangedListener(this);

        // This header view shifts every sticky-list position by one, which the sticky item
        // listener subtracts again.
        View header = getActivity().getLayoutInflater().inflate(R.layout.list_header, null);
        stickyList.addHeaderView(header);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);

        stickyList.setAdapter(mAdapter);
        stickyList.setDivider(null);
        // The fragment's own onTouch detaches itself on the first touch of the sticky list.
        stickyList.setOnTouchListener(this);

        refreshListView = (RefreshListView) rootView.findViewById(R.id.datalist);

        // The list view mode is fixed here, so the simple adapter is always used
        String listViewMode = "";

        if (!listViewMode.equals("")) {
            if (listViewMode.equals("Details")) {
                adapter = new MilkRunListviewNewAdapter(getContext(), shipmentInfos);
                adapter.setAnimationEnabled(true);
                adapter.setMilkRunItemClickListener(this);
                adapter.setTouchListener(mTouchListener);
                refreshListView.setAdapter(adapter);

                if ("fragment_type_delivered".equals(this.fragmentType)) {
                    adapter.setMilkrunLoadMoreClickListener(this);
                }
            } else {
                simpleAdapter = new MilkRunListViewAdapterV2(getContext(), shipmentInfos);
                simpleAdapter.setAnimationEnabled(true);

                simpleAdapter.setTouchListener(mTouchListener);
                simpleAdapter.setShipmentItemListener(this);
                refreshListView.setAdapter(simpleAdapter);

                if ("fragment_type_delivered".equals(this.fragmentType)) {
                    simpleAdapter.setMilkrunLoadMoreClickListener(this);
                }
            }
        } else {
            simpleAdapter = new MilkRunListViewAdapterV2(getContext(), shipmentInfos);
            simpleAdapter.setAnimationEnabled(true);

            simpleAdapter.setTouchListener(mTouchListener);
            simpleAdapter.setShipmentItemListener(this);
            refreshListView.setAdapter(simpleAdapter);

            if ("fragment_type_delivered".equals(this.fragmentType)) {
                simpleAdapter.setMilkrunLoadMoreClickListener(this);
            }
        }

        refreshListView.setOnRefreshListener(this);
        refreshListView.setOnLoadListener(this);
        refreshListView.setOnItemClickListener(this);
        refreshListView.setOnItemLongClickListener(this);
        refreshListView.setRefreshListViewScrollListener(this);


        vf.setDisplayedChild(1);

        // Mode 0 ends the refresh indicator and replaces the rows, and mode 1 ends the load
        // indicator and appends to them.
        if (this.listActionMode == 0) {
            refreshListView.onRefreshComplete();
            shipmentInfos.clear();
            shipmentInfos.addAll(objectArrayList);
        } else if (this.listActionMode == 1) {
            refreshListView.onLoadComplete();
            shipmentInfos.addAll(objectArrayList);
        }

        // The list gets the count of the rows just added with the current page, the same pair
        // updateListViewAdapter sets after each later load.
        refreshListView.setResultSize(objectArrayList.size(), currentPage);
        refreshListView.setPageSize(milkRunPageSize);

        if (!listViewMode.equals("")) {
            if(listViewMode.equals("Details")) {
                adapter.notifyDataSetChanged();
            } else {
                simpleAdapter.notifyDataSetChanged();
            }
        } else {
            simpleAdapter.notifyDataSetChanged();
        }


        refreshListView.setVisibility(View.VISIBLE);
        noShipmentLabel.setVisibility(View.GONE);
        noShipmentIcon.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        viewOlderLoadingLabel.setVisibility(View.GONE);
        viewOlderProgress.setVisibility(View.GONE);
        viewOlderLoadingLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("more"));
        // On the delivered type the button fetches older delivered items and stays disabled, with
        // a loading label, until a result or failure path enables it again; on other types it runs
        // onRefresh.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if("fragment_type_delivered".equals(MainFragment.this.fragmentType)){
                    viewOlderLoadingLabel.setVisibility(View.VISIBLE);
                    viewOlderProgress.setVisibility(View.VISIBLE);
                    refreshButton.setEnabled(false);
                    requestMoreDeliveredShipment();
                } else {
                    onRefresh();
                }
            }
        });

        // The first database page at once replaces the rows set above, since it loads with action
        // mode 0.
        loadLocalData(0, false);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * After detaching, the child fragment manager reference is cleared through the reflected
     * field; a failure is only logged.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        if (sChildFragmentManagerField != null) {
            try {
                sChildFragmentManagerField.set(this, null);
            } catch (Exception e) {
                Log.e(TAG, "Error setting mChildFragmentManager field", e);
            }
        }
    }

    /**
     * Reads page currentPage, of milkRunPageSize rows, for this fragment type from the database
     * and parses it with the given action mode. Mode 0 replaces the rows and mode 1 appends,
     * except on the delivered type where both replace. It does nothing once the fragment has no
     * context.
     */
    private void loadLocalData(int actionMode, boolean forHistory) {
        if (getContext() != null) {
            JSONArray shipmentCandidates = OPDatabaseHandler.getInstance(getContext()).getShipmentList(MainFragment.this.getContext(),
                    String.valueOf(currentPage), String.valueOf(milkRunPageSize), "Status", "",
                    forHistory, fragmentType);
            String jsonArrayString = shipmentCandidates.toString();

            if(fragmentType.equals("fragment_type_delivered")){
                Log.d(TAG, "loadLocalData: IKT-jsonArrayString: " + jsonArrayString);
                // On the delivered type, a page equal to the one read last is parsed again after
                // the rows are cleared, so the parser and the adapter start from an empty list. An
                // empty page never takes this path. Either way the JSON is kept for the next
                // comparison.
                if(jsonArrayString.equals(previousJsonLoad) && !jsonArrayString.equals("[]")){
                    Log.d(TAG, "loadLocalData: IKT-json result is the same with previously, so ignoring...");
                    viewOlderLoadingLabel.setVisibility(View.GONE);
                    viewOlderProgress.setVisibility(View.GONE);
                    shipmentInfos.clear();
                    parseResult(jsonArrayString, actionMode);
                    previousJsonLoad = jsonArrayString;
                } else {
                    Log.d(TAG, "loadLocalData: IKT-json result is not the same with previous one, so parsing it...");
                    parseResult(jsonArrayString, actionMode);
                    previousJsonLoad = jsonArrayString;
                }
            } else {
                parseResult(jsonArrayString, actionMode);
            }


        }
    }

    /**
     * Turns one JSON page into list rows. Any exception, bad JSON included, is printed and
     * otherwise ignored, which leaves the rows as they were.
     */
    private void parseResult(String jsonArrayString, int actionMode){
        if (getContext() != null) {
            // The refresh indicator is ended before parsing, whatever the outcome.
            setLoadingDone();
            try {
                JSONArray shipmentArray = new JSONArray(jsonArrayString);
                Date date = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                String currentDate = dateFormat.format(date);

                List<String> shipmentNumbers = new ArrayList<String>();
                List<String> milkRunNumbers = new ArrayList<String>();

                // An empty page is shown as the placeholder row instead of data rows.
                if (shipmentArray.length() == 0) {
                    setEmptyShipmentLabel();
                } else {
                    noShipmentLabel.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                    noShipmentIcon.setVisibility(View.GONE);

                    viewOlderLoadingLabel.setVisibility(View.GONE);
                    viewOlderProgress.setVisibility(View.GONE);
                    refreshButton.setEnabled(true);


                    // Besides the page, the parser gets the current rows and the last tapped
                    // load-more item; a null result is handled like an empty page.
                    OPShipmentJsonParser shipmentJsonParser = new OPShipmentJsonParser();
                    shipmentJsonParser.setFragment(true);
                    shipmentJsonParser.setFragmentType(fragmentType);
                    shipmentJsonParser.setLoadMoreItem(loadMoreItem);
                    shipmentJsonParser.setShipmentInfos(shipmentInfos);
                    List<Object> shipmentInfoList = shipmentJsonParser.parseResult(getContext(), shipmentArray);
                    if(shipmentInfoList != null) {
                        updateListViewAdapter(shipmentInfoList, actionMode);
                    } else {
                        setEmptyShipmentLabel();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces all rows with one OPNoShipmentInfo row. That row holds the empty text, the
     * pull-to-refresh hint and the logo, so the empty state is drawn inside the list and the list
     * stays visible. The text depends on the fragment type; any other type keeps the default text.
     */
    private void setEmptyShipmentLabel(){
        String emptyLabel = "No Pickups for Today";
        if ("fragment_type_pending".equals(this.fragmentType)) {
            noShipmentLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_pickup_today"));
            refreshButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_shipment_refresh_button"));
            emptyLabel = OPLanguageHandler.getInstance(getContext()).getStringValue("no_pickup_today");
        } else if ("fragment_type_pickup".equals(this.fragmentType)) {
            noShipmentLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_pending_shipment_label"));
            refreshButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_shipment_refresh_button"));
            emptyLabel = OPLanguageHandler.getInstance(getContext()).getStringValue("no_delivery_today");
        } else if ("fragment_type_delivered".equals(this.fragmentType)) {
            noShipmentLabel.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_delivered_today"));
            refreshButton.setText(OPLanguageHandler.getInstance(getContext()).getStringValue("no_shipment_view_older_button"));
            emptyLabel = OPLanguageHandler.getInstance(getContext()).getStringValue("no_delivered_today");
        }

        // The standalone label, icon and button are all hidden, leaving the placeholder row as the
        // only sign of the empty state.
        noShipmentLabel.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        noShipmentIcon.setVisibility(View.GONE);
        refreshListView.setVisibility(View.GONE);
        viewOlderLoadingLabel.setVisibility(View.GONE);
        viewOlderProgress.setVisibility(View.GONE);
        refreshButton.setEnabled(true);

        // Clearing first ensures the placeholder is the only row.
        shipmentInfos.clear();
        OPNoShipmentInfo opNoShipmentInfo = new OPNoShipmentInfo(
                emptyLabel,
                OPLanguageHandler.getInstance(getContext()).getStringValue("pull_down_to_refresh"),
                R.drawable.ic_insight_logo);
        shipmentInfos.add(opNoShipmentInfo);

        String mode = OPSettingInfo.getSelectedListView(getContext());

        if (mode != null && !mode.equals("")) {
            if (mode.equals("Details") && adapter != null) {
                adapter.setAnimationEnabled(true);
                adapter.notifyDataSetChanged();
            } else {
                simpleAdapter.setAnimationEnabled(true);
                simpleAdapter.notifyDataSetChanged();
            }
        } else {
            simpleAdapter.setAnimationEnabled(true);
            simpleAdapter.notifyDataSetChanged();
        }

        refreshListView.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the parsed rows into shipmentInfos, sets the list's paging state and redraws. Mode 0
     * replaces, and mode 1 appends, except on the delivered type where it also replaces. Any other
     * mode changes no rows but still redraws.
     */
    private void updateListViewAdapter(List<Object> shipmentInfoList, int actionMode){
        viewOlderLoadingLabel.setVisibility(View.GONE);
        viewOlderProgress.setVisibility(View.GONE);
        refreshButton.setEnabled(true);



        if (actionMode == 0) {
            refreshListView.onRefreshComplete();
            shipmentInfos.clear();
            shipmentInfos.addAll(shipmentInfoList);
        } else if (actionMode == 1) {
            refreshListView.onLoadComplete();
            // Delivered reloads bring back the whole page again, which is why this clear runs
            // before the rows are added.
            if(fragmentType.equals("fragment_type_delivered")){
                shipmentInfos.clear();
            }
            shipmentInfos.addAll(shipmentInfoList);

        }

        refreshListView.setResultSize(shipmentInfoList.size(), currentPage);
        refreshListView.setPageSize(milkRunPageSize);

        String mode = OPSettingInfo.getSelectedListView(getContext());
        if (mode != null && !mode.equals("")) {
            if (mode.equals("Details") && adapter != null) {
                adapter.setAnimationEnabled(true);
                adapter.notifyDataSetChanged();
            } else {
                simpleAdapter.setAnimationEnabled(true);
                simpleAdapter.notifyDataSetChanged();
            }
        } else {
            simpleAdapter.setAnimationEnabled(true);
            simpleAdapter.notifyDataSetChanged();
        }


        refreshListView.setVisibility(View.VISIBLE);

        // Only the pending type reports a finished load to the host.
        if (mainFragmentListener != null && "fragment_type_pending".equals(fragmentType))
            mainFragmentListener.onFinishDataLoad(actionMode);

        // The parser's list is emptied after its rows have been copied.
        shipmentInfoList.clear();
    }

    /**
     * From SDK 11 the view's own translation, alpha and animate() are used; older versions use
     * view animations, which move only the drawing.
     */
    private boolean isRuntimePostGingerbread() {
        return Build.VERSION.SDK_INT >= 11;
    }

    /**
     * Animates a released row to endX over duration ms and fades it out when remove is true.
     * Touches stay blocked and the list disabled until an end action runs. After a removal that
     * end action is in animateOtherViews; after a snap-back it runs right at the end of this
     * animation.
     */
    @SuppressLint("NewApi")
    private void animateSwipe(final View view, float endX, long duration, final boolean remove) {
        mAnimating = true;
        refreshListView.setEnabled(false);
        if (isRuntimePostGingerbread()) {
            view.animate().setDuration(duration).alpha(remove ? 0 : 1).translationX(endX)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The row view is put back to no offset and full opacity once it has
                            // left, so it is not left hidden or shifted.
                            view.setAlpha(1);
                            view.setTranslationX(0);
                            if (remove) {
                                animateOtherViews(refreshListView, view);
                            } else {
                                mSwiping = false;
                                mAnimating = false;
                                refreshListView.setEnabled(true);
                            }
                        }
                    });
        } else {
            // Below SDK 11 the animation starts from the offset and alpha that setSwipePosition
            // recorded last.
            TranslateAnimation swipeAnim = new TranslateAnimation(mCurrentX, endX, 0, 0);
            AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, remove ? 0 : 1);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(swipeAnim);
            set.addAnimation(alphaAnim);
            set.setDuration(duration);
            view.startAnimation(set);
            setAnimationEndAction(set, new Runnable() {
                @Override
                public void run() {
                    if (remove) {
                        animateOtherViews(refreshListView, view);
                    } else {
                        mSwiping = false;
                        mAnimating = false;
                        refreshListView.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Moves the row by deltaX and fades it by the share of its width covered: width 400 and deltaX
     * -100 give alpha 1 - 100 / 400 = 0.75.
     */
    @SuppressLint("NewApi")
    private void setSwipePosition(View view, float deltaX) {
        float fraction = Math.abs(deltaX) / view.getWidth();
        if (isRuntimePostGingerbread()) {
            view.setTranslationX(deltaX);
            view.setAlpha(1 - fraction);
        } else {
            // Below SDK 11 a view animation with the same start and end, kept by fill-after, holds
            // the row in place; the values are saved for animateSwipe.
            TranslateAnimation swipeAnim = new TranslateAnimation(deltaX, deltaX, 0, 0);
            mCurrentX = deltaX;
            mCurrentAlpha = 1 - fraction;
            AlphaAnimation alphaAnim = new AlphaAnimation(mCurrentAlpha, mCurrentAlpha);
            AnimationSet set = new AnimationSet(true);
            set.addAnimation(swipeAnim);
            set.addAnimation(alphaAnim);
            set.setFillAfter(true);
            set.setFillEnabled(true);
            view.startAnimation(set);
        }
    }

    // Replaces the swiped item with a hidden placeholder and slides the remaining rows into place
    private void animateOtherViews(final ListView listview, View viewToRemove) {
        // The tops of all visible rows except the swiped one are saved before the data changes,
        // keyed by item id. The matching after the layout needs getItemId to give the same id for
        // the same row before and after the change.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); i++) {
            View child = listview.getChildAt(i);
            int position = firstVisiblePosition + i;
            String mode = OPSettingInfo.getSelectedListView(getContext());
            long itemId;
            if (mode != null && !mode.equals("")) {
                if (mode.equals("Details") && adapter != null) {
                    itemId = adapter.getItemId(position);
                } else {
                    itemId = simpleAdapter.getItemId(position);
                }
            } else {
                itemId = simpleAdapter.getItemId(position);
            }
            if (child != viewToRemove) {
                mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        // The list position of the swiped row minus one is its index in shipmentInfos; the cast
        // requires that row to hold a ShipmentInfo.
        int removedPosition = refreshListView.getPositionForView(viewToRemove);
        HideAndCancelItem hideAndCancelItem = new HideAndCancelItem();
        int dataPosition = removedPosition - 1;
        hideAndCancelItem.setPosition(dataPosition);
        hideAndCancelItem.setShipmentInfo((ShipmentInfo) shipmentInfos.get(dataPosition));
        // The row is replaced rather than removed, so later indices keep their places; the
        // placeholder keeps the shipment and its index.
        shipmentInfos.set(dataPosition, hideAndCancelItem);

        String mode = OPSettingInfo.getSelectedListView(getContext());
        if (mode != null && !mode.equals("")) {
            if (mode.equals("Details") && adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                simpleAdapter.notifyDataSetChanged();
            }
        } else {
            simpleAdapter.notifyDataSetChanged();
        }

        // The new row places are known only at the next pre-draw; the listener removes itself so
        // it runs once for this change.
        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                observer.removeOnPreDrawListener(this);
                int firstVisible = listview.getFirstVisiblePosition();
                boolean firstAnimation = true;
                for (int i = 0; i < listview.getChildCount(); i++) {
                    View child = listview.getChildAt(i);
                    int position = firstVisible + i;
                    String listMode = OPSettingInfo.getSelectedListView(getContext());
                    long itemId;
                    if (listMode != null && !listMode.equals("")) {
                        if (listMode.equals("Details") && adapter != null) {
                            itemId = adapter.getItemId(position);
                        } else {
                            itemId = simpleAdapter.getItemId(position);
                        }
                    } else {
                        itemId = simpleAdapter.getItemId(position);
                    }
                    // A row with no saved top came into view with this layout, so it is treated as
                    // one row height plus divider below its new place, or above it for the first
                    // visible row. Example: height 120, divider 0, new top 360 give startTop 480
                    // and delta 120, so the row slides up from 120 px lower.
                    Integer startTop = mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop == null) {
                        int childHeight = child.getHeight() + listview.getDividerHeight();
                        if (i <= 0) {
                            childHeight = -childHeight;
                        }
                        startTop = childHeight + top;
                    }
                    // Each moved row starts shifted back by delta and slides to no offset. Only
                    // the first such row carries the end action that clears mSwiping and
                    // mAnimating and enables the list again.
                    int delta = startTop - top;
                    if (delta != 0) {
                        Runnable endAction = firstAnimation ? new Runnable() {
                            @Override
                            public void run() {
                                mSwiping = false;
                                mAnimating = false;
                                refreshListView.setEnabled(true);
                            }
                        } : null;
                        moveView(child, 0, 0, delta, 0, endAction);
                        firstAnimation = false;
                    }
                }
                mItemIdTopMap.clear();
                // Returning true lets this frame draw, with the moved rows at their start offsets.
                return true;
            }
        });
    }

    /**
     * Slides a view from (startX, startY) to (endX, endY) over MOVE_DURATION.
     */
    @SuppressLint("NewApi")
    private void moveView(View view, float startX, float endX, float startY, float endY, Runnable endAction) {
        if (isRuntimePostGingerbread()) {
            view.animate().setDuration(MOVE_DURATION);
            // endAction is attached to the X animation when X changes and is then set to null, so
            // it runs once even when both axes move.
            if (startX != endX) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startX, endX);
                anim.setDuration(MOVE_DURATION);
                anim.start();
                setAnimatorEndAction(anim, endAction);
                endAction = null;
            }
            if (startY != endY) {
                ObjectAnimator anim = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startY, endY);
                anim.setDuration(MOVE_DURATION);
                anim.start();
                setAnimatorEndAction(anim, endAction);
            }
        } else {
            // Below SDK 11 a single translate animation covers both axes, and the end action is
            // attached to the view's current animation.
            TranslateAnimation translator = new TranslateAnimation(startX, endX, startY, endY);
            translator.setDuration(MOVE_DURATION);
            view.startAnimation(translator);
            if (endAction != null) {
                final Runnable finalEndAction = endAction;
                view.getAnimation().setAnimationListener(new AnimationListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        finalEndAction.run();
                    }
                });
            }
        }
    }

    /**
     * Runs endAction when the animator ends; a null action attaches nothing.
     */
    @SuppressLint("NewApi")
    private void setAnimatorEndAction(Animator animator, final Runnable endAction) {
        if (endAction != null) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    endAction.run();
                }
            });
        }
    }

    /**
     * Same for a view animation; setAnimationListener replaces any listener the animation already
     * had.
     */
    private void setAnimationEndAction(Animation animation, final Runnable endAction) {
        if (endAction != null) {
            animation.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    endAction.run();
                }
            });
        }
    }

    /**
     * Sync callback of MainTask; this fragment registers for these callbacks only in
     * validateLocalShipmentDataAsync. The sync type is appended to the failure toast.
     */
    @Override
    public void onSyncTimeoutOccurred(String syncType, String errMessage) {
        Toast.makeText(getActivity(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_sync_failed") + syncType, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onShipmentDownloaded() {
        Log.d(TAG, "onShipmentDownloaded: IKT-shipment downloaded");
    }

    @Override
    public void onShipmentSyncSuccess() {

    }

    @Override
    public void onShipmentSyncSkipped(String failMessage) {

    }

    @Override
    public void onSyncForbidden(String failMessage) {

    }

    /**
     * Handles taps on the refresh list. Positions outside the rows are ignored, and placeholder or
     * other row types do nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = null;

        // Position p maps to index p - 1, so the list's top position, 0, is skipped by the range
        // check.
        int dataPosition = position - 1;
        if (dataPosition >= 0 && dataPosition < shipmentInfos.size()) {
            Object object = shipmentInfos.get(dataPosition);
            if (object instanceof ShipmentInfo) {
                ShipmentInfo shipmentInfo = (ShipmentInfo) object;
                String country = "Other";
                boolean isClassic = false;

                // A shipment in status ETD that needs acceptance and has not been accepted only
                // shows a toast. The please_accept_task text is used as a format string and filled
                // with accept_task and the shipment number, both in upper case.
                if (shipmentInfo.getShipmentStatus().equals("ETD")
                        && shipmentInfo.isAcknowledgeRequired()
                        && !shipmentInfo.isAcknowledged()) {
                    String shipmentNumber = OPLanguageHandler.getInstance(getContext()).getStringValue("accept_task").toUpperCase() + " " + shipmentInfo.getShipmentNumber().toUpperCase();
                    String pleaseAccept = OPLanguageHandler.getInstance(getContext()).getStringValue("please_accept_task");

                    Toast.makeText(getContext(), String.format(pleaseAccept, shipmentNumber), Toast.LENGTH_SHORT).show();
                } else {
                    if (OPSettingInfo.isCountryStored(getContext())) {
                        country = OPSettingInfo.getCountry(getContext());
                    }

                    isClassic = shipmentInfo.isClassic();

                    if (OPUserInfo.isDcUser(getContext()) ) {
                        intent = new Intent(getActivity(), OPTagAssignmentActivity.class);
                    } else {
                        if (isClassic) {
                            if (country.equals("China")) {
                                intent = new Intent(getActivity(), UpdatePodActivity.class);
                            } else {
                                intent = new Intent(getActivity(), UpdatePodActivity.class);
                            }
                        } else {

                            if (getActivity().getIntent().hasExtra("fromBackground")) {
                                if (country.equals("China")) {
                                    intent = new Intent(getActivity(), UpdatePodActivity.class);
                                } else {
                                    intent = new Intent(getActivity(), UpdatePodActivity.class);
                                }
                            } else {
                                intent = new Intent(getActivity(), UpdatePodSlimActivity.class);
                            }
                        }
                    }

                    intent.putExtra("fromList", "briak");
                    intent.putExtra("shipment_info", shipmentInfo);

                    if (getActivity().getIntent().hasExtra("fromBackground")) {
                        intent.putExtra("fromBackground", "urutan");
                    }

                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }
            } else if (object instanceof ShipmentInfoMilkRun) {
                // A milk run is blocked if any of its shipments still waits for acceptance, and
                // the toast names MILKRUN instead of a number.
                ShipmentInfoMilkRun milkRun = (ShipmentInfoMilkRun) object;
                boolean requireAcceptance = false;
                for(ShipmentInfo shipmentInfo : milkRun.getMilkRunShipmentList()){
                    if (shipmentInfo.getShipmentStatus().equals("ETD")
                        && shipmentInfo.isAcknowledgeRequired()
                        && !shipmentInfo.isAcknowledged()) {
                        requireAcceptance = true;
                        break;
                    }
                }

                if(requireAcceptance){
                    String shipmentNumber = OPLanguageHandler.getInstance(getContext()).getStringValue("accept_task").toUpperCase() + " MILKRUN";
                    String pleaseAccept = OPLanguageHandler.getInstance(getContext()).getStringValue("please_accept_task");

                    Toast.makeText(getContext(), String.format(pleaseAccept, shipmentNumber), Toast.LENGTH_SHORT).show();
                } else {
                    // With grouping by date or the milk-run route map setting on, a mixed run
                    // opens the route map and a pure milk run opens the POD screen directly.
                    // Otherwise a run always opens the POD screen.
                    if (OPSettingInfo.isGroupedByDate(getContext()) || OPSettingInfo.isMilkrunOnRouteVisualEnabled(getContext())) {
                        if (milkRun.isPureMilkrun()) {
                            startMilkrunPodActivity(milkRun);
                        } else {
                            Intent milkRunDetailIntent = new Intent(getContext(), OPVrpMapsActivity.class);
                            milkRunDetailIntent.putExtra("fragment_type", fragmentType);
                            milkRunDetailIntent.putExtra("shipment_milk_run", milkRun);
                            startActivity(milkRunDetailIntent);
                            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                        }
                    } else {
                        startMilkrunPodActivity(milkRun);
                    }
                }
            }
        }
    }

    /**
     * Opens the POD screen for a whole milk run. DC users get tag assignment; otherwise a
     * getIsClassic() value of "1" selects the classic milk-run screen and any other value selects
     * the slim one.
     */
    private void startMilkrunPodActivity(ShipmentInfoMilkRun milkRun){
        String country = "Other";
        boolean isClassic = false;

        if (OPSettingInfo.isCountryStored(getContext())) {
            country = OPSettingInfo.getCountry(getContext());
        }

        isClassic = milkRun.getIsClassic().equals("1") ? true : false;

        Intent intent = null;
        if (OPUserInfo.isDcUser(getContext())) {
            intent = new Intent(getActivity(), OPTagAssignmentActivity.class);
        } else {
            if (isClassic) {
                intent = new Intent(getActivity(), UpdatePodMilkrunActivity.class);
            } else {
                intent = new Intent(getActivity(), UpdatePodSlimMilkrunActivity.class);
            }
        }
        intent.putExtra("shipment_milk_run", milkRun);
        intent.putExtra("fromList", "briak");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Long presses are neither handled nor consumed.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Load-more from the list: the next page is read with mode 1, so after page 2 a load reads
     * page 3.
     */
    @Override
    public void onLoad() {
        currentPage += 1;
        loadLocalData(1, false);
    }

    /**
     * A refresh always restarts at page 1, whichever path then loads the data.
     */
    @Override
    public void onRefresh() {
        currentPage = 1;

        // Online, the delivered type fetches from the server itself and other types ask the host
        // to reload; offline, the first database page is reread.
        if (isOnline()) {
            if (fragmentType.equals("fragment_type_delivered")) {
                requestMoreDeliveredShipment();
            } else {
                if (mainFragmentReloadListener != null) {
                    mainFragmentReloadListener.onListViewDataReload(false, this.fragmentType);
                }
            }
        } else {
            loadLocalData(0, false);
        }
    }

    @Override
    public void onNetworkStateChange(String networkType) {
        boolean isOnline = !"0".equals(networkType);
    }

    /**
     * Stores the tapped load-more row for the next parse and marks a load-more as pending.
     */
    @Override
    public void onLoadMoreClicked(LoadMoreItem loadMoreItem) {
        this.loadMoreItem = loadMoreItem;
        this.isLoadingMoreDelivered = true;

        Log.d(TAG, "onLoadMoreClicked: IKT-isLastDeliveredItem: " + OPSettingInfo.isLastDeliveredItem(getContext()));

        // Once the last delivered item has been reached, only a toast and a redraw follow, with no
        // server request.
        if (OPSettingInfo.isLastDeliveredItem(getContext())) {
            Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("last_delivered_item_toast"), Toast.LENGTH_SHORT).show();


            String mode = OPSettingInfo.getSelectedListView(getContext());
            if (mode != null && !mode.equals("")) {
                if (mode.equals("Details") && adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    simpleAdapter.notifyDataSetChanged();
                }
            } else {
                simpleAdapter.notifyDataSetChanged();
            }
        } else {
            requestMoreDeliveredShipment();
        }

    }

    /**
     * Opens the screen for one shipment of a milk run, chosen as in onItemClick but without the
     * acceptance check.
     */
    @Override
    public void onMilkRunItemClicked(ShipmentInfo shipmentInfo, int position) {


        String country = "Other";
        boolean isClassic = false;

        if (OPSettingInfo.isCountryStored(getContext())) {
            country = OPSettingInfo.getCountry(getContext());
        }

        isClassic = shipmentInfo.isClassic();

        Intent intent = null;
        if (OPUserInfo.isDcUser(getContext())) {
            intent = new Intent(getActivity(), OPTagAssignmentActivity.class);
        } else {
            if (isClassic) {
                if (country.equals("China")) {
                    intent = new Intent(getActivity(), UpdatePodActivity.class);
                } else {
                    intent = new Intent(getActivity(), UpdatePodActivity.class);
                }
            } else {

                if (getActivity().getIntent().hasExtra("fromBackground")) {
                    if (country.equals("China")) {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    } else {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    }
                } else {
                    intent = new Intent(getActivity(), UpdatePodSlimActivity.class);
                }
            }
        }

        intent.putExtra("fromList", "briak");
        intent.putExtra("shipment_info", shipmentInfo);
        
        if (getActivity().getIntent().hasExtra("fromBackground")) {
            intent.putExtra("fromBackground", "urutan");
        }

        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Opens the review screen for a single shipment or a whole milk run, with dialog set to yes
     * and a bottom-in transition; any other object is ignored.
     */
    @Override
    public void onDetailActionClicked(Object object, int position) {

        if (object instanceof ShipmentInfo) {
            ShipmentInfo shipmentInfo = (ShipmentInfo) object;
            String country = "Other";
            if (OPSettingInfo.isCountryStored(getContext())) {
                country = OPSettingInfo.getCountry(getContext());
            }


            Intent intent;

            intent = new Intent(getActivity(), OPReviewPodActivity.class);

            intent.putExtra("shipment_info", shipmentInfo);
            intent.putExtra("dialog","yes");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.bottomin, R.anim.normal);
        } else if (object instanceof ShipmentInfoMilkRun) {
            ShipmentInfoMilkRun shipmentInfoMilkRun = (ShipmentInfoMilkRun) object;

            String country = "Other";
            if (OPSettingInfo.isCountryStored(getContext())) {
                country = OPSettingInfo.getCountry(getContext());
            }


            Intent intent = new Intent(getActivity(), ReviewPodMilkrunActivity.class);

            intent.putExtra("shipment_milk_run", shipmentInfoMilkRun);
            intent.putExtra("dialog", "yes");
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.bottomin, R.anim.normal);
        }
    }

    /**
     * Opens the review screen for one shipment of a milk run, the same way as
     * onDetailActionClicked.
     */
    @Override
    public void onMilkRunItemDetailsClicked(ShipmentInfo shipmentInfo) {

        String country = "Other";
        if (OPSettingInfo.isCountryStored(getContext())) {
            country = OPSettingInfo.getCountry(getContext());
        }


        Intent intent = new Intent(getActivity(), OPReviewPodActivity.class);

        intent.putExtra("shipment_info", shipmentInfo);
        intent.putExtra("dialog", "yes");
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.bottomin, R.anim.normal);
    }

    /**
     * Scroll and first-item events from the list are passed on to the host listener when one is
     * set.
     */
    @Override
    public void onScrollUp() {
        if (mainFragmentListener != null) {
            mainFragmentListener.onScrollUp();
        }
    }

    @Override
    public void onScrollDown() {
        if (mainFragmentListener != null) {
            mainFragmentListener.onScrollDown();
        }
    }

    @Override
    public void onFirstItemShown() {
        if (mainFragmentListener != null) {
            mainFragmentListener.onFirstItemShown();
        }
    }

    /**
     * Called by the simple adapter for a tap inside a shipment row; applies the same acceptance
     * check and screen choice as onItemClick for a single shipment.
     */
    @Override
    public void onShipmentItemChildClicked(ShipmentInfo shipmentInfo) {
        if (shipmentInfo.getShipmentStatus().equals("ETD")
                && shipmentInfo.isAcknowledgeRequired()
                && !shipmentInfo.isAcknowledged()) {
            String shipmentNumber = OPLanguageHandler.getInstance(getContext()).getStringValue("accept_task").toUpperCase() + " " + shipmentInfo.getShipmentNumber().toUpperCase();
            String pleaseAccept = OPLanguageHandler.getInstance(getContext()).getStringValue("please_accept_task");

            Toast.makeText(getContext(), String.format(pleaseAccept, shipmentNumber), Toast.LENGTH_SHORT).show();
        } else {
            String country = "Other";
            if (OPSettingInfo.isCountryStored(getContext())) {
                country = OPSettingInfo.getCountry(getContext());
            }

            Intent intent = null;
            boolean isClassic = shipmentInfo.isClassic();

            if (OPUserInfo.isDcUser(getContext())) {
                intent = new Intent(getActivity(), OPTagAssignmentActivity.class);
            } else {
                if (isClassic) {
                    if (country.equals("China")) {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    } else {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    }
                } else {

                    if (getActivity().getIntent().hasExtra("fromBackground")) {
                        if (country.equals("China")) {
                            intent = new Intent(getActivity(), UpdatePodActivity.class);
                        } else {
                            intent = new Intent(getActivity(), UpdatePodActivity.class);
                        }
                    } else {
                        intent = new Intent(getActivity(), UpdatePodSlimActivity.class);
                    }
                }
            }

            intent.putExtra("fromList", "briak");
            intent.putExtra("shipment_info", shipmentInfo);

            if (getActivity().getIntent().hasExtra("fromBackground")) {
                intent.putExtra("fromBackground", "urutan");
            }

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }


    }

    /**
     * Hands the shipment to Utils to start route directions.
     */
    @Override
    public void onShipmentItemRouteClicked(ShipmentInfo shipmentInfo) {
        Utils.startRouteDirection(getContext(), shipmentInfo);
    }

    /**
     * Sends the acknowledgement for one shipment while the progress overlay is shown; every result
     * path that runs with a context hides the overlay again.
     */
    @Override
    public void onShipmentAcceptButtonClicked(final ShipmentInfo shipmentInfo){
        Log.d(TAG, "onShipmentAcceptButtonClicked: IKT-shipment accept button clicked..woohooo...!!!");
        progresslayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(getContext());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String Result) {
                // A result can arrive after the fragment has detached; with no context it is
                // dropped.
                if (getContext() != null) {

                    Log.d(TAG, "IKT-result-loading-unloading: " + Result);
                    if (Result != null) {
                        // The literal "timeout" marks a timed-out request; any other non-null
                        // result is parsed as a JSON object with a status field.
                        if (Result.equals("timeout")) {
                            progresslayout.setVisibility(View.GONE);

                            Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast"), Toast.LENGTH_SHORT).show();

                        } else {

                            try {
                                JSONObject jsonObject = new JSONObject(Result);
                                String status = jsonObject.optString("status");
                                // Status 202 marks the shipment accepted, saves it and redraws.
                                // 409 and 404 report a changed status, 403 shows the
                                // session-expired dialog, and any other status shows the server's
                                // message.
                                if ("202".equals(status)) {
                                    shipmentInfo.setAcknowledged(true);
                                    shipmentInfo.update(getContext());

                                    String mode = OPSettingInfo.getSelectedListView(getContext());
                                    if (mode != null && !mode.equals("")) {
                                        if (mode.equals("Details") && adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            simpleAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        simpleAdapter.notifyDataSetChanged();
                                    }

                                    Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("shipment_accepted"), Toast.LENGTH_SHORT).show();
                                    progresslayout.setVisibility(View.GONE);

                                } else if ("409".equals(status)) {
                                    Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                    progresslayout.setVisibility(View.GONE);
                                } else if ("403".equals(status)) {
                                    progresslayout.setVisibility(View.GONE);
                                    Utils.showSessionExpiredDialog(getActivity());
                                } else if ("404".equals(status)) {
                                    progresslayout.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                } else {
                                    progresslayout.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                progresslayout.setVisibility(View.GONE);
                                // The trailing dots are the only difference between the toasts for
                                // bad JSON and for a null result.
                                Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast") + "..", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    } else {
                        progresslayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("sorry_problem_toast") + "...", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        // Request time in the device's default locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String currentDate = simpleDateFormat.format(new Date());

        String latitude = OPSettingInfo.getLatitude(getContext());
        String longitude = OPSettingInfo.getLongitude(getContext());

        // Missing coordinates are sent as empty strings.
        if(latitude == null){
            latitude = "";
        }

        if(longitude == null){
            longitude = "";
        }
        // Parameters in order: action ACK, shipment id, shipment number, time, latitude,
        // longitude.
        mainTask.execute("ACK", shipmentInfo.getId(), shipmentInfo.getShipmentNumber(), currentDate,
                latitude, longitude);

    }

    /**
     * Sends one acknowledgement for all shipments of a milk run, with the same result handling as
     * a single shipment except for the toast texts.
     */
    @Override
    public void onShipmentMilkrunAcceptButtonClicked(final ShipmentInfoMilkRun shipmentInfoMilkRun){
        Log.d(TAG, "onShipmentMilkrunAcceptButtonClicked: IKT-accept milkrun is clicked...");
        progresslayout.setVisibility(View.VISIBLE);

        MainTask mainTask = new MainTask(getContext());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String Result) {
                if (getContext() != null) {

                    Log.d(TAG, "IKT-result-load-unload-milkrun-slim: " + Result);
                    if (Result != null) {
                        if (Result.equals("timeout")) {
                            progresslayout.setVisibility(View.GONE);
                            Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        } else {
                            try {

                                JSONObject jsonObject = new JSONObject(Result);
                                String status = jsonObject.optString("status");
                                if ("202".equals(status)) {

                                    // This local list shadows the field shipmentInfos; only the
                                    // run's own shipments are marked and saved.
                                    List<ShipmentInfo> shipmentInfos = shipmentInfoMilkRun.getMilkRunShipmentList();
                                    for(ShipmentInfo shipmentInfo : shipmentInfos){
                                        shipmentInfo.setAcknowledged(true);
                                        shipmentInfo.update(getContext());
                                    }

                                    String mode = OPSettingInfo.getSelectedListView(getContext());
                                    if (mode != null && !mode.equals("")) {
                                        if (mode.equals("Details") && adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            simpleAdapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        simpleAdapter.notifyDataSetChanged();
                                    }
                                    Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("shipments_accepted"), Toast.LENGTH_SHORT).show();
                                    progresslayout.setVisibility(View.GONE);

                                } else if ("409".equals(status)) {
                                    progresslayout.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                } else if ("403".equals(status)) {
                                    progresslayout.setVisibility(View.GONE);
                                    Utils.showSessionExpiredDialog(getActivity());
                                } else if ("404".equals(status)) {
                                    progresslayout.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("statuschanged"), Toast.LENGTH_SHORT).show();
                                } else {
                                    progresslayout.setVisibility(View.GONE);
                                    Toast.makeText(getContext(), jsonObject.optString("message"), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                progresslayout.setVisibility(View.GONE);
                                Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_connection_problem_message") + "..", Toast.LENGTH_SHORT).show();
                                e.printStackTrace();
                            }
                        }
                    } else {
                        progresslayout.setVisibility(View.GONE);
                        Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("toast_connection_problem_message") + "...", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        List<String> shipmentIds = new ArrayList<>();

        List<ShipmentInfo> shipmentInfos = shipmentInfoMilkRun.getMilkRunShipmentList();
        for(ShipmentInfo shipmentInfo : shipmentInfos){
            shipmentIds.add(shipmentInfo.getId());
        }

        String[] shipmentValues = new String[shipmentIds.size()];
        shipmentIds.toArray(shipmentValues);

        String latitude = OPSettingInfo.getLatitude(getContext());
        String longitude = OPSettingInfo.getLongitude(getContext());

        if(latitude == null){
            latitude = "";
        }

        if(longitude == null){
            longitude = "";
        }
        // The group id is the id list in list form: ids 11 and 12 give "[11, 12]", and an empty
        // run gives "[]". Number and time are sent empty.
        String groupId = Arrays.toString(shipmentValues);
        Log.d(TAG, "IKT-group: " + groupId);
        mainTask.execute("ACK_MILKRUN", groupId, "", "", latitude, longitude);
    }

    /**
     * Asks the server for delivered items and passes any result other than "timeout" to
     * processSyncResult. A timeout or null result resets the view-older widgets, ends the refresh
     * indicator and shows a connection toast. Results that arrive after detaching are dropped.
     */
    private void requestMoreDeliveredShipment() {
        MainTask mainTask = new MainTask(getContext());
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String Result) {
                Log.d(TAG, "requestMoreDeliveredShipment: IKT-result-delivered: " + Result);
                if (getContext() != null) {
                    if (Result != null) {
                        if (Result.equals("timeout")) {
                            viewOlderLoadingLabel.setVisibility(View.GONE);
                            viewOlderProgress.setVisibility(View.GONE);
                            refreshButton.setEnabled(true);
                            setLoadingDone();
                            Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                        } else {
                            processSyncResult(Result);
                        }
                    } else {
                        viewOlderLoadingLabel.setVisibility(View.GONE);
                        viewOlderProgress.setVisibility(View.GONE);
                        refreshButton.setEnabled(true);
                        setLoadingDone();
                        Toast.makeText(getContext(), OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_connection_problem_message"), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mainTask.execute("sync_request_delivered");
    }

    /**
     * Sorts the delivered items of a JSON array response by id and dt. Items not stored go to the
     * insert list, stored but outdated items go to the update list, and stored current items are
     * skipped.
     */
    private void processSyncResult(String result) {
        toBeUpdatedShipmentId.clear();
        toBeInsertedShipmentId.clear();
        updateDates.clear();
        try {
            // A 403 object shows a dialog whose button opens login and finishes the activity; the
            // array parse below then fails on that object and the catch block resets the loading
            // views.
            if (result.contains("status") && "403".equals(new JSONObject(result).optString("status"))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_logoff_login_title"));
                builder.setMessage(OPLanguageHandler.getInstance(getContext()).getStringValue("dialog_logoff_login_message"));
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getContext(), LoginActivity.class);
                        intent.putExtra("status_403", "403");
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                builder.create().show();
            }

            // Each item must be a JSON object; a non-object entry yields null and the field reads
            // throw into the catch block.
            JSONArray jsonArray = new JSONArray(result);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                String shipmentId = jsonObject.optString("id");
                String updateDate = jsonObject.optString("dt");
                updateDates.add(updateDate);

                if (OPDatabaseHandler.getInstance(getContext()).isShipmentStored(shipmentId)) {
                    if (OPDatabaseHandler.getInstance(getContext()).isShipmentOutdated(shipmentId, updateDate)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("id", shipmentId);
                        map.put("updateDt", updateDate);
                        toBeUpdatedShipmentId.add(map);
                    } else if (isLoadingMoreDelivered) {
                        String mode = OPSettingInfo.getSelectedListView(getContext());
                        if (mode != null && !mode.equals("")) {
                            if (mode.equals("Details") && adapter != null) {
                                adapter.notifyDataSetChanged();
                            } else {
                                simpleAdapter.notifyDataSetChanged();
                            }
                        } else {
                            simpleAdapter.notifyDataSetChanged();
                        }
                        isLoadingMoreDelivered = false;
                    }
                } else {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("id", shipmentId);
                    map.put("updateDt", updateDate);
                    toBeInsertedShipmentId.add(map);
                }

                // The last item's dt and id are saved as the last delivered point; an empty array
                // saves nothing and marks the last item as reached.
                if (i == jsonArray.length() - 1) {
                    OPSettingInfo.setLastDeliveredDate(getContext(), jsonObject.optString("dt"));
                    OPSettingInfo.setLastDeliveredId(getContext(), jsonObject.optString("id"));
                }
            }

            // When nothing is new or outdated, the last delivered item is reached: only the loading
            // views are reset and no second request is made.
            if (toBeInsertedShipmentId.size() <= 0 && toBeUpdatedShipmentId.size() <= 0) {
                OPSettingInfo.setLastDeliveredItem(getContext(), true);
                setLoadingDone();
                viewOlderLoadingLabel.setVisibility(View.GONE);
                viewOlderProgress.setVisibility(View.GONE);
                refreshButton.setEnabled(true);
            } else {
                validateLocalShipmentDataAsync();
            }
        } catch (Exception e) {
            // Any failure, a non-array response included, resets the view-older widgets and ends
            // the load indicator.
            viewOlderLoadingLabel.setVisibility(View.GONE);
            viewOlderProgress.setVisibility(View.GONE);
            refreshButton.setEnabled(true);
            e.printStackTrace();
            if (refreshListView != null) {
                refreshListView.onLoadComplete();
            }
        }
    }

    /**
     * Sends the update and insert lists with sync_request_item, with this fragment receiving the
     * task's sync callbacks. A non-null result rereads the database with mode 1, which replaces
     * the rows on the delivered type; null shows a validation toast.
     */
    private void validateLocalShipmentDataAsync() {
        MainTask mainTask = new MainTask(getContext());
        mainTask.setSyncRequestListener(this);
        mainTask.setMainTaskListener(new MainTask.MainTaskListener() {
            @Override
            public void result(String Result) {
                Log.d(TAG, "validateLocalShipmentDataAsync: IKT-result-validation: " + Result);
                if (getContext() != null) {
                    if (Result != null) {
                        loadLocalData(1, false);
                    } else {
                        viewOlderLoadingLabel.setVisibility(View.GONE);
                        viewOlderProgress.setVisibility(View.GONE);
                        refreshButton.setEnabled(true);
                        Toast.makeText(getContext(), "Validation failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // The task receives the field lists themselves, not copies made here.
        mainTask.execute("sync_request_item", toBeUpdatedShipmentId, toBeInsertedShipmentId);
    }

    private void getLatestUpdatedDate() {
        List<String> dates = new ArrayList<>();
        if (updateDates.size() > 0) {
            for (int i = 0; i < updateDates.size(); i++) {
                dates.add(updateDates.get(i).replace("-", "").replace("T", "").replace(":", ""));
            }
            Collections.sort(dates, new DateComparator());
            String latest = dates.get(dates.size() - 1);
            String latestDate = latest.substring(0, 4) + "-" + latest.substring(4, 6) + "-" + latest.substring(6, 8)
                    + "T" + latest.substring(8, 10) + ":" + latest.substring(10, 12) + ":" + latest.substring(12, 14);
            OPSettingInfo.setXLatestDate(getContext(), latestDate);
        }
    }

    /**
     * Opens the row tapped through the row touch listener. position - 1 is read without a range
     * check, so only data row positions may be passed, and unlike onItemClick there is no
     * acceptance check.
     */
    private void handleOnClickItem(int position) {
        Object object = shipmentInfos.get(position - 1);
        if (object instanceof ShipmentInfo) {
            ShipmentInfo shipmentInfo = (ShipmentInfo) object;
            String country = "Other";
            if (OPSettingInfo.isCountryStored(getContext())) {
                country = OPSettingInfo.getCountry(getContext());
            }

            boolean isClassic = shipmentInfo.isClassic();

            Intent intent;
            if (OPUserInfo.isDcUser(getContext())) {
                intent = new Intent(getActivity(), OPTagAssignmentActivity.class);
            } else {
                if (isClassic) {
                    if (country.equals("China")) {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    } else {
                        intent = new Intent(getActivity(), UpdatePodActivity.class);
                    }
                } else {
                    if (getActivity().getIntent().hasExtra("fromBackground")) {
                        if (country.equals("China")) {
                            intent = new Intent(getActivity(), UpdatePodActivity.class);
                        } else {
                            intent = new Intent(getActivity(), UpdatePodActivity.class);
                        }
                    } else {
                        intent = new Intent(getActivity(), UpdatePodSlimActivity.class);
                    }
                }
            }

            intent.putExtra("fromList", "briak");
            intent.putExtra("shipment_info", shipmentInfo);

            if (getActivity().getIntent().hasExtra("fromBackground")) {
                intent.putExtra("fromBackground", "urutan");
            }

            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if (object instanceof ShipmentInfoMilkRun) {
            ShipmentInfoMilkRun milkRun = (ShipmentInfoMilkRun) object;
            String country = "Other";
            if (OPSettingInfo.isCountryStored(getContext())) {
                country = OPSettingInfo.getCountry(getContext());
            }

            Intent intent;
            if (OPUserInfo.isDcUser(getContext())) {
                intent = new Intent(getActivity(), OPTagAssignmentActivity.class);
            } else {
                // For a milk run, a getIsClassic() value of "1" selects the classic milk-run
                // screen; DC users get tag assignment without any extras.
                if (milkRun.getIsClassic().equals("1")) {
                    intent = new Intent(getActivity(), UpdatePodMilkrunActivity.class);
                } else {
                    intent = new Intent(getActivity(), UpdatePodSlimMilkrunActivity.class);
                }
                intent.putExtra("shipment_milk_run", milkRun);
                intent.putExtra("fromList", "briak");
            }
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

// ---------------------------STICKYHEADER---------------------------
    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView stickyListHeadersListView, View view, int i, long l) {

    }

    /**
     * Fades the sticky header as it is pushed up: height 60 and offset 15 give alpha 1 - 15 / 60 =
     * 0.75, and an offset equal to the height gives 0.
     */
    @Override
    public void onStickyHeaderOffsetChanged(StickyListHeadersListView stickyListHeadersListView, View view, int i) {
        if (Build.VERSION.SDK_INT >= 11) {
            view.setAlpha(1 - (float) i / view.getMeasuredHeight());
        }
    }

    @Override
    public void onHeaderClick(StickyListHeadersListView stickyListHeadersListView, View view, int i, long l, boolean b) {

    }

// ---------------------------STICKYHEADER---------------------------

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The listener removes itself from the view on the first event and leaves that event
        // unconsumed, so the list handles it as usual.
        v.setOnTouchListener(null);

        return false;
    }

    private class DateComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return ((String) first).compareTo((String) second);
        }
    }

    /**
     * Empty implementations of all three view-animation callbacks, so a listener needs to override
     * only onAnimationEnd.
     */
    static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }
    }

}
