/*
 * Shows an outer list adapter in a GridView one page at a time, with no scrolling. An inner
 * ArrayAdapter holds only the current page's slots, each mapping a grid cell to a real position in
 * the outer adapter, and the views for those slots come from RecycleBinPaginal. Measuring the
 * outer adapter's first view fixes the cell size, which sets the column count and the number of
 * items per page. Paging, outer data changes and resizes all end in the setAdapter(boolean)
 * refill, which then notifies the CallBack. Click, long-click and selection events are translated
 * back to outer positions before they reach the caller's listeners.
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
import android.widget.GridView;
import android.widget.ListAdapter;

public class PaginalGridView extends GridView implements PageLeafListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener, PaginalListContainerSpecificCommands {

	/**
	 * The caller's listeners; the grid registers itself with super instead, so it can translate
	 * positions first.
	 */
	private AdapterView.OnItemClickListener mOuterItemClickListener;
	private AdapterView.OnItemSelectedListener mOuterItemSelectedListener;
	private AdapterView.OnItemLongClickListener mOuterItemLongClickListener;
	private ListAdapter mOuterAdapter;
	/**
	 * Holds only the current page; each entry's realPosition indexes mOuterAdapter. It is created
	 * on the first setAdapter(boolean) call.
	 */
	private ListHelperAdapter mInnerAdapter;
	private RecycleBinPaginal mRecycleBinPaginal;
	/**
	 * Until the first onMeasure, adapter changes only record state and the refill waits for
	 * measurement.
	 */
	private boolean mMeasured = false;
	private int mWidthMeasureSpec = -1;
	private int mHeightMeasureSpec = -1;
	private int mCurrentPage = 0;
	/**
	 * Cells per page, rows times columns from remeasureFirstView; it stays 0 until a cell size is
	 * known.
	 */
	private int mNumOnPage = 0;
	private CallBack mCallBack;
	/**
	 * Once the inner adapter has been handed to GridView, later refills only notify it.
	 */
	private boolean mAdapterSet = false;
	private int mWidthDisplay, mHeightDisplay;
	private int mHorizontalSpacing = 0, mVerticalSpacing = 0;
	private boolean mIsLongPress = false;
	/**
	 * Cell size including spacing; -1 makes setAdapter(boolean) inflate outer position 0 and
	 * measure it.
	 */
	private int mChildH = -1, mChildW = -1;
	private View mFirstView;
	private OnLongClickListenerOutContent mOnLongClickListenerOutContent;
	private LongClickCounter mLongClickCounter;
	private DataSetObserver mDataSetObserver;
	/**
	 * When true, outer data changes clear the page contents and the bin offset, and invalidation
	 * also returns to page 0.
	 */
	private boolean mChangePageToStartAfterDataSetObserver;

	public PaginalGridView(Context context) {
		this(context, null);
	}

	public PaginalGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PaginalGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		mHeightDisplay = dm.heightPixels;
		mWidthDisplay = dm.widthPixels;
		mChangePageToStartAfterDataSetObserver = true;
		// Both callbacks go to dataObserverChanged, and only invalidation passes true.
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
	 * After the optional reset, clamps the page to the last valid one and refills, but only once
	 * measured. For example, 10 items at 4 per page give 3 pages, so page 5 becomes 2; with 0
	 * items getTotalNumPage returns 1 and the page becomes 0.
	 */
	private void dataObserverChanged(boolean invalidate) {
		if (mChangePageToStartAfterDataSetObserver) {
			if (invalidate)
				mCurrentPage = 0;
			if (mRecycleBinPaginal != null) {
				mRecycleBinPaginal.clear();
				mRecycleBinPaginal.setOffsetStartPosition(0);
			}
			if (mInnerAdapter != null) {
				mInnerAdapter.clear();
			}
		}
		if (mMeasured) {
			if (mCurrentPage >= getTotalNumPage())
				mCurrentPage = getTotalNumPage() - 1;
			setAdapter(false);
		}
	}

	public void setChangePageToStartAfterDataSetObserver(boolean b) {
		mChangePageToStartAfterDataSetObserver = b;
	}

	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		mOuterItemClickListener = listener;
		super.setOnItemClickListener(this);
	}

	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		mOuterItemLongClickListener = listener;
		super.setOnItemLongClickListener(this);
	}

	@Override
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOuterItemSelectedListener = listener;
		super.setOnItemSelectedListener(this);
	}

	/**
	 * Creates a new bin and forgets the cell size, so both are rebuilt from the new adapter. It
	 * also moves the observer to the new adapter and returns to page 0. Clearing mAdapterSet makes
	 * the next refill hand the inner adapter to GridView again, either now if measured or on the
	 * next onMeasure.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mRecycleBinPaginal = new RecycleBinPaginal(adapter, this, getContext());
		if (mInnerAdapter != null) {
			mInnerAdapter.clear();
		}
		mAdapterSet = false;
		mChildH = -1;
		mChildW = -1;
		if (mOuterAdapter != null) {
			mOuterAdapter.unregisterDataSetObserver(mDataSetObserver);
		}
		mOuterAdapter = adapter;
		if (mOuterAdapter != null) {
			mOuterAdapter.registerDataSetObserver(mDataSetObserver);
		}
		mCurrentPage = 0;
		if (mMeasured) {
			setAdapter(false);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		mHeightMeasureSpec = heightMeasureSpec;
		mWidthMeasureSpec = widthMeasureSpec;
		mMeasured = true;
		remeasureFirstView();
		if (!mAdapterSet) {
			setAdapter(false);
		}
	}

	/**
	 * Swallows every ACTION_MOVE before children or scrolling see it, so the grid never scrolls
	 * and pages change only through next and previous.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
			return true;
		else
			return super.dispatchTouchEvent(ev);
	}

	/**
	 * On the last page, a press outside the content starts a timer as long as the long-press
	 * timeout. If ACTION_UP does not cancel it first, onLongClickOutContent fires.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean res = true;
		int act = ev.getAction();
		if (act == MotionEvent.ACTION_DOWN) {
			if (mOnLongClickListenerOutContent != null) {
				if (mCurrentPage == getTotalNumPage() - 1) {
					final int countInner = mInnerAdapter.getCount();
					View child;
					if (null != mRecycleBinPaginal && countInner > 0) {
						child = mRecycleBinPaginal.getView(mInnerAdapter.getItem(countInner - 1).realPosition);
					} else {
						child = null;
					}
					// A touch counts as outside the content when it lies below the last item's
					// bottom edge or right of its right edge, or when that view is null.
					if (countInner > 0 && (null == child || child.getBottom() < ev.getY() || child.getRight() < ev.getX())) {
						mIsLongPress = false;
						mLongClickCounter = new LongClickCounter(ViewConfiguration.getLongPressTimeout(), ViewConfiguration.getLongPressTimeout());
						mLongClickCounter.start();
					}
				}
			}
		} else if (act == MotionEvent.ACTION_UP) {
			// When mIsLongPress is set, the timer has already fired and there is nothing to
			// cancel.
			if (!mIsLongPress && mLongClickCounter != null) {
				mLongClickCounter.cancel();
			}
		} else if (act == MotionEvent.ACTION_MOVE) {
			return res;
		}
		res = super.onTouchEvent(ev);
		return res;
	}

	/**
	 * Does nothing until setAdapter(boolean) has produced mFirstView. Rows and columns come from
	 * integer division: for example, a 600x800 grid with 200x250 cells gives 3 columns and 3 rows,
	 * so 9 per page.
	 */
	private void remeasureFirstView() {
		if (mFirstView != null) {
			measureChild(mFirstView, mWidthMeasureSpec, mHeightMeasureSpec);
		} else {
			return;
		}
		mChildH = mFirstView.getMeasuredHeight() + mVerticalSpacing;
		mChildW = mFirstView.getMeasuredWidth() + mHorizontalSpacing;
		// RecycleBin
		if (mRecycleBinPaginal != null && mFirstView.getMeasuredHeight() != 0 && mChildW > 0) {
			// Sizes the bin for a full screen in either orientation. For a 800x1000 display with
			// 200x250 cells, this is max(4*4, 5*3) = 16.
			int countNeededViews = Math.max((mHeightDisplay / mChildH) * (mWidthDisplay / mChildW), (mHeightDisplay / mChildW) * (mWidthDisplay / mChildH));
			mRecycleBinPaginal.setCountNeedViews(countNeededViews);
		}
		// remeasure grid
		int h = getMeasuredHeight();
		int w = getMeasuredWidth();
		int numHeight = mChildH > 0 ? h / mChildH : 0;
		int numWidth = mChildW > 0 ? w / mChildW : 0;
		mNumOnPage = numHeight * numWidth;
		setNumColumns(numWidth);
		// After a resize trailing entries are dropped or appended to match the new page size,
		// and the page is then realigned to the page that holds its old first item. The outer
		// adapter is never read past its last index.
		if (!mInnerAdapter.isEmpty()) {
			final int firstRealPosition = mInnerAdapter.getItem(0).realPosition;
			// Notifications are off during the trimming and filling, so the grid is notified once
			// afterwards.
			mInnerAdapter.setNotifyOnChange(false);
			while (mInnerAdapter.getCount() > mNumOnPage) {
				mInnerAdapter.remove(mInnerAdapter.getItem(mInnerAdapter.getCount() - 1));
			}
			if (mInnerAdapter.getCount() < mNumOnPage) {
				int lastRealPosition = mInnerAdapter.getItem(mInnerAdapter.getCount() - 1).realPosition;
				final int outCount = mOuterAdapter.getCount();
				while (mInnerAdapter.getCount() < mNumOnPage && lastRealPosition < outCount - 1) {
					lastRealPosition++;
					InnerAdapterHelper innerAdapterHelper = new InnerAdapterHelper();
					innerAdapterHelper.realPosition = lastRealPosition;
					mInnerAdapter.add(innerAdapterHelper);
				}
			}
			mInnerAdapter.notifyDataSetChanged();
			// For example, 9 per page put page 2 at item 18; at 4 per page, 18/4 gives page 4,
			// which starts at 16 and still shows item 18.
			if (mNumOnPage > 0 && mCurrentPage * mNumOnPage != firstRealPosition) {
				mCurrentPage = firstRealPosition / mNumOnPage;
				setAdapter(false);
			}
		}
		if (mCallBack != null) {
			mCallBack.pageChange();
		}
	}

	/**
	 * Rebuilds the inner adapter for mCurrentPage with notifications off. A null or empty outer
	 * adapter leaves the page empty. The first call hands the adapter to GridView and turns
	 * notifications on; later calls notify explicitly.
	 */
	private void setAdapter(boolean updateFirstView) {
		if (mInnerAdapter != null) {
			mInnerAdapter.setNotifyOnChange(false);
			mInnerAdapter.clear();
		} else {
			mInnerAdapter = new ListHelperAdapter(getContext());
			mInnerAdapter.setNotifyOnChange(false);
		}
		if (mOuterAdapter != null && !mOuterAdapter.isEmpty()) {
			if (mChildH <= 0 || mChildW <= 0) {
				// The sampled view feeds remeasureFirstView, which sets the mNumOnPage used just
				// below; the inner adapter is empty here, so its resize step is skipped.
				mFirstView = mOuterAdapter.getView(0, null, this);
				remeasureFirstView();
			}
			// Only the items left are taken: for example, 10 items at 4 per page on page 2 give
			// min(4, 2), so positions 8 and 9.
			final int needCount = Math.min(mNumOnPage, mOuterAdapter.getCount() - mCurrentPage * mNumOnPage);
			// Repeats the bin sizing because setAdapter can run before remeasureFirstView has
			// reached the bin. It is skipped while a cell size is still zero, since the division
			// would throw.
			if (mChildH > 0 && mChildW > 0) {
				final int countNeededViews = Math.max((mHeightDisplay / mChildH) * (mWidthDisplay / mChildW), (mHeightDisplay / mChildW) * (mWidthDisplay / mChildH));
				mRecycleBinPaginal.setCountNeedViews(countNeededViews);
			}
			mRecycleBinPaginal.setOffsetStartPosition(mCurrentPage * mNumOnPage);
			for (int i = 0; i < needCount; i++) {
				final int position = i + mCurrentPage * mNumOnPage;
				InnerAdapterHelper innerAdapterHelper = new InnerAdapterHelper();
				innerAdapterHelper.realPosition = position;
				mInnerAdapter.add(innerAdapterHelper);
			}
		}
		if (!mAdapterSet) {
			super.setAdapter(mInnerAdapter);
			mInnerAdapter.setNotifyOnChange(true);
			mAdapterSet = true;
		} else {
			mInnerAdapter.notifyDataSetChanged();
		}
		if (mCallBack != null) {
			mCallBack.pageChange();
		}
	}

	/**
	 * The stored spacing is added to the cell size in remeasureFirstView.
	 */
	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		mHorizontalSpacing = horizontalSpacing;
		super.setHorizontalSpacing(horizontalSpacing);
	}

	@Override
	public void setVerticalSpacing(int verticalSpacing) {
		mVerticalSpacing = verticalSpacing;
		super.setVerticalSpacing(verticalSpacing);
	}

	/**
	 * Returns the ceiling of count divided by per page, never below 1: 10 items at 4 per page give
	 * 2 remainder 2, so 3 pages. With no layout or no adapter the result is 1.
	 */
	@Override
	public int getTotalNumPage() {
		int numPage;
		if (mNumOnPage == 0 || mOuterAdapter == null) {
			numPage = 1;
		} else {
			numPage = mOuterAdapter.getCount() / mNumOnPage;
			if (numPage == 0) {
				numPage = 1;
			} else {
				int rest = mOuterAdapter.getCount() % mNumOnPage;
				if (rest != 0) {
					numPage++;
				}
			}
		}
		return numPage;
	}

	@Override
	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	public boolean hasNext() {
		final int numPage = getTotalNumPage();
		return mCurrentPage + 1 < numPage;
	}

	@Override
	public boolean hasPrevious() {
		return mCurrentPage > 0;
	}

	/**
	 * Moves and refills only when a later page exists; previous does the same toward page 0.
	 */
	@Override
	public void next() {
		if (hasNext()) {
			mCurrentPage++;
			setAdapter(true);
		}
	}

	@Override
	public void previous() {
		if (mCurrentPage > 0) {
			mCurrentPage--;
			setAdapter(true);
		}
	}

	public void setContentChangeCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	private static class InnerAdapterHelper {
		int realPosition;
	}

	/**
	 * Ignores convertView: every view comes from the bin, keyed by outer position.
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

	/**
	 * Converts the inner position to the outer one and reports this grid as the parent, with the
	 * bin's view and the outer adapter's id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (mOuterItemClickListener != null) {
			InnerAdapterHelper item = mInnerAdapter.getItem(position);
			final View child = mRecycleBinPaginal.getView(item.realPosition);
			mOuterItemClickListener.onItemClick(this, child, item.realPosition, mOuterAdapter.getItemId(item.realPosition));
		}
	}

	/**
	 * Returns the listener's result, or false when there is none.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		boolean res = false;
		if (mOuterItemLongClickListener != null) {
			InnerAdapterHelper item = mInnerAdapter.getItem(position);
			final View child = mRecycleBinPaginal.getView(item.realPosition);
			res = mOuterItemLongClickListener.onItemLongClick(this, child, item.realPosition, mOuterAdapter.getItemId(item.realPosition));
			return res;
		} else {
			return res;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (mOuterItemSelectedListener != null) {
			InnerAdapterHelper item = mInnerAdapter.getItem(position);
			final View child = mRecycleBinPaginal.getView(item.realPosition);
			mOuterItemSelectedListener.onItemSelected(this, child, item.realPosition, mOuterAdapter.getItemId(item.realPosition));
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		if (mOuterItemSelectedListener != null) {
			mOuterItemSelectedListener.onNothingSelected(this);
		}
	}

	/**
	 * Positions here are outer positions; Long.MIN_VALUE is AdapterView's invalid row id.
	 */
	@Override
	public long getItemIdAtPosition(int position) {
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

	/**
	 * For example, page 2 of 10 items at 4 per page gives min(11, 9) = 9.
	 */
	@Override
	public int getLastVisiblePosition() {
		int outerCount = mOuterAdapter != null ? mOuterAdapter.getCount() : 0;
		// The last index of the page, capped at the last index of the outer adapter.
		return Math.min(((mCurrentPage + 1) * mNumOnPage) - 1, outerCount - 1);
	}

	/**
	 * The page's first outer position, capped at the count, so an empty adapter gives 0.
	 */
	@Override
	public int getFirstVisiblePosition() {
		int outerCount = mOuterAdapter != null ? mOuterAdapter.getCount() : 0;
		return Math.min(mCurrentPage * mNumOnPage, outerCount);
	}

	@Override
	public void setOnLongClickListenerOutContent(OnLongClickListenerOutContent listener) {
		mOnLongClickListenerOutContent = listener;
	}

	/**
	 * A one-shot timer: onTick is empty, and onFinish marks the long press so ACTION_UP does not
	 * cancel it, then notifies the listener.
	 */
	private class LongClickCounter extends CountDownTimer {

		public LongClickCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}

		@Override
		public void onFinish() {
			mIsLongPress = true;
			if (mOnLongClickListenerOutContent != null) {
				mOnLongClickListenerOutContent.onLongClickOutContent(getAbsListView());
			}
		}

	}

}
