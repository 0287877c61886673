/*
 * Shows a page slider whose position is a fraction of the document's page count. Dragging stores a
 * one-based page request in the shared ScrContext, optionally shows a toast, and refreshes the
 * other dialog widgets. Releasing the slider consumes that request and scrolls the primary reader
 * once. update positions the slider from the request, or from the current page when there is no
 * request, and redraws only when that page changes.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.CellLayout.Info;
import com.cyvevo.widget.Seeker;

public class NavSeekWidget extends ProgressReportWidget implements Seeker.OnWheelChangeListener {

	private static final Info[] NAV_SEEK_MODES = {
		new Info(CellLayout.Mode.HORZ, 8, 1, 12, 2, true, R.layout.nav_seek_widget_horz),
		new Info(CellLayout.Mode.VERT, 1, 8,  2, 12, true, R.layout.nav_seek_widget_vert),
	};

	private Seeker sb_navigate;
	/**
	 * Zero-based page the slider was last set to. The value -1 forces the next update to redraw
	 * it.
	 */
	private int last_drawn_vpage = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(getResId(this), container, false);
		setBackground(view);

		sb_navigate = (Seeker) view.findViewById(R.id.sb_navigate);
		sb_navigate.setOnWheelChangeListener(this);

		return view;
	}

	@Override
	public Info[] getModes() {
		return NAV_SEEK_MODES;
	}

	@Override
	public void onStart() {
		// Clears any earlier page request, so the slider first follows the current page.
		ScrContext.get().request_progress_pageno = 0;
		this.last_drawn_vpage = -1;
		super.onStart();
	}

	private int requestedVPage(int page_count, float progress) {
		// The page is read from the slider's own progress. For example, 0.5 of 10 pages gives 5,
		// and 1.0 gives 10, which is clamped to 9.
		int vpage = (int) (page_count * sb_navigate.getProgress());
		if (vpage >= page_count)
			vpage = page_count - 1;
		// With no document, page_count is 0 and the result is 0.
		if (vpage < 0)
			vpage = 0;
		return vpage;
	}

	@Override
	public void onProgressChanged(View wheel, float progress, boolean fromUser) {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		Document doc = jdev.getDocument();
		int vpage = requestedVPage(doc == null ? 0 : doc.getPageCount(), progress);
		// Only user changes store a request and show the toast. Any other call just computes the
		// page.
		if (fromUser) {
			ScrContext.get().request_progress_pageno = vpage + 1;
			reportProgress("Jump to Page <b>" + (vpage + 1) + "</b>");
			getDlgMgr().upateAll();
		}
	}

	@Override
	public void onStartTrackingTouch(View wheel) {
		// Reports the start of a drag to the tracker.
		GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageSlide);
	}

	@Override
	public void onStopTrackingTouch(View wheel) {
		ReaderFrame frame = getDlgMgr().frame;
		ReaderView prim_reader = frame.getPrimaryReader();
		Document doc = frame.jdev.getDocument();
		int i = doc == null ? 0 : doc.getPageCount();
		// With no primary reader or no pages, the request is left pending.
		if(prim_reader != null && i > 0) {
			int vpage = ScrContext.get().request_progress_pageno - 1;
			// The request is consumed here, so later updates go back to following the current
			// page.
			ScrContext.get().request_progress_pageno = 0;
			if (vpage >= 0 && vpage != frame.getCurrVPage()) {
				String uri = "pbr:/page?page=" + vpage;
				prim_reader.smgr.scrollToUri(uri, true);
			}
		}
	}

	@Override
	public void onCheckedChanged(View view, boolean isChecked) {
		;
	}

	@Override
	public void update() {
		super.update();
		ReaderFrame frame = getDlgMgr().frame;

		int vpage = ScrContext.get().request_progress_pageno - 1;
		if (vpage < 0)
			vpage = frame.getCurrVPage();

		if (this.last_drawn_vpage != vpage) {
			Document doc = frame.jdev.getDocument();
			int page_count = doc == null ? 0 : doc.getPageCount();
			this.last_drawn_vpage = vpage;
			// Page 0 and an empty document both give 0. Otherwise the fraction is
			// (vpage+1)/page_count: for example, vpage 4 of 10 gives 0.5.
			if (page_count <= 0 || this.last_drawn_vpage <= 0)
				sb_navigate.setProgress(0.0f);
			else
				sb_navigate.setProgress((float)(this.last_drawn_vpage + 1) / page_count);
		}

	}
}
