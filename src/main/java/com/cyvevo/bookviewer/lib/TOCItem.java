/*
 * Models a table-of-contents tree whose nodes are either built in Java or mirror native nodes
 * identified by an integer handle. For native-backed nodes, update() pulls text, URI, page number
 * and child handles through the static native methods, then recurses into the children. Existing
 * child objects are reused when their handle reappears. Child lists are never edited in place:
 * each change publishes a new unmodifiable list, so a list already returned by getChildren() stays
 * as it was.
 */
package com.cyvevo.bookviewer.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TOCItem {
	/**
	 * A zero handle marks a node built in Java, and update() leaves such a node untouched.
	 */
	final int ti_ptr;
	public final Document doc;

	private int depth;
	private String text;
	private String uri;
	private float pageno;
	private List<TOCItem> children;
	
	public boolean maybe_modified;
	
	public boolean show_open;
	public float next_pageno;
	

	
	
	public String getText() { return text; }
	public String getUri() { return uri; }
	public float getPageNo() { return pageno; }
	public int getDepth() { return depth; }
	public List<TOCItem> getChildren() { return children; }

	public boolean isLeaf() {
		return children == null || children.size() == 0;
	}
	
	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * A node made here has no text, URI or page until update() fills them from the native handle.
	 */
	TOCItem(Document doc, int ti_ptr) {
		this.doc = doc;
		this.ti_ptr = ti_ptr;
	}

	public TOCItem(Document doc, String text, String uri, float pageno) {
		this.doc = doc;
		this.ti_ptr = 0;
		this.text = text;
		this.uri = uri;
		this.pageno = pageno;
	}

	/**
	 * The child list is copied before the append, so each addition costs time in proportion to the
	 * current number of children.
	 */
	void addChild(TOCItem ti) {
		ti.depth = this.depth + 1;
		ArrayList<TOCItem> new_items;
		if (children == null) { 
			new_items = new ArrayList<TOCItem>(1);
		} else { 
			new_items = new ArrayList<TOCItem>(children); 
		}
		new_items.add(ti);
		children = Collections.unmodifiableList(new_items);
	}
	
	// refreshes this item and its children from the native TOC tree
	void update() {
		if (ti_ptr != 0) {
			maybe_modified = true;
			String text = getText0(ti_ptr);
			// A missing native title becomes "???", and newlines become '|' so the title fits on
			// one line.
			if (text == null) this.text = "???";
			else this.text = text.replace('\n', '|');
			String uri = getUri0(ti_ptr);
			// A null URI or a NaN page number keeps the value the node already had.
			if (uri != null) this.uri = uri;
			float pageno = getPageNo0(ti_ptr);
			if (!Float.isNaN(pageno)) this.pageno = pageno;

			int[] ch_ptrs = getChidlren0(ti_ptr);
			if (ch_ptrs == null || ch_ptrs.length == 0) {
				children = null;
			} else {
				// If the native side reports the same handles in the same order, the current list
				// object is kept.
				boolean changed = true;
				if (this.children != null && children.size() == ch_ptrs.length) {
					changed = false;
					for (int i = 0; i < ch_ptrs.length; i++) {
						if (children.get(i).ti_ptr != ch_ptrs[i]) {
							changed = true;
							break;
						}
					}
				}
				if (changed) {
					// Old children are indexed by handle so that nodes which survive a reorder
					// keep their identity and public fields.
					HashMap<Integer, TOCItem> old_items = new HashMap<Integer, TOCItem>();
					if (children != null) {
						for (TOCItem ti : children) old_items.put(ti.ti_ptr, ti);
					}
					ArrayList<TOCItem> new_items = new ArrayList<TOCItem>(ch_ptrs.length);
					for (int i = 0; i < ch_ptrs.length; i++) {
						TOCItem ti = old_items.get(ch_ptrs[i]);
						if (ti == null) {
							ti = new TOCItem(doc, ch_ptrs[i]);
						}
						new_items.add(ti);
						ti.depth = this.depth + 1;
					}
					this.children = Collections.unmodifiableList(new_items);
				}
				// The recursion runs even when this level is unchanged, because deeper nodes may
				// still differ.
				for (TOCItem ti : children) ti.update();
			}
		}
	}

	private native static String getText0(int ptr);
	private native static String getUri0(int ptr);
	private native static float getPageNo0(int ptr);
	private native static int[] getChidlren0(int ptr);

	
}
