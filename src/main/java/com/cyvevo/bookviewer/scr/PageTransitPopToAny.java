/*
 * Slide transition that moves every page by one frame size plus 20 pixels along one of four axis
 * directions, chosen from the angle. The first page gets its scroller in the constructor and
 * slides out from where it is. Pages added later start one step back and slide into their aligned
 * place, so old and new pages move together.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageTransitPopToAny extends PageTransitBase {

	private final int dir_x, dir_y;
	private int ds;

	@Override
	PageViewState makePageView(ScrPos spos) {
		return new MyViewState(spos);
	}

	public PageTransitPopToAny(ScrPos spos, float time, float angle) {
		super(spos, time, false);
		
		// Angles in (-45, 45) slide along +x, [45, 135] along +y, and [-135, -45] along -y; every
		// other angle slides along -x.
		if ((angle < 45) && (angle > -45)) {
			dir_x = 1; dir_y = 0;
		} else if ((angle >= 45) && (angle <= 135)) {
			dir_x = 0; dir_y = 1;
		} else if ((angle <= -45) && (angle >= -135)) {
			dir_x = 0; dir_y = -1;
		} else {
			dir_x = -1; dir_y = 0;
		}

		MyViewState pvs = (MyViewState) slots.get(0).get();
		pvs.scroller = new BookScroller(new BookScroller.LinearInterpolator(1f / animation_time), 0, 1);
		pvs.scroller.start();
	}
	
	
	static class MyViewState extends PageViewState {
		public MyViewState(ScrPos spos) {
			super(spos);
		}
		float initial_x, initial_y;
		float dist_x, dist_y;
		/**
		 * Records whether the slide start and distance are set for this state, separately from the
		 * page view's own flag.
		 */
		boolean initialized;
	}

	
	void initFloatCoord(DrawWrapper drawer, PageViewState pv_) {
		MyViewState pvs = (MyViewState) pv_;
		ScrManager.PageView pv = pvs.pv;
		ds = -1;
		
		// A fresh or reset page starts offset by -w and -h from its aligned spot.
		if (!pv.initialized || pvs.reset_pv) {
			int w = dir_x * (smgr.reader.getFrameWidth() + 20);
			int h = dir_y * (smgr.reader.getFrameHeight() + 20);
			pv.addOffsX(PageAlignTransit.getAlignX(pv) - w);
			pv.addOffsY(PageAlignTransit.getAlignY(pv) - h);
			pv.addOffsX(pvs.spos.getXoffs());
			pv.addOffsY(pvs.spos.getYoffs());
			pv.setScale(1);
			pv.updateMVMatrix();

			pvs.initial_x = pv.getOffsX();
			pvs.initial_y = pv.getOffsY();
			pvs.dist_x = w;
			pvs.dist_y = h;
			
			pvs.reset_pv = false;
			pvs.initialized = true;
			pv.initialized = true;
		}
		
		// An already initialized view, such as the starting page, slides from its current offset.
		if (!pvs.initialized) {
			int w = dir_x * (smgr.reader.getFrameWidth() + 20);
			int h = dir_y * (smgr.reader.getFrameHeight() + 20);
			pvs.initial_x = pv.getOffsX();
			pvs.initial_y = pv.getOffsY();
			pvs.dist_x = w;
			pvs.dist_y = h;
			pvs.initialized = true;
		}
		
		float progress = pvs.progress();
		
		// With a frame width of 1000 and dir_x 1, w = 1020, so at progress 0.5 the page sits 510
		// pixels right of its start.
		pv.setOffsX(pvs.initial_x + pvs.dist_x * progress);
		pv.setOffsY(pvs.initial_y + pvs.dist_y * progress);
		pv.updateMVMatrix();
		ds = drawer.pushMatrix(pv.getMVMatrix());
	}
	
	void exitFloatCoord(DrawWrapper drawer, PageViewState pv) {
		if (ds != -1) { drawer.popMatrix(ds); ds = -1; }
	}
}
