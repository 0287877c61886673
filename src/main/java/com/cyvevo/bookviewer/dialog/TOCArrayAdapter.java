/*
 * Shows a document's table of contents as a flat list of the entries whose parents are open, and
 * marks the entry that holds the current page. setupTOCTree rebuilds the list from the tree by a
 * depth-first walk, sets each entry's next_pageno from the entry after it, and finds the current
 * entry. expand, collapse and reload change or keep the show_open flags on the tree and then
 * rebuild. Row views record in touch_x where a touch went down.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.TOCItem;

class TOCArrayAdapter extends ArrayAdapter<TOCItem> implements View.OnTouchListener {

	TOCItem root;
	int curr_position;
	float touch_x;

	TOCArrayAdapter(ReaderActivity ract) {
		super(ract, R.layout.toc_item_row, R.id.toc_item_view);
		Document doc = ract.frame.jdev.getDocument();
		if (doc != null && doc.isOpen()) {
			root = doc.getTOC();
			// Opening the root makes its top-level entries appear in the list.
			root.show_open = true;
			doc.toc_modified = false;
		}
		setupTOCTree(true);
		setNotifyOnChange(true);
	}
	
	private void setupTOCTree(boolean init) {
		for (;;) {
			clear();
			addTOCChildren(root);
			int cnt = getCount();
			for (int j = 0; j < cnt; j++) {
				TOCItem ti = getItem(j);
				// The last entry's range ends one past the page count.
				if (j == cnt - 1) ti.next_pageno = ti.doc.getPageCount() + 1;
				else ti.next_pageno = getItem(j + 1).getPageNo();
			}
			curr_position = -1;
			ReaderActivity ract = (ReaderActivity) getContext();
			int cpage = ract.frame.getCurrVPage() + 1;
			for (int j = 0; j < cnt; j++) {
				TOCItem ti = getItem(j);
				// Later matches win: with entries at pages 1, 5, 5 and 9 and current page 5,
				// entries 0 to 2 all match and curr_position ends at 2.
				if (cpage >= ti.getPageNo() && cpage <= ti.next_pageno) curr_position = j;
			}
			// On the first build, a closed current entry is opened and the list rebuilt, repeating
			// until the current entry is a leaf or already open.
			if (init && curr_position >= 0  && curr_position <= cnt) {
				TOCItem ti = getItem(curr_position);
				if (!ti.isLeaf() && !ti.show_open) {
					ti.show_open = true;
					continue;
				}
			}
			break;
		}
		notifyDataSetChanged();
	}
	
	private void addTOCChildren(TOCItem toc) {
		// The root itself is never listed, and a null root leaves the list empty.
		if (toc == null || toc.isLeaf() || !toc.show_open) return;
		for (TOCItem ti : toc.getChildren()) {
			add(ti);
			addTOCChildren(ti);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = ((ReaderActivity) getContext()).getLayoutInflater();
			view = inflater.inflate(R.layout.toc_item_row, parent, false);
			// Only newly inflated rows get the listener; recycled rows already have it.
			view.setOnTouchListener(this);
		}
		TOCItemView tiv = (TOCItemView) view.findViewById(R.id.toc_item_view);
		tiv.setTOCItem(getItem(position), curr_position == position);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
		}
		lp.width = parent.getWidth();
		view.requestLayout();
		return view;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL)
			touch_x = Float.NaN;
		else if (event.getAction() == MotionEvent.ACTION_DOWN)
			touch_x = event.getX();
		// Returning false leaves the event to the row's normal handling.
		return false;
	}

	private void expand_children(TOCItem ti) {
		if (ti.isLeaf()) return;
		ti.show_open = true;
		for (TOCItem toc : ti.getChildren())
			expand(toc);
	}

	/**
	 * Opens ti and every non-leaf descendant, then rebuilds without drilling into the current
	 * entry.
	 */
	void expand(TOCItem ti) {
		if (!ti.isLeaf()) {
			ti.show_open = true;
			for (TOCItem toc : ti.getChildren())
				expand_children(toc);
		}
		setupTOCTree(false);
	}

	void collapse_children(TOCItem ti) {
		ti.show_open = false;
		if (ti.isLeaf()) return;
		for (TOCItem toc : ti.getChildren())
			collapse(toc);
	}

	/**
	 * Closes ti and every descendant, then rebuilds the list.
	 */
	void collapse(TOCItem ti) {
		ti.show_open = false;
		if (!ti.isLeaf()) {
			for (TOCItem toc : ti.getChildren())
				collapse_children(toc);
		}
		setupTOCTree(false);
	}

	/**
	 * Rebuilds using the existing open flags.
	 */
	void reload(Document doc) {
		doc.toc_modified = false;
		setupTOCTree(false);
	}
}
