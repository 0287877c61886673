/*
 * Records a reading position as section, screen and x/y offsets, plus a page number that stays NaN
 * until resolved. resolvePage asks native code for the page using the y offset in scroll mode and
 * the screen number otherwise. The modified flag is set on construction and on every move.
 */
package com.cyvevo.bookviewer.lib;

import java.util.Locale;

/**
 * Position in scoll or screen mode
 */
public final class ScrPos {
	public final ScrManager smgr;
	int r_id;
	float page;

	int sect, scrn;
	int x, y;
	boolean modified;

	ScrPos(ScrManager smgr, int r_id, float page, int sect, int scrn, int x, int y) {
		this.smgr = smgr;
		this.r_id = r_id;
		this.page = page;
		this.sect = sect;
		this.scrn = scrn;
		this.x = x;
		this.y = y;
		modified = true;
	}
	/**
	 * Derived position: same section, screen shifted by delta, page unresolved, and x and y left
	 * at 0.
	 */
	ScrPos(ScrPos spos, int r_id, int delta) {
		this.smgr = spos.smgr;
		this.r_id = r_id;
		this.page = Float.NaN;
		this.sect = spos.sect;
		this.scrn = spos.scrn + delta;
		modified = true;
	}

	/**
	 * comparing by screen number (need resolve for better result)
	 */
	public int compare(ScrPos other) {
		// A null position sorts first; otherwise section decides, then screen, without looking at
		// the offsets.
		if (other == null)
			return 1;
		if (sect != other.sect)
			return sect - other.sect;
		return scrn - other.scrn;
	}

	public int getPageNo() {
		// Gives -1 while unresolved and otherwise truncates, so page 12.7 returns 12.
		return Float.isNaN(page) ? -1 : (int) page;
	}
	public int getSectNo() {
		return sect;
	}
	public int getScreNo() {
		return scrn;
	}
	public int getXoffs() {
		return x;
	}
	public int getYoffs() {
		return y;
	}
	public boolean isResolved() {
		// A negative page counts as unresolved, as does NaN.
		return !Float.isNaN(page) && page >= 0;
	}

	public void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
		modified = true;
	}

	/**
	 * @return page float number
	 */
	float resolvePage() {
		return smgr.dmode == DisplayMode.SCROLL
			? resolveScrollPage0(smgr.getObjPtr(), r_id, sect, y)
			: resolveScreenPage0(smgr.getObjPtr(), r_id, sect, scrn);
	}

	@Override
	public String toString() {
		return String.format(Locale.ENGLISH,
			"ScrPos[id=%d; page=%f; sect=%d; screen=%d; offs=%d:%d]",
			r_id, page, sect, scrn, x, y);
	}

	private native float resolveScrollPage0(int smgr_ptr, int r_id, int sect_no, int ypos);
	private native float resolveScreenPage0(int smgr_ptr, int r_id, int sect_no, int scrno);
}
