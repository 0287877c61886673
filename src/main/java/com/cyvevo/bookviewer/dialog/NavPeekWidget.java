/*
 * Shows a page-number picker that lets the user jump to a page of the open document. update fills
 * the picker from the shared ScrContext request, or from the frame's current page when there is no
 * request. User changes write the request back and refresh the other dialog widgets. The actual
 * scroll of the primary reader happens only once the picker is idle, so a fling jumps once instead
 * of at every step. The updating flag separates picker changes made by update from changes made by
 * the user.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.CellLayout.Info;
import com.cyvevo.widget.NumberPicker;

public class NavPeekWidget extends ProgressReportWidget implements NumberPicker.OnValueChangeListener, NumberPicker.OnScrollListener {

	private static final Info[] NAV_PEEK_MODES = {
		new Info(CellLayout.Mode.HORZ, 8, 1, 12, 2, true, R.layout.nav_peek_widget_horz),
		new Info(CellLayout.Mode.VERT, 1, 8,  2, 12, true, R.layout.nav_peek_widget_vert),
	};

	private NumberPicker np_navigate;
	/**
	 * Zero-based page the picker was last set to. The value -1 forces the next update to redraw
	 * the picker.
	 */
	private int last_drawn_vpage = -1;
	/**
	 * True while update is setting picker values, so that any value-change callbacks they cause do
	 * not navigate.
	 */
	private boolean updating;
	/**
	 * Tracked so that navigation waits until touch scrolling and flinging have ended.
	 */
	private int scroll_state = NumberPicker.OnScrollListener.SCROLL_STATE_IDLE;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getResId(this), container, false);
		setBackground(view);

		np_navigate = (NumberPicker) view.findViewById(R.id.np_navigate);
		np_navigate.setOnValueChangedListener(this);
		np_navigate.setOnScrollListener(this);
		// The range stays 0..0 until update knows the page count.
		np_navigate.setMinValue(0);
		np_navigate.setMaxValue(0);
		np_navigate.setValue(0);

		return view;
	}

	@Override
	public Info[] getModes() {
		return NAV_PEEK_MODES;
	}

	@Override
	public void onStart() {
		// request_progress_pageno holds a one-based requested page, with 0 meaning no request.
		// Clearing it here, and resetting last_drawn_vpage, makes the first update redraw the
		// picker at the current page.
		ScrContext.get().request_progress_pageno = 0;
		this.last_drawn_vpage = -1;
		super.onStart();
	}

	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal, boolean fromUser) {
		// Picker values are one-based, and a user change takes priority over a pending request.
		// For example, newVal 5 gives vpage 4.
		int vpage = ScrContext.get().request_progress_pageno - 1;
		if (vpage < 0 || fromUser)
			vpage = newVal - 1;

		ReaderFrame frame = getDlgMgr().frame;

		Document doc = frame.jdev.getDocument();
		int page_count = doc == null ? 0 : doc.getPageCount();
		// vpage is clamped to 0..page_count-1. With no document the result is 0.
		if (vpage >= page_count)
			vpage = page_count - 1;

		if (vpage < 0)
			vpage = 0;

		if (!this.updating && fromUser) {
			ScrContext.get().request_progress_pageno = vpage + 1;
			getDlgMgr().upateAll();
			// While the wheel is still being dragged or flung, only the request is stored and the
			// widgets refreshed. The jump waits for the scroll state to return to idle.
			if (this.scroll_state == NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				// No scroll happens when the chosen page is already the current one.
				if (vpage != frame.getCurrVPage()) {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageNumber);

					String uri = "pbr:/page?page=" + vpage;
					ReaderView prim_reader = frame.getPrimaryReader();
					if (prim_reader != null)
						prim_reader.smgr.scrollToUri(uri, true);
				}
			}
		}
	}

	@Override
	public void onScrollStateChange(NumberPicker picker, int scroll_state) {
		// The previous state is kept so that only a change into idle triggers navigation.
		int prev_scroll_state = this.scroll_state;
		this.scroll_state = scroll_state;
		switch (scroll_state) {
		case NumberPicker.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		case NumberPicker.OnScrollListener.SCROLL_STATE_FLING:
			break;
		case NumberPicker.OnScrollListener.SCROLL_STATE_IDLE:
			if (prev_scroll_state != NumberPicker.OnScrollListener.SCROLL_STATE_IDLE) {
				// scrolling has stopped: navigate to the value it settled on
				onValueChange(picker, picker.getValue(), picker.getValue(), true);
			}
		}
	}

	@Override
	public void update() {
		this.updating = true;
		super.update();

		ReaderFrame frame = getDlgMgr().frame;
		int vpage = ScrContext.get().request_progress_pageno - 1;
		// A negative index means "no request", so the current page is shown instead.
		if (vpage < 0)
			vpage = frame.getCurrVPage();

		// The picker is rebuilt only when the page to show differs from the one drawn last.
		if (this.last_drawn_vpage != vpage) {
			Document doc = frame.jdev.getDocument();
			int page_count = doc == null ? 0 : doc.getPageCount();
			this.last_drawn_vpage = vpage;
			if (page_count <= 0) {
				np_navigate.setMinValue(0);
				np_navigate.setMaxValue(0);
				np_navigate.setValue(0);
			} else {
				// The picker shows 1..page_count without wrapping. For example, vpage 0 displays
				// 1.
				np_navigate.setMaxValue(page_count);
				np_navigate.setMinValue(1);
				np_navigate.setValue(this.last_drawn_vpage + 1);
				np_navigate.setWrapSelectorWheel(false);
			}
		}

		this.updating = false;
	}

	@Override
	public void onStop() {
		// Stops the picker before the fragment stops.
		np_navigate.doStop();
		super.onStop();
	}
}
