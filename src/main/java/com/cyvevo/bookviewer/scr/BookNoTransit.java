/*
 * Shows the reader at rest, either as one page or, in multi-column mode, as two facing pages
 * beside the book binding. nextTransit resolves the positions and creates or copies the page
 * views, then places them. A single page is aligned inside the frame, while facing pages sit left
 * and right of the binding centre. drawTransit draws each page's screen images through its matrix
 * and records their on-screen bounds. When nothing of a page can be drawn, it shows a busy
 * placeholder and asks for another render.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class BookNoTransit extends AbstractViewState {
	private ScrPos fst_spos;
	private ScrPos snd_spos;
	ScrManager.PageView fst_pv;
	ScrManager.PageView snd_pv;
	boolean is_multi_col;

	public BookNoTransit(ScrPos spos) {
		super(spos);
		fst_spos = spos;
		// The second page is positioned one screen after the first.
		if (smgr.is_multi_column) {
			is_multi_col = true;
			snd_spos = smgr.makeScrPos(fst_spos, 1);
			smgr.updateScrPos(snd_spos);
		}
	}
	
	@Override
	public boolean isStable() {
		return true;
	}

	@Override
	public void nextTransit(long atime, int draw_flags) {
		super.nextTransit(atime, draw_flags);
		if (fst_spos != null && !fst_spos.isResolved()) smgr.updateScrPos(fst_spos);
		if (snd_spos != null && !snd_spos.isResolved()) smgr.updateScrPos(snd_spos);
		// When both positions resolve to the same screen and the last section has been laid out,
		// the code checks whether a following screen exists at all.
		if (snd_spos != null && fst_spos.compare(snd_spos) == 0 && smgr.isLastSectionLayoutDone()) {
				int lst_sect = smgr.num_doc_sections - 1;
				int sect = fst_spos.getSectNo();
				int scrn = fst_spos.getScreNo();
				// Example: with 3 sections, the last index is 2. If section 2 has 4 screens and
				// the first page is screen 3, then 3+1 >= 4, so there is no second page.
				if (sect > lst_sect || (sect == lst_sect && scrn + 1 >= smgr.getSectionScreens(lst_sect))) {
					snd_spos = null;
				} else {
					snd_spos = smgr.makeScrPos(fst_spos, 1);
					smgr.updateScrPos(snd_spos);
				}
				snd_pv = null;
		}
		// Bit 8 of draw_flags marks an earlier transit. The page view is then copied rather than
		// sharing the instance the manager returns for that position.
		boolean old_transit = (draw_flags & 8) != 0;
		boolean initialize = false;
		if (fst_pv == null) {
			fst_pv = smgr.makePageView(fst_spos);
			initialize = true;
		} else if (old_transit && fst_pv == smgr.getPageView(fst_spos)) {
			fst_pv = smgr.copyPageView(fst_pv); //old transit
			initialize = true;
		}
		if (snd_pv == null && snd_spos != null) {
			snd_pv = smgr.makePageView(snd_spos);
			initialize = true;
		} else if (snd_spos != null && old_transit && snd_pv == smgr.getPageView(snd_spos)) {
			snd_pv = smgr.copyPageView(snd_pv); //old transit
			initialize = true;
		}
		// A page at least as wide as it is tall switches off the two-page layout for this state.
		if (is_multi_col && fst_pv != null && fst_pv.width >= fst_pv.height) {
			is_multi_col = false;
			if (snd_spos != null) {
				initialize = true;
				snd_spos = null;
				snd_pv = null;
			}
		}
		if (is_multi_col && snd_pv != null && snd_pv.width >= snd_pv.height) {
			initialize = true;
			snd_spos = null;
			snd_pv = null;
		}
		if (fst_pv != null && (initialize || !fst_pv.initialized)) {
			if (!is_multi_col) {
				fst_pv.addOffsX(PageAlignTransit.getAlignDelta(0, smgr.reader.getFrameWidth(), 
						fst_pv.getOffsX(), fst_pv.getOffsX() + fst_pv.getPageWidth()));
				fst_pv.addOffsY(PageAlignTransit.getAlignDelta(0, smgr.reader.getFrameHeight(), 
						fst_pv.getOffsY(), fst_pv.getOffsY() + fst_pv.getPageHeight()));
			} else {
				Rect rb = smgr.reader.getBookBindingRect();
				// The first page's right edge meets the binding centre and the page is centred
				// vertically. For example, a centre x of 540 and a width of 500 give an x offset
				// of 40.
				fst_pv.setOffsX(rb.centerX() - fst_pv.width);
				fst_pv.setOffsY(rb.centerY() - 0.5f * fst_pv.height);
			}
			fst_pv.updateMVMatrix();
			fst_pv.initialized = true;
		}
		if (snd_pv != null && (initialize || !snd_pv.initialized)) {
			Rect rb = smgr.reader.getBookBindingRect();
			// The second page starts at the binding centre and is centred vertically the same way.
			snd_pv.setOffsX(rb.centerX());
			snd_pv.setOffsY(rb.centerY() - 0.5f * snd_pv.height);
			snd_pv.updateMVMatrix();
			snd_pv.initialized = true;
		}
	}
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		// The layout is worked out again from the manager's flag and the first page's shape,
		// instead of reusing the field set in nextTransit.
		boolean is_multi_col = smgr.is_multi_column;
		if (is_multi_col && fst_pv != null && fst_pv.width >= fst_pv.height) {
			is_multi_col = false;
		}
		smgr.drawn_as_multi_column = is_multi_col && snd_spos != null;
		if (!is_multi_col) {
			drawPage(drawer, fst_pv, fst_spos, draw_flags);
		} else {
			drawPage(drawer, fst_pv, fst_spos, draw_flags);
			drawPage(drawer, snd_pv, snd_spos, draw_flags);
			Rect rb = smgr.reader.getBookBindingRect();
			
			drawer.drawBookBinding(rb.left, rb.top, rb.right, rb.bottom);
		}
	}
	private void drawPage(DrawWrapper drawer, ScrManager.PageView pv, ScrPos spos, int draw_flags) {
		if (pv == null || !pv.initialized) return;
		boolean something_drawn = false;
		int st = drawer.pushMatrix(pv.getMVMatrix());
		for (ScrImage si: pv.smgr().getAllScrImages()) {
			// Only images belonging to this page's section and screen are drawn.
			if (si.secno != pv.sectno || si.scrno != pv.screno) continue;
			boolean drawn = drawer.drawScrImage(si, 0, 0, draw_flags);
			something_drawn |= drawn;
			// Bit 8 of an image's flags records a successful draw. It is cleared when drawing
			// fails or when bit 1 of draw_flags is set.
			if (!drawn || (draw_flags & 1) != 0) {
				si.flags &= ~8;
			} else {
				si.flags |= 8;
			}
			// remember the on-screen bounds of the image
			temp_rect.set(si.ix, si.iy, si.ix + si.iw, si.iy + si.ih);
			// The image rectangle is mapped through the page matrix to screen coordinates, and the
			// result is stored in sl, st, sr and sb.
			pv.getMVMatrix().mapRect(temp_rect);
			si.sl = temp_rect.left;
			si.st = temp_rect.top;
			si.sr = temp_rect.right;
			si.sb = temp_rect.bottom;
		} 
		if (something_drawn) {
			drawer.drawSelections(pv.smgr().getAllSelections(), pv.sectno, pv.screno, draw_flags);
		} else {
			// With nothing drawn, the busy image appears only if the reader has no background. The
			// position is still refreshed and a render is requested after 500.
			if (smgr.reader.getBackground() == null) drawer.drawBusyImage("Section " + pv.sectno + " screen " + pv.screno, pv.width, pv.height);
			smgr.updateScrPos(spos);
			smgr.reader.requestRenderIn(500);
		}
		drawer.popMatrix(st);
	}

}
