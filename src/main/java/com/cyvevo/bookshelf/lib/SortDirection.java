/*
 * Two sort orders, each returning the other from opposite(), plus a callback interface for
 * reporting a change of direction.
 */
package com.cyvevo.bookshelf.lib;

public enum SortDirection {
    ASC {
	@Override
	public SortDirection opposite() {
	    return DES;
	}
    },
    
    DES{
	@Override
	public SortDirection opposite() {
	    return ASC;
	}
    };
    
    public abstract SortDirection opposite();
    
    public interface OnSortDirectionChangeListener {
        void onSortDirectionChange(SortDirection sortDirection);
    }
}
