/*
 * Base drawing layer for the reader view. It keeps a stack of transform matrices and a stack of
 * clip rectangles, and draws selections, bookmark icons and selection handles through abstract
 * primitives that subclasses supply. drawSelections walks each selection's rects in page
 * coordinates, draws them, and caches their viewer-space corners in srects. For the current
 * selection it then calls drawCtrl, which places each handle, flips it to stay on screen, and
 * records its bounds and anchor. Both methods map through whichever matrix is on top of the stack
 * when they are called.
 */
package com.cyvevo.bookviewer;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.SelectionType;

import java.util.Stack;

public abstract class DrawWrapper {
	/**
	 * Bit flags combined with OR into draw_flags. Of these, drawSelections reads only
	 * DRAW_FLAG_SCREENSHOT, which suppresses bookmark icons.
	 */
	public static final int
		DRAW_FLAG_TRANSIT = 1,
		DRAW_FLAG_SMOOTH = 2,
		DRAW_FLAG_SCREENSHOT = 4,
		DRAW_FLAG_TRANSIT_OLD = 8,
		DRAW_FLAG_TRANSPARENT = 16;

	/**
	 * The top element is the current page-to-viewer transform. The constructor seeds an identity
	 * matrix so peek() has a value before any push.
	 */
	protected final Stack<Matrix> matrices;
	/**
	 * When this stack is empty, quickReject tests against the full screen size instead of a clip.
	 */
	protected final Stack<RectF> cliprects;
	protected static final int SELECTION_BG_COLOR = 0x666666;

	public final ReaderFrame frame;
	private final RectF temp_mapped_rect;
	/**
	 * Border stroke width for selections: 0.75 mm converted to pixels for this frame.
	 */
	protected final float slkt_stroke_width;
	/**
	 * Scratch rect shared by drawCtrl and setCtrlRect; its contents are only meaningful right
	 * after those calls.
	 */
	protected final RectF ctrl_frect;

	public DrawWrapper(ReaderFrame frame) {
		this.frame = frame;
		matrices = new Stack<Matrix>();
		cliprects = new Stack<RectF>();
		temp_mapped_rect = new RectF();
		slkt_stroke_width = frame.mmToPixels(0.75f);
		ctrl_frect = new RectF();
		matrices.push(new Matrix());
	}

	protected void drawDebugCross(int state, int x, int y) {
	}

	protected void drawDebugCache(ScrManager smgr) {
	}



	protected final void pushMatrixInternal(Matrix m) {
		matrices.push(m);
	}

	protected final void popMatrixInternal() {
		matrices.pop();
	}

	/**
	 * Copies r so later changes by the caller do not alter the stack. With intersect true, the
	 * copy is cut to the current top clip, so nested clips can only narrow.
	 */
	protected final void pushClipRectInternal(RectF r, boolean intersect) {
		RectF rect = new RectF(r);
		if (intersect && !cliprects.isEmpty())
			rect.setIntersect(rect, cliprects.peek());
		cliprects.push(rect);
	}

	protected final void popClipRectInternal() {
		cliprects.pop();
	}


	/**
	 * Returns true when the rect, mapped by the top matrix, misses the top clip, or the screen
	 * when no clip is pushed. Empty or inverted input is always rejected without mapping, e.g.
	 * l=5, r=5 gives true.
	 */
	private boolean quickReject(float l, float t, float r, float b) {
		boolean rejected = true;
		if (!(l >= r || t >= b)) {
			// Calculate rect transformed by top matrix
			temp_mapped_rect.set(l, t, r, b);
			matrices.peek().mapRect(temp_mapped_rect);
			if (cliprects.size() == 0) {
				rejected = !temp_mapped_rect.intersect(0, 0, frame.full_scrn_rect.width(),
						frame.full_scrn_rect.height());
			} else {
				if (temp_mapped_rect.intersect(cliprects.peek()))
					rejected = false;
			}
		}
		return rejected;
	}


