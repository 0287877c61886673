/*
 * Keys a list can be sorted by; SORT_BY holds the keys offered for choice, and sortByIndex maps a
 * key to its position there.
 */
package com.cyvevo.bookshelf.lib;

public enum SortType  {
    TITLE, 
    AUTHOR, 
    TIME_ADDED, 
    TIME_OPENED, 
    RATING;
    
    // sort types offered for selection, in display order
    public static SortType[] SORT_BY = {SortType.TITLE, SortType.AUTHOR, SortType.TIME_ADDED, SortType.RATING};

    /**
     * Returns -1 for a key not in SORT_BY, such as TIME_OPENED; RATING gives 3.
     */
    public static int sortByIndex(SortType sortType) {
        for (int i = 0; i < SORT_BY.length; i++) {
            if (sortType == SORT_BY[i]) {
                return i;
            }
        }
        return -1;
    }
}
