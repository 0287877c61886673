/*
 * Default behaviour for reader view states. A state holds the screen manager and an optional
 * screen position, taken from a position, a manager or a preceding state. On each tick it asks the
 * manager to refresh its own position, or the current one, while the native side is alive and not
 * exiting; otherwise it stops the transit.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

abstract class AbstractViewState implements ReaderViewState {
	ViewSlot slot;
	final ScrManager smgr;
	final ScrPos spos;
	
	/**
	 * One scratch rectangle shared by all states to avoid allocating while drawing, so its
	 * contents are valid only within a single call.
	 */
	static final RectF temp_rect = new RectF();

	AbstractViewState(ScrPos spos) {
		if (spos != null) {
			this.smgr = spos.smgr;
			this.spos = spos;
		} else {
			this.smgr = null;
			this.spos = null;
		}
	}

	AbstractViewState(ScrManager smgr) {
		this.smgr = smgr;
		this.spos = null;
	}

	AbstractViewState(ReaderViewState rvs) {
		if (rvs == null) {
			this.spos = null;
			this.smgr = null;
		} else {
			this.spos = rvs.getScrPos();
			this.smgr = rvs.getScrMgr();
		}
	}

	final public ScrManager getScrMgr() {
		return smgr;
	}
	final public ScrPos getScrPos() {
		return spos;
	}
	@Override
	public ViewSlot getSlot() {
		return slot;
	}
	@Override
	public boolean isTransition() { return false; }
	@Override
	public boolean isStable() { return false; }

	@Override
	public void nextTransit(long atime, int draw_flags) {
		if (smgr != null) {
			if (smgr.isNativeAlive() && !smgr.isExitingNow()) {
				if (spos != null) {
					smgr.updateScrPos(spos);
				} else {
					smgr.updateScrPos(smgr.getCurrPos());
				}
			} else {
				stopTransit();
			}
		}
	}
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
	}
	@Override
	public void stopTransit() {
		// Stopping empties the state's slot, except when the slot is the shared trash slot.
		if (slot != null && slot != ViewSlot.trash) slot.clear();
	}

}
