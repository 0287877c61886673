/*
 * Shows a ListAdapter one screen-sized page at a time in a ListView that never scrolls, because
 * move events are swallowed. After the first measure, the height of the view for position 0 gives
 * the rows per page. An inner ArrayAdapter holds the outer positions of the current page, and its
 * rows come from a RecycleBinPaginal that caches views by outer position. Page changes, data
 * changes and remeasures all refill the inner adapter through setAdapter(false). Item callbacks
 * are converted back to outer positions, and a long press below the last row of the last page is
 * reported separately.
 */
package com.cyvevo.eink.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The class implements the three item listener interfaces so it can install itself on the ListView
 * and forward each event to the caller's listener with the outer position.
 */
public class PaginalListView extends ListView implements PageLeafListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, PaginalListContainerSpecificCommands {
    /**
     * Until the first onMeasure, setAdapter(ListAdapter) only stores the adapter, and onMeasure
     * builds the first page.
     */
    private boolean mMeasured = false;
    /**
     * The last measure specs, which remeasureFirstView reuses to measure the sample row; -1 means
     * not yet measured.
     */
    private int mWidthMeasureSpec = -1;
    private int mHeightMeasureSpec = -1;
    /**
     * The view for outer position 0, used only to measure row height, so every row is treated as
     * being as tall as this one.
     */
    private View mFirstView;
    /**
     * A zero-based page index; the page starts at outer position mCurrentPage * mNumOnPage.
     */
    private int mCurrentPage = 0;
    /**
     * Display size in pixels, used to decide how many views the recycle bin keeps.
     */
    private int mWidthDisplay;
    private int mHeightDisplay;
    /**
     * Rows that fit in the measured height, which stays 0 until a row has been measured.
     */
    private int mNumOnPage = 0;
    /**
     * Tells whether the inner adapter has been handed to ListView.setAdapter; once it has,
     * rebuilds only notify it.
     */
    private boolean mAdapterSet = false;
    private ListHelperAdapter mInnerAdapter;
    private RecycleBinPaginal mRecycleBinPaginal;
    private ListAdapter mOuterAdapter;
    private PageLeafListener.CallBack mCallBack;
    /**
     * When true, a data change drops the cached views and inner rows before the rebuild; it
     * defaults to true in init.
     */
    private boolean mChangePageToStartAfterDataSetObserver;
    private DataSetObserver mDataSetObserver;
    private AdapterView.OnItemClickListener mOuterItemClickListener;
    private AdapterView.OnItemLongClickListener mOuterItemLongClickListener;
    private AdapterView.OnItemSelectedListener mOuterItemSelectedListener;
    private OnLongClickListenerOutContent mOnLongClickListenerOutContent;
    private LongClickCounter mLongClickCounter;
    /**
     * Set by the timer when the long-press timeout passes, so that a following ACTION_UP does not
     * cancel it.
     */
    private boolean mIsLongPress = false;

    public PaginalListView(Context context) {
        this(context, null);
    }

