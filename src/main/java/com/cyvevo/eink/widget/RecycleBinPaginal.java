package com.cyvevo.eink.widget;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the views for a window of outer adapter positions starting at mStart, with mNeedViews
 * views in the window. When the window moves, views that drop out are rebound to the positions
 * that come in.
 */
public class RecycleBinPaginal {

    public static final String TAG = "RecycleBinPaginal";

    private TreeMap<Integer, View> mViewMap;
    private final ListAdapter mAdapter;
    private int mStart;
    private int mEnd;
    private int mNeedViews;
    private final AbsListView mParent;

    RecycleBinPaginal(ListAdapter outerAdapter, AbsListView parent, Context context) {
        mViewMap = new TreeMap<Integer, View>();
        this.mAdapter = outerAdapter;
        this.mStart = 0;
        this.mNeedViews = -1;
        this.mParent = parent;
        mEnd = 0;
    }

    // debug hook, intentionally does nothing
    void printPositions(Collection<Integer> collection, String tagS) {
    }

    /**
     * @param countNeedViews number of views to keep loaded; the first call loads
     *                       views from position 0, later larger values load the missing ones
     */
    void setCountNeedViews(int countNeedViews) {
        // A count that stays the same or shrinks is ignored. Only the first call, which fills from
        // position 0, or a larger count loads views.
        if (this.mNeedViews > 0) {
            if (this.mNeedViews < countNeedViews) {
                // the needed count grew: load the views that are now missing
                final int oldNeed = this.mNeedViews;
                this.mNeedViews = countNeedViews;
                final int countAdapter = mAdapter.getCount();
                if (countAdapter > mStart + oldNeed) {
                    // Loads up to and including the last adapter position inside the enlarged window.
                    for (int i = mStart + oldNeed; i < countAdapter && i < mStart + mNeedViews; i++) {
                        final View v = this.mAdapter.getView(i, null, this.mParent);
                        this.mViewMap.put(i, v);
                    }
                }
            }
        } else {
            this.mNeedViews = countNeedViews;
            mEnd = mNeedViews - 1;
            final int count = Math.min(mAdapter.getCount(), countNeedViews);

            for (int i = 0; i < count; i++) {
                final View v = this.mAdapter.getView(i, null, this.mParent);
                this.mViewMap.put(i, v);
            }
        }
    }

    View getView(int position) {
        if (!mViewMap.containsKey(position))
            printPositions(mViewMap.keySet(), "internal_map");
        return mViewMap.get(position);
    }

    void clear() {
        mViewMap.clear();
    }

    /**
     * @param start first position to keep views for; views outside the new range are
     *              reused for the missing positions via {@link ListAdapter#getView(int, View, android.view.ViewGroup)}
     */
    void setOffsetStartPosition(int start) {
        if (mNeedViews >= 0) {
            final int adapterCount = mAdapter.getCount();
            // Start 0 is accepted even for an empty adapter. Any other start has to be an existing
            // position.
            if (start < 0 || (start != 0 && start > adapterCount - 1))
                throw new RuntimeException("start position <" + start + "> out of adapter");
            mStart = start;
            // mEnd is inclusive, so positions from mStart to mStart + mNeedViews are kept, which
            // is one more than mNeedViews.
            mEnd = mNeedViews + start;
            printPositions(mViewMap.keySet(), "internal_map");
            Map<Integer, View> toRemoveViews = new TreeMap<Integer, View>();

            // looked for position for remove
            Set<Integer> positions = mViewMap.keySet();
            Iterator<Integer> iterator = positions.iterator();
            while (iterator.hasNext()) {
                int p = iterator.next();
                // Removal is decided before any views are added, so a position that is being added
                // is never removed in the same pass.
                if (p < mStart || p > mEnd)
                    toRemoveViews.put(p, mViewMap.get(p));
            }
            // looked for position for add
            List<Integer> needAdded = new ArrayList<Integer>();
            final int count = Math.min(Math.max(mAdapter.getCount() - mStart, 0), mNeedViews);
            int position = mStart;
            for (int k = 0; k < count; k++) {
                if (!mViewMap.containsKey(position))
                    needAdded.add(position);
                position++;
            }

            printPositions(toRemoveViews.keySet(), "remove_views");
            printPositions(needAdded, "need_add");
            // replace views where need
            iterator = toRemoveViews.keySet().iterator();
            while (iterator.hasNext()) {
                int p = iterator.next();
                final View old = mViewMap.remove(p);
                // Each removed view is passed as convertView for the next missing position.
                // Removed views left over once nothing is missing are dropped.
                if (!needAdded.isEmpty()) {
                    final int newPosition = needAdded.remove(0);
                    final View newView = mAdapter.getView(newPosition, old, this.mParent);
                    mViewMap.put(newPosition, newView);
                }
            }
            printPositions(needAdded, "need_add_null");
            // positions left without a view to reuse get newly created views
            iterator = needAdded.iterator();
            while (iterator.hasNext()) {
                int p = iterator.next();
                // Positions still missing when no removed view is left get newly created views,
                // but only while they are inside the adapter.
                if (mAdapter.getCount() > p)
                    mViewMap.put(p, mAdapter.getView(p, null, this.mParent));
            }
            printPositions(mViewMap.keySet(), "_______internal_map");
        }
    }
}
