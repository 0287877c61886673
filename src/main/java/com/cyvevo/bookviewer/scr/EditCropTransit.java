/*
 * Holds one page still while the crop editor is active. nextTransit lays the page out again only
 * when its view is not initialized, using PageAlignTransit.getAlignDelta against the screen rect.
 * drawTransit draws only in the crop-editor context state. It draws the page's images under the
 * page matrix, maps the book crop rect to screen space, moves every ScrControl onto it and draws
 * the crop strokes.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class EditCropTransit extends AbstractViewState {

	public EditCropTransit(ScrPos spos) {
		super(spos);
	}

	@Override
	public boolean isTransition() {
		return false;
	}

	@Override
	public void nextTransit(long atime, int flags) {
		super.nextTransit(atime, flags | 1);
		// Нам не надо загонять неизменные значения. Но если сбилось выравнивание страницы - то переинициализировать.
		ScrManager.PageView pv = smgr.makePageView(spos);
		if (pv != null && !pv.initialized) {
			Rect r = smgr.reader.getScreenRect();
			int pw = pv.getPageWidth();
			int ph = pv.getPageHeight();
			// Centres a page that fits the screen; a larger page gets only a gap at one edge
			// closed.
			pv.addOffsX(PageAlignTransit.getAlignDelta(r.left, r.right, pv.getOffsX(), pv.getOffsX()+pw));
			pv.addOffsY(PageAlignTransit.getAlignDelta(r.top, r.bottom, pv.getOffsY(), pv.getOffsY()+ph));
			pv.updateMVMatrix();
			pv.initialized = true;
		}
	}

	@Override
	public void drawTransit(DrawWrapper drawer, int flags) {
		flags |= 1;
		ScrManager.PageView pv = smgr.makePageView(spos);
		if (pv != null && pv.initialized) {
			ScrContext sctx = ScrContext.get();
			if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR) {
				int st = drawer.pushMatrix(pv.getMVMatrix());
				ScrImage[] images = smgr.getAllScrImages();
				int len = images.length;
				for (int i = 0; i < len; i++) {
					ScrImage si = images[i];
					// Only images of this page's section and screen are drawn.
					if (si.secno == pv.sectno && si.scrno == pv.screno) drawer.drawScrImage(si, 0, 0, flags);
				}
				// Нарисовали картинки, обновляем координаты ScrControl-ов и рисуем прямоугольник обрезки.
				ScrControl[] sctrls = sctx.getScrControls();
				RectF cr = sctx.book_crop_rect;
				if (cr != null && sctrls.length > 0) {
					
					// Android's mapRect returns false when the matrix does not keep rectangles
					// axis-aligned, and the screen rect is then dropped.
					if (!pv.getMVMatrix().mapRect(scrn_crop_rect, cr)) {
						sctx.scrn_crop_rect = null;
					} else {
						sctx.scrn_crop_rect = scrn_crop_rect;
						for (ScrControl sc : sctrls) {
							sc.updatePosition(cr, sctx.scrn_crop_rect, drawer.frame.dialogs.CELL_SIZE*2);
						}
						// The strokes use book coordinates, since the page matrix is still pushed.
						drawer.drawCropStrokes(cr.left, cr.top, cr.right, cr.bottom, true);
					}
				}
				drawer.popMatrix(st);
			}
		}
	}

	/**
	 * A single rect shared by all instances; sctx.scrn_crop_rect points at it, so each draw
	 * overwrites it.
	 */
	private static RectF scrn_crop_rect = new RectF();

}
