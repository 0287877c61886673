/*
 * Decides which of three views (progress, empty message or grid) a feed page shows, based on two
 * inputs: a cursor over the page's URL rows and a count of loaded entries. Each new cursor is
 * scanned to count finished and failed main URLs, to collect loaded rows that have a next page,
 * and to see whether any row is still loading. Each input change first checks for total failure,
 * then picks the view and reports loading to the callback. While loading, a handler check polls
 * active catalog threads every three seconds to catch loads that end without a new cursor. Call
 * release when done to drop a pending check.
 */
package com.cyvevo.opds.manager;

import android.database.Cursor;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.cyvevo.opds.model.engine.CatalogManager;

import java.util.ArrayList;

public class FeedStateManager {
    private static final String TAG = FeedStateManager.class.getSimpleName();
    private static boolean DEBUG = false;

    /**
     * Column positions in PROJECTION below; the two must change together.
     */
    private static final int URL_INDEX = 0;
    private static final int CATALOG_ID_INDEX = 1;
    private static final int NEXT_INDEX = 2;
    private static final int SATE_INDEX = 3;

    public static final String[] PROJECTION = new String[]{
        "url",
        "_catalogId",
        "next",
        "state",
    };

    /**
     * Zero-length typed arrays handed to toArray, which then returns a new array of the right size
     * and type.
     */
    private static final Long[] LONG_ARRAY = new Long[0];
    private static final String[] STRING_ARRAY = new String[0];

    private PageState mPageState;

    private View mProgressView;
    private View mEmptyView;
    private View mGridView;
    private int mPageId;
    private String[] mUrls;
    private Cursor mPageCursor;

    /**
     * handleState keeps the progress view for any negative count, including this initial value.
     */
    private int mEntryCount = -1;

    /**
     * Set by updateFromPageCursor and by the thread poll; true while any row is processing, queued
     * or intermediate.
     */
    private boolean mLoading;
    /**
     * Both counters count only rows whose next flag is 0, so next-page rows never count against
     * mUrls.length.
     */
    private int mMainUrlsCompletedCount;
    private int mMainUrlsFailedCount;
    /**
     * Parallel lists: index i of the id list belongs to index i of the URL list.
     */
    private ArrayList<Long> mNextLoadCatalogIds;
    private ArrayList<String> mNextLoadUrls;

    private OnFeedStateManagerCallback mOnFeedStateManagerCallback;

    public FeedStateManager(String[] urls, int pageId, View progressView,
            View emptyView, View gridView, OnFeedStateManagerCallback onFeedStateManagerCallback) {
        mPageState = PageState.PROGRESS;
        mNextLoadCatalogIds = new ArrayList<Long>();
        mNextLoadUrls = new ArrayList<String>();
        mUrls = urls;
        mPageId = pageId;
        mProgressView = progressView;
        mEmptyView = emptyView;
        mGridView = gridView;
        mOnFeedStateManagerCallback = onFeedStateManagerCallback;

        changePageCursor(null);
        changeEntryCount(-1);

        // Forced so the views are set even though mPageState already holds PROGRESS and the change
        // would otherwise be skipped.
        updateState(mPageState, true);
    }

    public void release() {
        mHandler.removeCallbacks(mParserCountThreadCheckRunnable);
    }

    /**
     * The same cursor is ignored by identity. A new one is rescanned and, unless every main URL
     * failed with no entries, the view is recomputed with isPageCursorChanged true.
     */
    public void changePageCursor(Cursor cursor) {
        if (mPageCursor != cursor) {
            mPageCursor = cursor;
            updateFromPageCursor();
            if (handleFailedMainUrls()) {
                handleState(true);
            }
        }
    }

    /**
     * Repeating the current count does nothing. A new count goes through the same failure check,
     * then handleState with isPageCursorChanged false.
     */
    public void changeEntryCount(int entryCount) {
        if (mEntryCount != entryCount) {
            mEntryCount = entryCount;
            if (handleFailedMainUrls()) {
                handleState(false);
            }
        } else if (DEBUG) {
            Log.e(TAG, "changeEntryCount - mEntryCount == count: " + entryCount);
        }
    }

    public boolean hasNextUrlsToLoad() {
        // Next pages wait until no row is loading, so they start only after the current batch
        // settles.
        return !mLoading && mNextLoadUrls.size() > 0;
    }

    /**
     * The lists are cleared only when the callback returns true; if it refuses, the same URLs stay
     * queued for the next try until the next cursor rebuilds them.
     */
    public boolean startLoadNextUrls() {
        boolean result = mOnFeedStateManagerCallback.onNextFeedsLoadStarted(mNextLoadCatalogIds.toArray(LONG_ARRAY),
            mNextLoadUrls.toArray(STRING_ARRAY));
        if (result) {
            mNextLoadUrls.clear();
            mNextLoadCatalogIds.clear();
        }
        return result;
    }

