/*
 * Immutable request for a window of groups under a sort/filter state and grouping configuration,
 * bounded by offset and maxSize, carrying a count known in advance.
 */
package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.GroupingConfigState;
import com.cyvevo.bookshelf.lib.SortFilterState;

public class ObtainGrouping {
  /**
   * -1 cannot be a real count, so it can mark knownRealCount as not known.
   */
  public static final int UNKNOWN_REAL_COUNT = -1;
  
  public final SortFilterState sortFilterState;
  public final GroupingConfigState groupingConfigState;
  public final int offset;
  public final int maxSize;
  public final int knownRealCount;
  
  public ObtainGrouping (SortFilterState _sortFilterState, GroupingConfigState _groupingConfigState, int _offset, int _maxSize, int _knownRealCount) {
    sortFilterState = _sortFilterState;
    groupingConfigState = _groupingConfigState;
    offset = _offset;
    maxSize = _maxSize;
    knownRealCount = _knownRealCount;
  }
}
