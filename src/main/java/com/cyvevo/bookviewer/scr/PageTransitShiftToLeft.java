/*
 * Slides one page along a fixed direction given in degrees. Each frame, initFloatCoord aligns the
 * page once and records its start offsets. It then sets the page at start plus progress times dist
 * along (cos, sin) and pushes the page matrix. exitFloatCoord pops that matrix, so the two calls
 * must bracket the drawing.
 */
package com.cyvevo.bookviewer.scr;

import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageTransitShiftToLeft extends PageTransitBase{
	static class MyViewState extends PageViewState{
		boolean initialized;
		float initial_x, initial_y;
		public MyViewState(ScrPos spos) {
			super(spos);
		}
		
	}
	
	/**
	 * Handle returned by pushMatrix, or -1 when nothing is pushed, so exitFloatCoord pops only
	 * what was pushed.
	 */
	private int ds;
	private final float sin_a, cos_a;
	/**
	 * Travel length shared by every page of this transition; zero means it is not computed yet.
	 */
	private float dist;

	@Override
	PageViewState makePageView(ScrPos spos) {
        return new MyViewState(spos);
	}
	
	@Override
	void initFloatCoord(DrawWrapper drawer, PageViewState state) {
		MyViewState pvs = (MyViewState)state;
		ScrManager.PageView pv = pvs.pv;
		ds = -1;
		if(!pv.initialized || pvs.reset_pv){
    		pv.addOffsX(PageAlignTransit.getAlignX(pv));
    		pv.addOffsY(PageAlignTransit.getAlignY(pv));
    		pv.addOffsX(pvs.spos.getXoffs());
    		pv.addOffsY(pvs.spos.getYoffs());
            pv.updateMVMatrix();
            pv.initialized = true;
            pvs.reset_pv = false;
		}
		// Offsets are captured once so each frame is placed from the same origin instead of adding
		// to the last frame.
		if(!pvs.initialized){
			pvs.initial_x = pv.getOffsX();
			pvs.initial_y = pv.getOffsY();
			pvs.initialized = true;
		}
		if(dist==0){
			int w = smgr.reader.getFrameWidth();
			// A page narrower than the frame travels the mean of both, e.g. page 600 and frame 800
			// give 700.
			if(pv.getPageWidth()<w) w = (pv.getPageWidth()+w)/2;
			int h = smgr.reader.getFrameHeight();
			if(pv.getPageHeight()<h) h = (pv.getPageHeight()+h)/2;
			// At 90 degrees cos is 0, so w/cos is infinite and the height branch is taken; at 0
			// degrees with w 800 the result is 800.
			if( Math.abs(sin_a)<0.0001f || Math.abs(w/cos_a)<Math.abs(h/sin_a) ) dist = Math.abs(w/cos_a);
			else dist = Math.abs(h/sin_a);
		}
        float progress = pvs.progress();
        pv.setOffsX(pvs.initial_x+cos_a*progress*dist);
        pv.setOffsY(pvs.initial_y+sin_a*progress*dist);
        pv.updateMVMatrix();
		ds = drawer.pushMatrix(pv.getMVMatrix());
	}
	
	@Override
	void exitFloatCoord(DrawWrapper drawer, PageViewState pvs){
		if(ds!=-1){
			drawer.popMatrix(ds);			
			ds = -1;
		}
	}

	public PageTransitShiftToLeft(ScrPos spos, float animation_time, float angle) {
		super(spos, animation_time, true);
		float angle_rad = (float)(angle*Math.PI/180);
		sin_a = FloatMath.sin(angle_rad);
		cos_a = FloatMath.cos(angle_rad);
	}

}
