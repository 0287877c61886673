/*
 * Commands a paged list container offers besides paging: a reset policy for data changes, a
 * long-press callback for empty space, and its AbsListView.
 */
package com.cyvevo.eink.widget;

import android.widget.AbsListView;

public interface PaginalListContainerSpecificCommands {

	void setChangePageToStartAfterDataSetObserver(boolean b);

	void setOnLongClickListenerOutContent(OnLongClickListenerOutContent listener);

	public interface OnLongClickListenerOutContent {
		void onLongClickOutContent(AbsListView listView);
	}

	public AbsListView getAbsListView();

}