	/**
	 * Each selection's coords hold six ints per rect: section, screen, x, y, width, height. Drawn
	 * rects refresh srects, tmp_not_drawn and is_fully_visible.
	 */
	public final void drawSelections(ScrSelection[] allSelections, int sectno, int screno,
			int draw_flags) {
		if (allSelections == null || allSelections.length == 0)
			return;

		Matrix matrix = matrices.peek();

		for (ScrSelection ss : allSelections) {
			if (ss.is_deleted)
				continue;

			// Bookmark icons are skipped in screenshots and need an anchor of at least four
			// values: section at 0, screen at 1, y at 3.
			if ((draw_flags & DRAW_FLAG_SCREENSHOT) == 0
					&& ss.type == SelectionType.BOOKMARK 
					&& ss.icon != null && ss.icon != BookmarkIcon.NONE 
					&& ss.anchor != null && ss.anchor.length >= 4) {
				int sect_dist_y = 0;
				int sect = ss.anchor[0];
				// With Integer.MIN_VALUE as screno, items from other sections are drawn shifted up
				// by the vertical offset between sections. Any other screno draws only items on
				// that exact section and screen.
				if (screno == Integer.MIN_VALUE) {
					if (sect != sectno) {
						long  long_dist_y = ss.smgr.getSectionsOffs(sectno, sect);
						// Offsets beyond this bound are skipped so the int cast below cannot wrap.
						if (long_dist_y > 2147450880L || long_dist_y < -2147450880L) {
							// distance does not fit, the whole selection is skipped
							continue;
						}
						sect_dist_y = (int)long_dist_y;
					}
				} else {
					int scrn = ss.anchor[1];
					if (sect != sectno || scrn != screno)
						continue;
				}
				drawBookmarkIcon(ss.icon.ordinal(), 0, ss.anchor[3] - sect_dist_y);
			}

			// Selections with no rects get srects cleared. srects holds four floats per rect and
			// is reallocated only when the rect count changes.
			int count = ss.coords.length / 6;
			if (count == 0) {
				ss.srects = null;
				continue;
			}
			if (ss.srects == null || ss.srects.length / 4 != count)
				ss.srects = new float[count * 4];

			boolean ss_bgn_drawn = false, ss_end_drawn = false;
			int ss_color = SELECTION_BG_COLOR;
			if (ss.color != null && ss.color != BookmarkColor.NONE)
				ss_color = ss.color.background_color();

			for (int i = 0; i < count; i++) {
				int sect_dist_y = 0;
				int sect = ss.coords[i * 6 + 0];
				if (screno == Integer.MIN_VALUE) {
					if (sect != sectno) {
						long  long_dist_y = ss.smgr.getSectionsOffs(sectno, sect);
						if (long_dist_y > 2147450880L || long_dist_y < -2147450880L) {
							// distance does not fit, this rect is not drawn
							continue;
						}
						sect_dist_y = (int)long_dist_y;
					}
				} else {
					int scrn = ss.coords[i * 6 + 1];
					if (sect != sectno || scrn != screno)
						continue;
				}

				float l = ss.coords[i * 6 + 2];
				float t = ss.coords[i * 6 + 3] - sect_dist_y;
				float r = ss.coords[i * 6 + 2] + ss.coords[i * 6 + 4];
				float b = ss.coords[i * 6 + 3] + ss.coords[i * 6 + 5] - sect_dist_y;
				
				// These flags gate the handles: handle 0 needs the first rect drawn, handle 1 the
				// last.
				if (i == 0) ss_bgn_drawn = true;
				if (i + 1 == count) ss_end_drawn = true;

				// A bookmark with no color is filled only while bookmarks are sticked or it is the
				// current selection. Its border, if any, is still drawn.
				if (ss.type == SelectionType.BOOKMARK && (ss.color == null || ss.color == BookmarkColor.NONE)) {
					if (ScrContext.get().isBookmarkSticked() || ScrContext.get().ssel == ss)
						drawSelectionRect(ss_color, true, l, t, r, b);
				} else {
					drawSelectionRect(ss_color, true, l, t, r, b);
				}
				if (ss.border) {
					// The stroke rect is inset by half the stroke width so the line stays inside,
					// e.g. stroke 4 on 0..10 gives 2..8. Rects thinner than the stroke are filled
					// instead.
					if (b - t > slkt_stroke_width && r - l > slkt_stroke_width) {
						float sw = slkt_stroke_width * 0.5f;
						// The mask keeps the RGB bits and only the top two bits of the alpha byte.
						drawSelectionRect(ss_color & 0xc0ffffff, false, l + sw, t + sw,
								r - sw, b - sw);
					} else {
						drawSelectionRect(ss_color & 0xc0ffffff, true, l, t, r, b);
					}
				}
				ss.tmp_not_drawn = false;
				// Rejection is checked only for the top-left point
				// and the bottom-right point.
				ss.is_fully_visible = !quickReject(l, t, l + 1, t + 1)
						&& !quickReject(r - 1, b - 1, r, b);
				ss.srects[i * 4 + 0] = l;
				ss.srects[i * 4 + 1] = t;
				ss.srects[i * 4 + 2] = r;
				ss.srects[i * 4 + 3] = b;

				// Convert ss rects to viewer coordinates
				matrix.mapPoints(ss.srects, i * 4, ss.srects, i * 4, 2);
			}
			// Draw selection handles
			if (ss == ScrContext.get().ssel) {
				for (ScrControl sc: ScrContext.get().getScrControls()) {
					if (sc.stk == 0 && ss_bgn_drawn || sc.stk == 1 && ss_end_drawn)
						drawCtrl(sc, sectno);
				}
			}
		}
	}





