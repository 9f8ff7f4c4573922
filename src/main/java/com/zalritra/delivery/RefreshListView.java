package com.zalritra.delivery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalritra.lang.OPLanguageHandler;

/**
 * A list with pull-to-refresh and load-more. A header row (so list positions start at 1) tells the
 * pull state; pulling down from the top and releasing past a threshold calls onRefresh. Reaching
 * the last row while the last result filled a page calls onLoad. Scrolling reports up, down and
 * the first row shown.
 */
public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * In dp, turned into pixels by the screen density: at density 2.0 a pull must pass 120 px.
     */
    private static final int PULL_THRESHOLD_DP = 60;

    private final TextView header;
    private OnRefreshListener onRefreshListener;
    private OnLoadListener onLoadListener;
    private RefreshListViewScrollListener scrollListener;
    private boolean refreshing;
    private boolean loading;
    private int resultSize;
    private int pageSize;
    /**
     * -1 means no pull is being tracked. A pull counts only when the touch starts while the header
     * row is at the top.
     */
    private float downY = -1;
    private int lastFirstVisible;

    public RefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        addHeaderView(header, null, false);
        setOnScrollListener(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPulled(ev) && !refreshing) {
                    header.setText(label("release_to_refresh"));
                }
                break;
            case MotionEvent.ACTION_UP:
                // refreshing stays true until onRefreshComplete, so further pulls do nothing until
                // then. The header text stays until setRefreshingDone.
                if (isPulled(ev) && !refreshing) {
                    refreshing = true;
                    header.setText(label("refreshing"));
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                }
                downY = -1;
                break;
            default:
                break;
        }
        // The event always goes on to ListView, so normal scrolling keeps working during a pull.
        return super.onTouchEvent(ev);
    }

    private boolean isPulled(MotionEvent ev) {
        return downY >= 0 && ev.getY() - downY > PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
    }

    private String label(String key) {
        return OPLanguageHandler.getInstance(getContext()).getStringValue(key);
    }

    /** The pull is over: a new pull may start. */
    public void onRefreshComplete() {
        refreshing = false;
    }

    /** The refresh indicator goes away. */
    public void setRefreshingDone() {
        header.setText("");
    }

    /** The page asked for by onLoad has arrived: the end of the list may ask for the next one. */
    public void onLoadComplete() {
        loading = false;
    }

    /** Size of the last result and its page number; a full page means more may follow. */
    public void setResultSize(int resultSize, int page) {
        this.resultSize = resultSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Direction comes only from a change of the first visible row; scrolling within the same
        // row reports nothing.
        if (scrollListener != null && firstVisibleItem != lastFirstVisible) {
            if (firstVisibleItem > lastFirstVisible) {
                scrollListener.onScrollDown();
            } else {
                scrollListener.onScrollUp();
            }
            if (firstVisibleItem == 0) {
                scrollListener.onFirstItemShown();
            }
        }
        lastFirstVisible = firstVisibleItem;
        // For example, first row 5 with 6 rows shown and 11 in total (header included) gives 11 >=
        // 11, so the end is reached. visibleItemCount > 0 skips calls made before any row is laid
        // out.
        boolean atEnd = visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount;
        // With a page size of 20, a result of 20 may ask for more, while 12 marks the last page. A
        // page size of 0 turns loading off. loading blocks repeated calls until onLoadComplete.
        if (atEnd && !loading && pageSize > 0 && resultSize >= pageSize && onLoadListener != null) {
            loading = true;
            onLoadListener.onLoad();
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    public void setRefreshListViewScrollListener(RefreshListViewScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface OnRefreshListener {
        void onRefresh();
    }

    public interface OnLoadListener {
        void onLoad();
    }

    public interface RefreshListViewScrollListener {
        void onScrollUp();

        void onScrollDown();

        void onFirstItemShown();
    }
}