    public PaginalListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PaginalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(metrics);
        mHeightDisplay = metrics.heightPixels;
        mWidthDisplay = metrics.widthPixels;
        // The observer is created once and re-registered on each new outer adapter by
        // setAdapter(ListAdapter).
        mChangePageToStartAfterDataSetObserver = true;
        mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                dataObserverChanged(false);
            }

            @Override
            public void onInvalidated() {
                super.onInvalidated();
                dataObserverChanged(true);
            }
        };
    }

    /**
     * With reset enabled, the inner rows and the cached views are dropped. Only invalidation also
     * returns to page 0. A change keeps the current page, moved back to the last page if it no
     * longer exists, which setAdapter(false) then rebuilds.
     */
    private void dataObserverChanged(boolean invalidate) {
        if (mChangePageToStartAfterDataSetObserver) {
            if (invalidate) {
                mCurrentPage = 0;
            }
            if (mRecycleBinPaginal != null) {
                mRecycleBinPaginal.clear();
                mRecycleBinPaginal.setOffsetStartPosition(0);
            }
            if (mInnerAdapter != null)
                mInnerAdapter.clear();
        }
        // Before the first measure there is no page size, so the rebuild waits for onMeasure.
        // Example: with 8 rows per page, shrinking from 20 items (3 pages) to 10 items (2 pages)
        // moves page 2 back to page 1.
        if (mMeasured) {
            if (mCurrentPage > getTotalNumPage() - 1) {
                mCurrentPage = getTotalNumPage() - 1;
            }
            setAdapter(false);
        }
    }


    public void setChangePageToStartAfterDataSetObserver(
            boolean changePage) {
        this.mChangePageToStartAfterDataSetObserver = changePage;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener l) {
        // ListView keeps this object as its listener, and the outer listener is reached through
        // onItemClick.
        mOuterItemClickListener = l;
        super.setOnItemClickListener(this);
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener l) {
        mOuterItemLongClickListener = l;
        super.setOnItemLongClickListener(this);
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener l) {
        mOuterItemSelectedListener = l;
        super.setOnItemSelectedListener(this);
    }

    @Override
    public void setAdapter(ListAdapter inAdapter) {
        // A new bin starts with no needed count, so its first setCountNeedViews loads views from
        // position 0 of the new adapter.
        mRecycleBinPaginal = new RecycleBinPaginal(inAdapter,
                this, getContext());
        if (mInnerAdapter != null)
            mInnerAdapter.clear();;
        mAdapterSet = false;
        // Resetting the row height makes setAdapter(false) create and measure a fresh first view
        // from the new adapter.
        mChildH = -1;
        if (mOuterAdapter != null) {
            mOuterAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mOuterAdapter = inAdapter;
        if (mOuterAdapter != null) {
            mOuterAdapter.registerDataSetObserver(mDataSetObserver);
        }
        mCurrentPage = 0;
        // If the view is not yet measured, onMeasure builds the page because mAdapterSet is now
        // false.
        if (mMeasured)
            setAdapter(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.mHeightMeasureSpec = heightMeasureSpec;
        this.mWidthMeasureSpec = widthMeasureSpec;
        // Page size depends on the measured height, so the row count is recomputed on every
        // measure and the page is built on the first.
        this.mMeasured = true;
        remeasureFirstView();
        if (!mAdapterSet)
            setAdapter(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Move events are reported as handled without dispatching them, so the list can't be
        // scrolled or dragged; only other actions reach the children.
        return ev.getAction() == MotionEvent.ACTION_MOVE || super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = true;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mOnLongClickListenerOutContent != null) {
                    // A long press outside content only counts on the last page, below the bottom
                    // of its last row, where the list has no rows.
                    if (mCurrentPage == getTotalNumPage() - 1) {
                        int countInner = mInnerAdapter.getCount();
                        if (countInner > 0 && mRecycleBinPaginal != null) {
                            View lastViewInner = mRecycleBinPaginal.getView(
                                    mInnerAdapter.getItem(countInner - 1).realPosition);
                            if (lastViewInner.getBottom() < ev.getY()) {
                                mIsLongPress = false;
                                // The tick interval equals the duration, so only onFinish matters;
                                // it fires after the system long-press timeout unless ACTION_UP
                                // cancels the timer first.
                                mLongClickCounter =
                                        new LongClickCounter(ViewConfiguration.getLongPressTimeout(),
                                                ViewConfiguration.getLongPressTimeout());
                                mLongClickCounter.start();
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mIsLongPress && mLongClickCounter != null) {
                    mLongClickCounter.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Move events return true without reaching ListView's scrolling code.
                return result;
        }
        result = super.onTouchEvent(ev);
        return result;
    }

    /**
     * Row height plus divider, in pixels; a value of 0 or less means the next setAdapter(false)
     * must create and measure mFirstView.
     */
    private int mChildH = -1;

    private void remeasureFirstView() {
        if (this.mFirstView != null) {
            // The list's own measured height, divided by row height to get rows per page. Example:
            // 800 / (95 + 5) = 8.
            int h = getMeasuredHeight();
            measureChild(mFirstView, mWidthMeasureSpec, mHeightMeasureSpec);
            mChildH = mFirstView.getMeasuredHeight() + getDividerHeight();
            // The bin is asked for as many views as fit in the display height.
            if (this.mRecycleBinPaginal != null
                    && mFirstView.getMeasuredHeight() != 0)
                this.mRecycleBinPaginal.setCountNeedViews(mHeightDisplay
                        / mChildH);
            if (mChildH > 0) {
                mNumOnPage = h / mChildH;
            } else {
                mNumOnPage = 0;
            }
            // trim or extend the current page to the new number of rows
            if (!mInnerAdapter.isEmpty()) {
                // The outer position of the first shown row is kept, so that after a resize the
                // page that contains it stays in view.
                final int firstRealPosition = mInnerAdapter.getItem(0).realPosition;
                mInnerAdapter.setNotifyOnChange(false);
                while (mInnerAdapter.getCount() > mNumOnPage) {
                    mInnerAdapter.remove(mInnerAdapter.getItem(mInnerAdapter.getCount() - 1));
                }
                if (mInnerAdapter.getCount() < mNumOnPage) {
                    int lastRealPosition = mInnerAdapter.getItem(mInnerAdapter.getCount() - 1).realPosition;
                    // Rows are only added up to the last outer position, so a short last page
                    // stays short.
                    final int outAdapterCount = mOuterAdapter.getCount();
                    while (mInnerAdapter.getCount() < mNumOnPage &&
                            lastRealPosition < outAdapterCount - 1) {
                        lastRealPosition += 1;
                        InnerAdapterHelper helper = new InnerAdapterHelper();
                        helper.realPosition = lastRealPosition;
                        mInnerAdapter.add(helper);
                    }
                }
                mInnerAdapter.notifyDataSetChanged();
                // If the page no longer starts on a page boundary, move to the page that holds the
                // old first row. Example: the old first row 16 with 10 rows per page gives page 1,
                // which is rebuilt to start at 10.
                if (mNumOnPage > 0 && mCurrentPage * mNumOnPage != firstRealPosition) {
                    mCurrentPage = firstRealPosition / mNumOnPage;
                    setAdapter(false);
                }
            }
            if (mCallBack != null)
                mCallBack.pageChange();
        }
    }

    /**
     * Refills the inner adapter with the outer positions of mCurrentPage and moves the recycle bin
     * to that range.
     */
    private void setAdapter(boolean change) {
        if (mInnerAdapter != null) {
            // Notifications stay off during the refill, so the list sees a single change at the
            // end.
            mInnerAdapter.setNotifyOnChange(false);
            mInnerAdapter.clear();
        } else {
            mInnerAdapter = new ListHelperAdapter(getContext());
            mInnerAdapter.setNotifyOnChange(false);
        }
        if (mOuterAdapter != null && !mOuterAdapter.isEmpty()) {
            if (mChildH <= 0) {
                mFirstView = mOuterAdapter.getView(0, null, this);
                remeasureFirstView();
            }
            // The last page may be short. Example: 20 items with 8 per page on page 2 gives min(8,
            // 20 - 16) = 4 rows.
            int needCount = Math.min(mNumOnPage, mOuterAdapter.getCount()
                    - (mCurrentPage * mNumOnPage));
            // The larger of the two display orientations is used, so the bin holds enough views
            // after a rotation. Example: 1024x768 with 100-pixel rows gives max(10, 7) = 10.
            int max = Math.max(mHeightDisplay / mChildH, mWidthDisplay / mChildH);
            mRecycleBinPaginal.setCountNeedViews(max);
            // The bin drops views outside the new page and reuses them as convert views for its
            // missing positions.
            mRecycleBinPaginal.setOffsetStartPosition(mCurrentPage * mNumOnPage);
            for (int i = 0; i < needCount; i++) {
                int position = i + mCurrentPage * mNumOnPage;
                InnerAdapterHelper helper = new InnerAdapterHelper();
                helper.realPosition = position;
                mInnerAdapter.add(helper);
            }
        }
        // ListView receives the inner adapter only once, with notifications turned back on; later
        // calls only notify it.
        if (!mAdapterSet) {
            super.setAdapter(mInnerAdapter);
            mInnerAdapter.setNotifyOnChange(true);
            this.mAdapterSet = true;
        } else {
            mInnerAdapter.notifyDataSetChanged();
        }
        if (mCallBack != null)
            mCallBack.pageChange();
    }

    /**
     * Computes page count as a ceiling division that is at least 1. Example: 20 items with 8 per
     * page gives 2 pages plus 1 for the remaining 4, which is 3; no items, or no page size yet,
     * gives 1.
     */
    public int getTotalNumPage() {
        int result;
        if (mNumOnPage == 0 || mOuterAdapter == null) result = 1;
        else {
            result = mOuterAdapter.getCount() / mNumOnPage;
            if (result == 0) result = 1;
            else {
                int p = mOuterAdapter.getCount() % mNumOnPage;
                if (p != 0)
                    result += 1;
            }
        }
        return result;
    }

    @Override
    public int getCurrentPage() {
        return mCurrentPage;
    }

    public boolean hasNext() {
        int totalPage = getTotalNumPage();
        return mCurrentPage + 1 < totalPage;
    }

    public boolean hasPrevious() {
        return mCurrentPage > 0;
    }

    /**
     * Moves forward only when a later page exists, then rebuilds the inner adapter for the new
     * page.
     */
    public void next() {
        if (hasNext()) {
            mCurrentPage++;
            setAdapter(true);
        }
    }

    public void previous() {
        if (mCurrentPage > 0) {
            mCurrentPage--;
            setAdapter(true);
        }
    }

    public void setContentChangeCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOuterItemClickListener != null) {
            // ListView reports positions within the page, so the helper gives the outer position,
            // and the view passed on is the bin's cached view for it.
            InnerAdapterHelper helper = mInnerAdapter.getItem(position);
            View v = mRecycleBinPaginal.getView(helper.realPosition);
            mOuterItemClickListener.onItemClick(this, v, helper.realPosition, mOuterAdapter.getItemId(helper.realPosition));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean result = false;
        if (mOuterItemLongClickListener != null) {
            InnerAdapterHelper helper = mInnerAdapter.getItem(position);
            View v = mRecycleBinPaginal.getView(helper.realPosition);
            result = mOuterItemLongClickListener.onItemLongClick(this, v, helper.realPosition,
                    mOuterAdapter.getItemId(helper.realPosition));
        }
        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mOuterItemSelectedListener != null) {
            InnerAdapterHelper helper = mInnerAdapter.getItem(position);
            View v = mRecycleBinPaginal.getView(helper.realPosition);
            mOuterItemSelectedListener.onItemSelected(this, v, helper.realPosition, mOuterAdapter.getItemId(helper.realPosition));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (mOuterItemSelectedListener != null) {
            mOuterItemSelectedListener.onNothingSelected(this);
        }
    }

    @Override
    public long getItemIdAtPosition(int position) {
        // Positions here are outer positions. Long.MIN_VALUE is AdapterView.INVALID_ROW_ID, which
        // is returned when no adapter is set.
        return mOuterAdapter == null ? Long.MIN_VALUE : mOuterAdapter.getItemId(position);
    }

    @Override
    public Object getItemAtPosition(int position) {
        return mOuterAdapter == null ? null : mOuterAdapter.getItem(position);
    }

    @Override
    public AbsListView getAbsListView() {
        return this;
    }

    @Override
    public int getLastVisiblePosition() {
        int count = mOuterAdapter != null ? mOuterAdapter.getCount() : 0;
        // The result is capped at count - 1, the last outer position. Example: 5 items with 8 per
        // page on page 0 gives 4.
        return Math.min(((mCurrentPage + 1) * mNumOnPage) - 1, count - 1);
    }

    @Override
    public int getFirstVisiblePosition() {
        int count = mOuterAdapter != null ? mOuterAdapter.getCount() : 0;
        // Example: page 1 with 8 rows per page gives 8; the result is capped at the item count.
        return Math.min(mCurrentPage * mNumOnPage, count);
    }

    @Override
    public void setOnLongClickListenerOutContent(OnLongClickListenerOutContent l) {
        this.mOnLongClickListenerOutContent = l;
    }

    /**
     * The resource id is 0 because getView never inflates; it ignores convertView and returns the
     * bin's view for the row's outer position.
     */
    private class ListHelperAdapter extends ArrayAdapter<InnerAdapterHelper> {
        public ListHelperAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mRecycleBinPaginal.getView(getItem(position).realPosition);
        }
    }

    private static class InnerAdapterHelper {
        /**
         * The position in the outer adapter that this row of the current page shows.
         */
        int realPosition;
    }

    private class LongClickCounter extends CountDownTimer {

        public LongClickCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // The flag is set before the callback, so the ACTION_UP that ends this press does not
            // cancel the timer.
            mIsLongPress = true;
            if (mOnLongClickListenerOutContent != null)
                mOnLongClickListenerOutContent.onLongClickOutContent(getAbsListView());
        }
    }
}
