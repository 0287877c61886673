package com.cyvevo.bookviewer.lib;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Screen control point (selection end or beginning for moving)
 */
public final class ScrControl {
	public static final ScrControl[] EMPTY_ARRAY = new ScrControl[] {};
	// lowest bit - begin/end (0|1)
	// 4 bits - left | right | top | bottom
	public static final int KIND_BEGIN			= 0;
	public static final int KIND_END			= 1;
	public static final int KIND_LEFT			= 2;
	public static final int KIND_TOP			= 4;
    public static final int KIND_RIGHT			= 8;
    public static final int KIND_BOTTOM			= 16;
    // 6 bit - fast rect buttons
    public static final int KIND_FAST_RECT		= 32;

	public final RectF bounds = new RectF();
    public final PointF anchor = new PointF();
	public final Rect position = new Rect();
	public final ScrManager smgr;
	/** selection this point belongs to (buton does not belong to selection) */
	public final ScrSelection ssel;
	public final int stk;
	public boolean not_drawn_yet;
	/** true - just moving and must not be drawn at all */
	public boolean not_drawn_at_all;
	public int flip_mode;
	
	public ScrControl(ScrManager smgr, int stk) {
		this.smgr = smgr;
		this.ssel = null;
		this.stk = stk;
		updatePosition();
	}

	public ScrControl(ScrSelection ssel, int stk) {
		this.smgr = ssel.smgr;
		this.ssel = ssel;
		this.stk = stk;
		updatePosition();
	}
	
	/**
	 * Only the begin (0) and end (1) selection points take their place from the selection coords;
	 * button kinds return untouched.
	 */
	public void updatePosition() {
        if (stk < 0 || stk > 1)
            return;
            
		// Coords come in groups of 6: section, ?, left, top, width, height. The begin point reads
		// the first group and the end point reads the last one.
		if (ssel != null && ssel.coords.length >= 6) {
			int ci = 0;
			if (stk == KIND_END)
				ci = ssel.coords.length - 6;
			text_sect = ssel.coords[ci + 0];
			text_l = ssel.coords[ci + 2];
			text_t = ssel.coords[ci + 3];
			// The end point sits at the right edge of its group, so the width is added to left.
			if (stk == KIND_END)
				text_l += ssel.coords[ci + 4];
            text_h = ssel.coords[ci + 5];
		}
	}
	
	/**
	 * Used for the fast rect buttons: the kind bits choose which edge or centre of each rect to
	 * use. For example, LEFT|TOP takes the left-top corners, and no horizontal bit takes centerX.
	 */
	public void updatePosition(RectF book_rect, RectF scrn_rect, int sz) {
        // Selection points (stk 0 and 1) have no rect position, so they are skipped here.
        if (stk <= KIND_END)
            return;

        float bx, by;
        float sx, sy;

        if ((stk & KIND_LEFT) == KIND_LEFT) {
            bx = book_rect.left;
            sx = scrn_rect.left;
        } else if ((stk & KIND_RIGHT) == KIND_RIGHT) {
            bx = book_rect.right;
            sx = scrn_rect.right;
        } else {
            bx = book_rect.centerX();
            sx = scrn_rect.centerX();
        }
        
        if ((stk & KIND_TOP) == KIND_TOP) {
            by = book_rect.top;
            sy = scrn_rect.top;
        } else if ((stk & KIND_BOTTOM) == KIND_BOTTOM) {
            by = book_rect.bottom;
            sy = scrn_rect.bottom;
        } else {
            by = book_rect.centerY();
            sy = scrn_rect.centerY();
        }

        text_l = (int) bx;
        text_t = (int) by;
        position.set(text_l, text_t, text_l, text_t);

        // The touch bounds are a square of half-size sz around the screen anchor.
        bounds.set(sx - sz, sy - sz, sx + sz, sy + sz);
        anchor.set(sx, sy);
	}

	/** get cached position or compute if required and cache */
	public Rect getPosition(int secno) {
        if (stk < 0 || stk > 1)
            return position;
        
		int x = text_l;
		int y = text_t;
		ScrContext sctx = ScrContext.get();
		
		// The control being dragged right now shows the drag offset that has not been applied yet.
		if (this == sctx.getCurrControl()) {
			x += sctx.getDragOffsX();
			y += sctx.getDragOffsY();
		}
		
		// Text kept in another section is moved into secno's y space by the distance between the
		// sections.
		if (text_sect != secno) {
			long sect_dist_y = smgr.getSectionsOffs(secno, text_sect);
			// The distance is clamped to about ±(2^31 − 32768) so that the int cast and the later
			// subtraction from y stay in int range.
			if (sect_dist_y > 2147450880L)
				sect_dist_y = 2147450880L;
			else if (sect_dist_y < -2147450880L)
				sect_dist_y = -2147450880L;
			y -= (int) sect_dist_y;
		}

	    position.set(x, y, x, y + text_h);
	    return position;
    }

	
	/** text range begin or end position */
	private int text_sect, text_l, text_t, text_h;
}
