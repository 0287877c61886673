/*
 * Slides a page in along a fixed direction given in degrees, ending at its aligned position. Each
 * frame, initFloatCoord aligns the page once and records its start offsets. It computes a shared
 * travel distance on first use and pushes the page matrix; exitFloatCoord pops it afterwards. The
 * movement mirrors the left shift, but it is offset by one full distance and applied only while a
 * scroller is attached.
 */
package com.cyvevo.bookviewer.scr;

import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageTransitShiftToRight extends PageTransitBase{
	static class MyViewState extends PageViewState{
		boolean initialized;
		float initial_x, initial_y;
		public MyViewState(ScrPos spos) {
			super(spos);
		}
	}
	
	/**
	 * Handle from pushMatrix, or -1 when nothing is pushed; reset at the start of each
	 * initFloatCoord.
	 */
	private int ds;
	private final float sin_a, cos_a;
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

		// Alignment and scroll-position offsets are added only on first use or after reset_pv,
		// because addOffs accumulates.
		if(!pv.initialized || pvs.reset_pv){
    		pv.addOffsX(PageAlignTransit.getAlignX(pv));
    		pv.addOffsY(PageAlignTransit.getAlignY(pv));
    		pv.addOffsX(pvs.spos.getXoffs());
    		pv.addOffsY(pvs.spos.getYoffs());
            pv.updateMVMatrix();
            pv.initialized = true;
            pvs.reset_pv = false;
		}
		if(!pvs.initialized){
			pvs.initial_x = pv.getOffsX();
			pvs.initial_y = pv.getOffsY();
			pvs.initialized = true;
		}
		// Computed once from frame and page size; e.g. angle 0 and a 600-wide page in an 800 frame
		// gives dist 700.
		if(dist==0){
			int w = smgr.reader.getFrameWidth();
			if(pv.getPageWidth()<w) w = (pv.getPageWidth()+w)/2;
			int h = smgr.reader.getFrameHeight();
			if(pv.getPageHeight()<h) h = (pv.getPageHeight()+h)/2;
			if( Math.abs(sin_a)<0.0001f || Math.abs(w/cos_a)<Math.abs(h/sin_a) ) dist = Math.abs(w/cos_a);
			else dist = Math.abs(h/sin_a);
		}
		// Progress minus one puts the page a full dist back at progress 0 and exactly at its start
		// offsets at 1; without a scroller the aligned offsets stay.
		if(pvs.scroller!=null){
	        float progress = pvs.progress()-1;
	        pv.setOffsX(pvs.initial_x+cos_a*progress*dist);
	        pv.setOffsY(pvs.initial_y+sin_a*progress*dist);
	        pv.updateMVMatrix();
		}
		ds = drawer.pushMatrix(pv.getMVMatrix());
	}
	
	@Override
	void exitFloatCoord(DrawWrapper drawer, PageViewState pvs){
		if(ds!=-1){
			drawer.popMatrix(ds);			
			ds = -1;
		}
	}

	public PageTransitShiftToRight(ScrPos spos, float animation_time, float angle) {
		super(spos, animation_time, false);
		float angle_rad = (float)(angle*Math.PI/180);
		sin_a = FloatMath.sin(angle_rad);
		cos_a = FloatMath.cos(angle_rad);
	}
}