    /**
     * Rebuilds lists and counters from scratch, so they describe only the current cursor; a null
     * or empty cursor leaves both lists empty, both counts 0 and mLoading false.
     */
    private void updateFromPageCursor() {
        boolean loading = false;
        mNextLoadCatalogIds.clear();
        mNextLoadUrls.clear();
        mMainUrlsCompletedCount = 0;
        mMainUrlsFailedCount = 0;
        Cursor cursor = mPageCursor;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                switch (cursor.getInt(SATE_INDEX)) {
                    case 0: // loaded
                        // A loaded row with a positive next flag is a follow-up page still to
                        // fetch, so its URL and catalog id are queued together.
                        if (cursor.getInt(NEXT_INDEX) > 0) {
                            mNextLoadUrls.add(cursor.getString(URL_INDEX));
                            mNextLoadCatalogIds.add(Long.valueOf(cursor.getLong(CATALOG_ID_INDEX)));
                        }
                        break;
                    case 1: // processing
                    case 2: // queue for load
                    case 5: // intermediate
                        loading = true;
                        break;
                    case 3: // completed
                        if (cursor.getInt(NEXT_INDEX) == 0) {
                            mMainUrlsCompletedCount++;
                        }
                        break;
                    case 4: // failed
                        if (cursor.getInt(NEXT_INDEX) == 0) {
                            mMainUrlsFailedCount++;
                        }
                        break;
                }
            } while (cursor.moveToNext());
        }
        mLoading = loading;
    }

    /**
     * Returns false, after reporting failure, only when there are no entries and the failed main
     * rows equal the URL count; for example 2 URLs that both failed with a count of 0 fail, while
     * a count of -1 never does.
     */
    private boolean handleFailedMainUrls() {
        boolean result = true;
        if (mEntryCount == 0 && mUrls.length == mMainUrlsFailedCount) {
            result = false;
            mOnFeedStateManagerCallback.onFeedFragmentFailed(mPageId);
        }
        return result;
    }

    private void handleState(boolean isPageCursorChanged) {
        if (DEBUG) Log.e(TAG, "handleState - fromPageCursor: " + isPageCursorChanged);
        if (mEntryCount > 0) {
            // количество записей больше чем 0
            mOnFeedStateManagerCallback.onLoadingProcess(mLoading);
            if (DEBUG) Log.e(TAG, "handleState - 1 - DATA");
            updateState(PageState.DATA, false);
            if (hasNextUrlsToLoad()) {
                startLoadNextUrls();
            }
        } else if (mEntryCount == 0) {
            // количество записей равно 0
            if (mLoading || mUrls.length > mMainUrlsCompletedCount + mMainUrlsFailedCount) {
                mOnFeedStateManagerCallback.onLoadingProcess(false);
                if (DEBUG) Log.e(TAG, "handleState - 2 - PROGRESS");
                updateState(PageState.PROGRESS, false);
            } else {
                if (!isPageCursorChanged) {
                    mOnFeedStateManagerCallback.onLoadingProcess(mLoading);
                    if (DEBUG) Log.e(TAG, "handleState - 3 - EMPTY");
                    updateState(PageState.EMPTY, false);
                } else {
                    mOnFeedStateManagerCallback.onLoadingProcess(false);
                    if (DEBUG) Log.e(TAG, "handleState - 4 - EMPTY");
                    updateState(PageState.EMPTY, false);
                }
            }
        } else { // mEntryCount < 0
            if (DEBUG) Log.e(TAG, "handleState - 5 - PROGRESS");
            mOnFeedStateManagerCallback.onLoadingProcess(mLoading);
            updateState(PageState.PROGRESS, false);
        }

        // Removing first keeps at most one check pending, and each call while loading restarts the
        // three-second wait.
        if (mLoading) {
            if (DEBUG) Log.d(TAG, "handleState - --------------------");
            mHandler.removeCallbacks(mParserCountThreadCheckRunnable);
            mHandler.postDelayed(mParserCountThreadCheckRunnable, 3000);
        }
    }

    private Handler mHandler = new Handler();
    private Runnable mParserCountThreadCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // Corrects mLoading when loading threads end without a cursor update; the check is
            // rescheduled while it stays true.
            int count = CatalogManager.getCountActiveCatalogThreads();
            boolean loading = count > 0;
            if (DEBUG) Log.e(TAG, "run - count: " + count + " mLoading: " + mLoading + " loading: " + loading);
            // A change reruns handleState, which reposts the check only if loading is now true; an
            // unchanged true reposts here, and an unchanged false lets polling stop.
            if (mLoading != loading) {
                mLoading = loading;
                handleState(false);
            } else if (mLoading) {
                mHandler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Views are touched only when the state changes, or when force is set.
     */
    private void updateState(PageState pageState, boolean force) {
        if (!mPageState.equals(pageState) || force) {
            mPageState = pageState;
            switch (pageState) {
                case PROGRESS:
                    mProgressView.setVisibility(View.VISIBLE);
                    mEmptyView.setVisibility(View.GONE);
                    mGridView.setVisibility(View.GONE);
                    break;
                case EMPTY:
                    mProgressView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                    mGridView.setVisibility(View.GONE);
                    break;
                case DATA:
                    mProgressView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.GONE);
                    mGridView.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * onNextFeedsLoadStarted gets parallel id and URL arrays and returns whether it took them;
     * onFeedFragmentFailed receives the page id given to the constructor.
     */
    public static interface OnFeedStateManagerCallback {
        public void onFeedFragmentFailed(int pageId);
        public void onLoadingProcess(boolean loading);
        public boolean onNextFeedsLoadStarted(Long[] catalogIds, String[] urls);
    }

    /**
     * Each state leaves exactly one of the three views visible and hides the other two.
     */
    private enum PageState {
        PROGRESS, EMPTY, DATA;
    }
}
