/*
 * Lists the sort choices offered in the option panel's sort spinner. Each constant builds the
 * SortFilterState for a given direction and names the string resource used as its label.
 * OptionPanel shows these labels and reports the chosen constant through
 * OnSortedTypeStateChangeListener. The sort settings are built on demand, so a new state object is
 * returned on every call.
 */
package com.cyvevo.bookstall.eink;

import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.bookstall.R;

enum SortedTypeState {
	AUTHOR {
		@Override
		SortFilterState getSortFilterState(SortDirection sortDirection) {
			// A state holding a single sorting setting; the caller's direction is passed through
			// unchanged.
			return new SortFilterState().add(new SortingSetting(SortType.AUTHOR, sortDirection));
		}

		@Override
		int getNameStringId() {
			return R.string.sorted_type_name_author;
		}
	},
	TITLE {
		@Override
		SortFilterState getSortFilterState(SortDirection sortDirection) {
			return new SortFilterState().add(new SortingSetting(SortType.TITLE, sortDirection));
		}

		@Override
		int getNameStringId() {
			return R.string.sorted_type_name_title;
		}
	},
	SERIES {
		@Override
		SortFilterState getSortFilterState(SortDirection sortDirection) {
			return new SortFilterState().add(new SortingSetting(SortType.RATING, sortDirection));
		}

		@Override
		int getNameStringId() {
			return R.string.sorted_type_name_series;
		}
	},
	DATE_CREATE {
		@Override
		SortFilterState getSortFilterState(SortDirection sortDirection) {
			return new SortFilterState().add(new SortingSetting(SortType.TIME_ADDED, sortDirection));
		}

		@Override
		int getNameStringId() {
			return R.string.sorted_type_name_date_create;
		}
	},
	DATE_OPEN {

		@Override
		SortFilterState getSortFilterState(SortDirection sortDirection) {
			return new SortFilterState().add(new SortingSetting(SortType.TIME_OPENED, sortDirection));
		}

		@Override
		int getNameStringId() {
			return R.string.sorted_type_name_date_open;
		}
	},
	/**
	 * Returns an empty state with no sorting setting, so the direction argument has no effect.
	 */
	NONE {
		@Override
		SortFilterState getSortFilterState(SortDirection sortDirection) {
			return new SortFilterState();
		}

		@Override
		int getNameStringId() {
			return R.string.sorted_type_name_none;
		}
	};

	/**
	 * @param sortDirection
	 * @return sortFilterState for current sorted type item state
	 */
	abstract SortFilterState getSortFilterState(SortDirection sortDirection);

	/**
	 * String resource id for the spinner label; OptionPanel resolves it with Context.getString
	 * when it rebuilds the sort spinner.
	 */
	abstract int getNameStringId();

	/**
	 * Implemented by the panel's owner to receive the sort type picked in the spinner.
	 */
	static interface OnSortedTypeStateChangeListener {
		void onSortedTypeStateChange(SortedTypeState sortedTypeState);
	}
}
