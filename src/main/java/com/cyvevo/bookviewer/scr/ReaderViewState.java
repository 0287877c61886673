package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

/**
 * A view state moves through nextTransit and drawTransit frames until stopTransit ends it.
 */
public interface ReaderViewState {

	/**
	 * End transition
	 */
	public abstract void stopTransit();

	/**
	 * Advance to the next frame at the time atime
	 * 
	 * @param atime
	 * @param flags
	 */
	public abstract void nextTransit(long atime, int flags);

	/**
	 * @return whether a transition is in progress
	 */
	public abstract boolean isTransition();

	/**
	 * @return whether the state is stable
	 */
	public abstract boolean isStable();

	/**
	 * Use for rendering of animations
	 * 
	 * @param drawer
	 * @param flags
	 */
	public abstract void drawTransit(DrawWrapper drawer, int flags);

	public abstract ViewSlot getSlot();

	public abstract ScrPos getScrPos();

	public abstract ScrManager getScrMgr();

}
