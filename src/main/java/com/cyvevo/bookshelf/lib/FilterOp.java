package com.cyvevo.bookshelf.lib;

/**
 * Operators to compare {@link FilterType} attributes of objects.
 */
public enum FilterOp {

    /**
     * How a filter value is compared. NONE is kept for filters, such as FAVORITE, that carry no
     * value.
     */
    MATCHES,
    HAS_PREFIX,
    CONTAINS,
    NONE;
}
