/*
 * The resting state for one page. nextTransit fetches the page view lazily and, at scale 1 without
 * flag bit 1, snaps offsets to whole pixels. In paginated mode with a background view, drawTransit
 * first draws the background's matching page, matched to this one. Until this page's images draw,
 * it shows a busy placeholder when there is no background and asks for a redraw in 500 ms.
 * stopTransit does nothing, so the state stays in place.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;

public class PageNoTransit extends PageViewState {

	public PageNoTransit(ScrPos spos) {
		super(spos);
	}

	@Override
	public boolean isStable() {
		return true;
	}

	@Override
	public void nextTransit(long atime, int flags) {
		super.nextTransit(atime, flags);
		// Made lazily from spos; it may stay null, and drawTransit then draws nothing.
		if (pv == null) pv = smgr.makePageView(spos);
		// При масштабе 1 и без флага 1 округляем смещения до целых пикселей.
		if (pv != null && pv.getScale() == 1 && (flags & 1) == 0) {
			float x = pv.getOffsX();
			float y = pv.getOffsY();
			// Only fractional offsets trigger the matrix update.
			if ((int)x != x || (int)y != y) {
				pv.setOffsX((int)x);
				pv.setOffsY((int)y);
				pv.updateMVMatrix();
			}
		}
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int flags) {
		// Nothing is drawn until some state has laid out and initialized the page view.
		if (pv == null || !pv.initialized) return;
		if (smgr.pagination == DisplayPagination.PAGINATED) {
			ScrView bg = smgr.reader.getBackground();
			if (bg != null && spos.isResolved()) {
				ScrManager.PageView bgpv = bg.smgr.getPageView(spos.getPageNo());
				if (bgpv != null) {
					bgpv.updateAsBackground(pv);
					int st = drawer.pushMatrix(bgpv.getMVMatrix());
					for (ScrImage si : bgpv.smgr().getAllScrImages()) {
						if (si.secno == bgpv.sectno && si.scrno == bgpv.screno) {
							drawer.drawScrImage(si, 0, 0, flags);
						}
					}
					drawer.popMatrix(st);
				}
			}
		}
		int st = drawer.pushMatrix(pv.getMVMatrix());
        boolean something_drawn = drawAllImages(drawer, flags);
		if (something_drawn) {
    		// Selections are drawn only once page images were drawn.
    		drawer.drawSelections(pv.smgr().getAllSelections(), pv.sectno, pv.screno, flags);
		} else {
	        // Картинки страницы ещё не загружены: без фона рисуем заглушку.
    		if (smgr.reader.getBackground() == null) drawer.drawBusyImage("Section " + pv.sectno + " screen " + pv.screno, pv.width, pv.height);
	        // Обновляем позицию и просим перерисовку позже, когда картинки будут готовы.
	        smgr.updateScrPos(spos);
	        smgr.reader.requestRenderIn(500);
		}
		int sw = pv.getPageWidth(), sh = pv.getPageHeight();
		// The borders use page coordinates, under the still-pushed page matrix.
		drawer.drawPageBorders(sw, sh);
		drawer.popMatrix(st);
	}

	@Override
	public void stopTransit() {
	}
}
