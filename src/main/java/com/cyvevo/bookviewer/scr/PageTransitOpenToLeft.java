/*
 * Page-turn transition in which each new page is inserted beneath the current one. The current
 * page's clip rectangle slides by one page size along the angle, given in degrees, uncovering the
 * new page. initFloatCoord places a page once at its aligned spot and scale 1, then pushes the
 * moving clip and the page matrix; exitFloatCoord pops what was pushed.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageTransitOpenToLeft extends PageTransitBase {
	
	private final RectF clip_rect = new RectF();
	private int dsA, dsC;
	private final float cos_a, sin_a;
	private float distW, distH;

	public PageTransitOpenToLeft(ScrPos spos, float time, float angle) {
		super(spos, time, true);
		float a = (float)(angle * Math.PI / 180);
		this.sin_a = (float)Math.sin(a);
		this.cos_a = (float)Math.cos(a);
	}
	
	void initFloatCoord(DrawWrapper drawer, PageViewState pvs) {
		ScrManager.PageView pv = pvs.pv;
		dsA = dsC = -1;
		
		if (!pv.initialized || pvs.reset_pv) {
			pv.addOffsX(PageAlignTransit.getAlignX(pv));
			pv.addOffsY(PageAlignTransit.getAlignY(pv));
			pv.addOffsX(pvs.spos.getXoffs());
			pv.addOffsY(pvs.spos.getYoffs());
			pv.setScale(1);
			pv.updateMVMatrix();
			pvs.reset_pv = false;
			pv.initialized = true;
		}
		
		float progress = pvs.progress();
		int w = pv.width;
		int h = pv.height;
		// Travel is cached from the first page that gives nonzero values. At angle 0 and width
		// 800, progress 0.5 moves the clip 400 pixels right.
		if (distW == 0 || distH == 0) {
			distW = w * cos_a;
			distH = h * sin_a;
		}
		
		clip_rect.set(0, 0, w, h);
		clip_rect.offset(pv.getOffsX() + distW * progress, pv.getOffsY() + distH * progress);
		dsC = drawer.pushClipRect(clip_rect, true);
		dsA = drawer.pushMatrix(pv.getMVMatrix());
	}
	
	void exitFloatCoord(DrawWrapper drawer, PageViewState pv) {
		if (dsA != -1) { drawer.popMatrix(dsA); dsA = -1; }
		if (dsC != -1) { drawer.popClipRect(dsC); dsC = -1; }
		
	}
}