	/**
	 * Places a w by h handle beside tpos, with its top or bottom edge at tpos's vertical center.
	 * Flip bit 1 selects the right side and bit 2 selects above. Values outside 0..3 leave
	 * ctrl_frect unchanged.
	 */
	protected void setCtrlRect(int flip, Rect tpos, int w, int h) {
		switch (flip) {
		case 0:
			// left, below
			ctrl_frect.set(tpos.left - w, tpos.exactCenterY(), tpos.left,
					tpos.exactCenterY() + h);
			break;
		case 1:
			// right, below
			ctrl_frect.set(tpos.right, tpos.exactCenterY(), tpos.right + w,
					tpos.exactCenterY() + h);
			break;
		case 2:
			// left, above
			ctrl_frect.set(tpos.left - w, tpos.exactCenterY() - h, tpos.left,
					tpos.exactCenterY());
			break;
		case 3:
			// right, above
			ctrl_frect.set(tpos.right, tpos.exactCenterY() - h, tpos.right + w,
					tpos.exactCenterY());
			break;
		}

	}


	/**
	 * The control currently in use keeps its old bounds and anchor. Other controls get a flip
	 * stored in flip_mode, bounds set to the mapped handle rect, and anchor set to the center of
	 * the mapped target rect.
	 */
	public void drawCtrl(ScrControl sc, int sectno) {
		sc.not_drawn_yet = false;
		// Draw control if it is not current
		if (sc != ScrContext.get().getCurrControl()) {
			// bit 1: right side, bit 2: above
			int flip = sc.stk == 1 ? 1 : 0;
			Matrix matrix = matrices.peek();

			int bm_w = frame.CROP_SELECTOR_SIZE,
				bm_h = frame.CROP_SELECTOR_SIZE;

			// Handles 0 and 1 are text handles and use the text selector size; any other uses the
			// square crop selector size.
			int stk = sc.stk;
			if (stk == 0 || stk == 1) {
				bm_w = frame.TEXT_SELECTOR_WIDTH;
				bm_h = frame.TEXT_SELECTOR_HEIGHT;
			}

			ScrContext sctx = ScrContext.get();
			Rect tpos = sc.getPosition(sectno);
			if (sctx.getCurrControl() != sc) {
				if ((flip & 1) == 0)
					ctrl_frect.set(tpos.left - bm_w, tpos.bottom, tpos.left, tpos.bottom
							+ bm_h);
				else
					ctrl_frect.set(tpos.right, tpos.bottom, tpos.right + bm_w,
							tpos.bottom + bm_h);

				// Flip the handle so that it stays on screen
				matrix.mapRect(ctrl_frect);
				// Example: a left handle whose trial rect maps to left -5 gets flip 1, placing it
				// right and below. The trial rect sits at tpos.bottom, while the final rect from
				// setCtrlRect uses tpos's vertical center.
				if (ctrl_frect.left < 0 && (flip & 1) == 0) {
					flip ^= 1;
				} else if (ctrl_frect.right >= frame.getWidth() && (flip & 1) != 0) {
					flip ^= 1;
				}

				if (ctrl_frect.bottom >= frame.getHeight() && (flip & 2) == 0) {
					flip ^= 2;
				} else if (ctrl_frect.top < 0 && (flip & 2) != 0) {
					flip ^= 2;
				}
				sc.flip_mode = flip;
			}

			setCtrlRect(flip, tpos, bm_w, bm_h);

			matrix.mapRect(ctrl_frect);
			sc.bounds.set(ctrl_frect);

			ctrl_frect.set(tpos);
			matrix.mapRect(ctrl_frect);

			// Set selection control anchor
			sc.anchor.set(ctrl_frect.centerX(), ctrl_frect.centerY());
		}
	}


	public abstract void drawRects(float[] srects, int color, int count);

	/**
	 * Draws a stroke with specified parameters
	 * @param color Stroke color
	 * @param xs X coordinates
	 * @param ys Y coordinates
	 * @param count Point count
	 * @param pen_size Width of the stroke
	 */
	public abstract void drawStroke(int color, float[] xs, float[] ys, int count, float pen_size);
	
	public abstract boolean drawScrImage(ScrImage image, float hdelta, float resize_k, int quality);
	public abstract void drawCropStrokes(float l, float t, float r, float b, boolean origfit_or_floating);
	public abstract void drawPageBorders(int scrno, int pgno);
	public abstract void drawBookBinding(int pshift, int divider_color, int top_bottom_fade_height, int curve_width);
	public abstract void drawBusyImage(String msg, int w2, int h2);

	protected abstract void drawSelectionRect(int color, boolean fill, float l, float t,
			float r, float b);

	protected abstract void drawBookmarkIcon(int ordinal, int l, int t);

	public abstract int pushMatrix(Matrix matrix);

	public abstract void popMatrix(int i);

	public abstract int pushClipRect(RectF rectF, boolean b);

	public abstract void popClipRect(int i);
}
