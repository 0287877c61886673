/*
 * Moves and scales pages between given start and end offsets. One linear scroller running from 0
 * to 1, started in the constructor, drives every view state. The first slot is the background
 * page: it scales from 1 toward 1/upscale or upscale, while other pages scale from the reciprocal
 * toward 1, depending on release_foreground. stopTransit applies the end offsets and final scale
 * and moves the screen position there.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageTransitZoom extends PageTransitBase{
	class MyViewState extends PageViewState{
		public MyViewState(ScrPos spos) {
			super(spos);
		}
		boolean background;
		@Override
		public void nextTransit(long atime, int draw_flags) {
			super.nextTransit(atime, draw_flags);
			// Marking the view initialized lets drawAllImages draw it even though no alignment
			// step runs here.
			if(pv!=null){
				if(!pv.initialized){
		            pv.initialized = true;
				}
			}
		}
		@Override
		public void stopTransit() {
			super.stopTransit();
			if(pv!=null){
				pv.setOffsX(x_off_end);
				pv.setOffsY(y_off_end);
				// The casts truncate toward zero, so an end offset of -2.7 moves the position to
				// -2.
				spos.moveTo((int)x_off_end, (int)y_off_end);
				if(background){
					// These values equal initFloatCoord at p=1, so stopping leaves the page
					// exactly as the final frame would.
					pv.setScale(release_foreground ? 1/upscale : upscale);
				}else{
					pv.setScale(1.0f);
				}
            	pv.updateMVMatrix();
	            pv.initialized = true;			
			}
		}
	}
	
	private int ds;
	private final float upscale;
	private BookScroller interpolator;
	private float x_off_beg, y_off_beg;
	private float x_off_end, y_off_end;

	@Override
	PageViewState makePageView(ScrPos spos) {
		MyViewState mpv = new MyViewState(spos);
		mpv.scroller = interpolator;
		return mpv;
	}
	
	@Override
	void initFloatCoord(DrawWrapper drawer, PageViewState pvs) {
		MyViewState my_pv = (MyViewState)pvs;
		ScrManager.PageView pv = my_pv.pv;
		ds = -1;
    	float p = interpolator.getCoord();
    	// Linear blend: p=0 gives the start offsets, p=1 the end offsets.
    	pv.setOffsX(x_off_beg*(1-p)+x_off_end*p);
    	pv.setOffsY(y_off_beg*(1-p)+y_off_end*p);
    	// With upscale 2 and p 0.5, release_foreground gives the background 0.75 and the
    	// foreground 1.5; otherwise 1.5 and 0.75.
    	if(release_foreground) {
			if(my_pv.background) {
				pv.setScale(1*(1-p)+1/upscale*p);
			} else {
				pv.setScale(upscale*(1-p)+1*p);
			}
		} else {
			if(my_pv.background) {
				pv.setScale(1*(1-p)+upscale*p);
			} else {
				pv.setScale(1/upscale*(1-p)+1*p);
			}
		}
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
	
	public PageTransitZoom(ScrPos spos, boolean release_foreground, float animation_time, float x_off_beg, float y_off_beg, float x_off_end, float y_off_end, float upscale ) {
		super(spos, animation_time, false);
		this.release_foreground = release_foreground;
		this.upscale = upscale;
		this.x_off_beg = x_off_beg;
		this.y_off_beg = y_off_beg;
		this.x_off_end = x_off_end;
		this.y_off_end = y_off_end;
		this.interpolator = new BookScroller(new BookScroller.LinearInterpolator(1/this.animation_time),0,1);
		// The first slot becomes the background page and shares the interpolator that makePageView
		// gives to later states.
		MyViewState pvs = (MyViewState)slots.get(0).get();
		pvs.scroller = interpolator;
		pvs.background = true;
		interpolator.start();
	}
}
