/*
 * Callback for a new sort or filter state, given with its content context and a search flag.
 */
package com.cyvevo.bookstall.interfaces;

import com.cyvevo.bookshelf.lib.SortFilterState;

public interface OnFilterSortingChangeListeners {
  public void onFilterOrSortingChange(SortFilterState sortFilterState, ContentContext contentContext, boolean isSearch);
}
