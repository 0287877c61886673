package com.cyvevo.bookstall.eink;

import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortFilterState;

/**
 * Filter that is applied to default content display. Only one DisplayFilters
 * can be active at one time.
 */
enum DisplayFilters {
    /**
     * Shows the whole library with no filter condition; the only constant that allows grouping.
     */
    ALL_BOOKS(true) {
        @Override
        SortFilterState getDefaultSortFilterState() {
            return new SortFilterState();
        }

        @Override
        SortedTypeState getDefaultSortedTypeState() {
            return SortedTypeState.NONE;
        }
    },
    /**
     * Non-grouping filter; its default sort is the first of READING_NOW_AND_FAVORITES_STATES.
     */
    READING_NOW(false) {
        @Override
        SortFilterState getDefaultSortFilterState() {
            final FilterSetting filterSetting = new FilterSetting(FilterType.WAS_OPEND, FilterOp.MATCHES, "");
            // Marked immutable so the base filter stays in place when sort settings are added to
            // this state.
            filterSetting.setImmutable();
            return new SortFilterState().add(filterSetting);
        }

        @Override
        SortedTypeState getDefaultSortedTypeState() {
            // Must be an element of READING_NOW_AND_FAVORITES_STATES, otherwise the option panel
            // selection falls back to index 0.
            return EinkRequestStateMachine.READING_NOW_AND_FAVORITES_STATES[0];
        }

    },
    FAVORITES(false) {
        @Override
        SortFilterState getDefaultSortFilterState() {
            final FilterSetting filterSetting = new FilterSetting(FilterType.FAVORITE, FilterOp.MATCHES, "");
            filterSetting.setImmutable();
            return new SortFilterState().add(filterSetting);
        }

        @Override
        SortedTypeState getDefaultSortedTypeState() {
            return EinkRequestStateMachine.READING_NOW_AND_FAVORITES_STATES[0];
        }
    };

    interface OnDisplayFiltersChangeListener {
        /**
         * Called if change display filter
         * @param displayFilter new display filter
         */
        void onDisplayFiltersChange(DisplayFilters displayFilter);
    }

    /**
     * Cached once, since values() returns a fresh copy of the array on every call.
     */
    public static final DisplayFilters[] VALUES = DisplayFilters.values();

    private boolean mSupportingGrouping;

    DisplayFilters(boolean supportGrouping) {
        mSupportingGrouping = supportGrouping;
    }

    /**
     * @return true if this filter support grouping.
     */
    boolean isGroupingSupport() {
        return mSupportingGrouping;
    }

    /**
     * Returns a new state on each call, so callers may add sorting or grouping to it without
     * affecting other calls.
     */
    abstract SortFilterState getDefaultSortFilterState();

    /**
     * @return default (built-in) sorted type state for this display filter
     */
    abstract SortedTypeState getDefaultSortedTypeState();
}
