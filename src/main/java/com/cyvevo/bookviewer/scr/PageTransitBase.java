/*
 * Animates a stack of page views while moving to a target position, with each page view held in a
 * ViewSlot in slots. addPageTransit adds pages at the front or the back and starts a scroller.
 * nextTransit advances the pages and drops those a finished page replaces, and drawTransit draws
 * them in list order between subclass hooks that set up matrix and clip. When no scroller is still
 * running, stopTransit clears the slots and commits trgt_spos as the current position.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrPos;

import java.util.ArrayList;
import java.util.List;

public abstract class PageTransitBase extends AbstractViewState {

	final List<ViewSlot> slots = new ArrayList<ViewSlot>();
	final float animation_time;
	final boolean add_to_front;
	ScrPos trgt_spos;
	public boolean release_foreground;

	public PageTransitBase(ScrPos spos, float atime, boolean add_to_front) {
		super(spos);
		// The animation time is clamped to the range 0.1 to 10.
		if (atime <= 0.1f) atime = 0.1f;
		if (atime >= 10f) atime = 10f;
		this.animation_time = atime;
		this.add_to_front = add_to_front;
		PageViewState pvs = makePageView(spos);
		slots.add(ViewSlot.create(pvs));
		trgt_spos = spos;
	}
	
	@Override
	public boolean isTransition() {
		return true;
	}
	
	@Override
	public void stopTransit() {
		for (ViewSlot vs: slots)
			vs.clear();
		slots.clear();
		super.stopTransit();

		trgt_spos.smgr.setCurrentPos(trgt_spos, false);
		trgt_spos.smgr.requestScrPos(trgt_spos);
		if (release_foreground) {
			smgr.reader.setBackground(null);
			smgr.release();
		}
	}

	public final PageViewState addPageTransit(ScrPos spos) {
		if (spos == null) return null;
		this.trgt_spos = spos;
		trgt_spos.smgr.requestScrPos(trgt_spos);
		PageViewState pvs;
		// In front mode the new page goes to index 0, where it is drawn first, and the page
		// previously in front gets the scroller. In back mode the new page is appended and
		// animates itself.
		if (add_to_front) {
			if (slots.size() > 0) {
				pvs = (PageViewState) slots.get(0).get();
				if (pvs.scroller == null) {
					pvs.scroller = new BookScroller(new BookScroller.LinearInterpolator(1f / animation_time), 0, 1);
				}
				if (!pvs.scroller.isStarted()) pvs.scroller.start();
			}
			pvs = makePageView(spos);
			pvs.reset_pv = true;
			slots.add(0, ViewSlot.create(pvs));
		} else {
			pvs = makePageView(spos);
			pvs.reset_pv = true;
			slots.add(ViewSlot.create(pvs));
			if (pvs.scroller == null) {
				pvs.scroller = new BookScroller(new BookScroller.LinearInterpolator(1f / animation_time), 0, 1);
			}
			if (!pvs.scroller.isStarted()) pvs.scroller.start();
		}
		return pvs;
	}
	
	PageViewState makePageView(ScrPos spos) {
		return new PageViewState(spos);
	}
	
	@Override
	public void nextTransit(long atime, int draw_flags) {
		draw_flags |= 1;
		super.nextTransit(atime, draw_flags);
		boolean has_pages = false;
		for (int i = 0; i < slots.size(); i++) {
			ViewSlot vs = slots.get(i);
			PageViewState pvs = (PageViewState) vs.get();
			// Slots whose state is gone are removed, and the index steps back so the next slot is
			// not skipped.
			if (pvs == null) {
				slots.remove(i); i--; continue;
			}
			pvs.nextTransit(atime, draw_flags);
			if (pvs.slot != vs) { i--; continue; }
			if (pvs.pv == null) {
				pvs.pv = pvs.smgr.makePageView(pvs.spos);
			}
			// A page without a scroller neither keeps the transit alive nor triggers any removal.
			if (pvs.scroller == null)
				continue;
			if (pvs.scroller.computeScrollOffset(atime)) {
				has_pages = true;
				continue;
			}
			// A finished scroller removes the pages it replaces: in front mode every slot after
			// it, in back mode every slot before it, after which it sits at index 0.
			if (add_to_front) {
				while (slots.size() > i + 1) {
					ViewSlot dvs = slots.get(slots.size() - 1);
					dvs.get().stopTransit();
					slots.remove(dvs);
				}
			} else {
				for (int j = 0; j < i; j++) {
					ViewSlot dvs = slots.get(0);
					dvs.get().stopTransit();
					slots.remove(dvs);
				}
				i = 0;
			}
		}
		if (!has_pages) stopTransit();
	}
	
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		draw_flags |= 1;
		for (ViewSlot vs: slots) {
			PageViewState pvs = (PageViewState) vs.get();
			if (pvs == null || pvs.pv == null) continue;
			initFloatCoord(drawer, pvs);
			try {
				pvs.drawAllImages(drawer, draw_flags);
				drawer.drawPageBorders(pvs.pv.width, pvs.pv.height);
			} finally {
				exitFloatCoord(drawer, pvs);
			}
		}
	}


	abstract void initFloatCoord(DrawWrapper drawer, PageViewState pv);

	abstract void exitFloatCoord(DrawWrapper drawer, PageViewState pv);
}
