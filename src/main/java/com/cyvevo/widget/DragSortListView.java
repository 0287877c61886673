/*
 * Adds only the two-argument constructor, the one layout inflation calls, and a listener interface
 * in this package. Code and XML here can therefore refer to a single name.
 */
package com.cyvevo.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drag-and-drop sortable list under the name the preferences inflate it by. The work is done by
 * the published library (asia.ivity.android:drag-sort-listview, package com.mobeta.android.dslv);
 * an adapter that implements DropListener receives the drops.
 */
public class DragSortListView extends com.mobeta.android.dslv.DragSortListView {

	/** The library's drop listener under this class's name: drop(from, to) moves an item. */
	public interface DropListener extends com.mobeta.android.dslv.DragSortListView.DropListener {
	}

	public DragSortListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
