/*
 * Contract for paging: page counts, whether a move either way is possible, the moves themselves,
 * and a page-change callback.
 */
package com.cyvevo.eink.widget;

public interface PageLeafListener {
	public interface CallBack{
		public void pageChange();
	}
	public int getCurrentPage();
	public int getTotalNumPage();
	public boolean hasNext();
	public boolean hasPrevious();
	public void next();
	public void previous();
	
	}
