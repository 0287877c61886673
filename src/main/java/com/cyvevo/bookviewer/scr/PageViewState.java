/*
 * Holds a page view with the scroller that animates it, and draws that page. drawTransit pushes
 * the page matrix and draws the page's images. It then draws selections, or a busy placeholder
 * with a retry request when nothing was drawn, then the borders, and pops the matrix. progress()
 * yields the scroller coordinate, or 0 without a scroller.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class PageViewState extends AbstractViewState {
	protected ScrManager.PageView pv;
    protected boolean reset_pv;
	protected BookScroller scroller;
	
    public PageViewState(ScrPos spos){
        super(spos);
    }
	
	protected float progress(){
		return scroller==null?0:scroller.getCoord();
	}
	
	/**
	 * @param drawer
	 * @param draw_flags
	 * @return if at least 1 image has been drawn
	 */
	protected boolean drawAllImages(DrawWrapper drawer, int draw_flags){
		boolean something_drawn = false;
		if(pv!=null && pv.initialized){
			for(ScrImage si: pv.smgr().getAllScrImages()){
				// Only images of this page's section and screen are drawn.
				if(si.secno==pv.sectno && si.scrno==pv.screno){
		    		boolean drawn = drawer.drawScrImage(si, 0,0, draw_flags);
					something_drawn |= drawn;
					// Bit 8 records a successful draw in a pass with bit 1 of draw_flags clear;
					// any other outcome clears it.
					if(drawn && (draw_flags & 1)==0){
						si.flags|=8;
					}else{
						si.flags&=~8;
					}
	    			// The image bounds are mapped through the page matrix and stored as sl, st,
	    			// sr, sb.
	    			temp_rect.set(si.ix,si.iy, si.ix+si.iw, si.iy+si.ih);
	    			pv.getMVMatrix().mapRect(temp_rect);
	    			si.sl = temp_rect.left;
	    			si.st = temp_rect.top;
	    			si.sr = temp_rect.right;
	    			si.sb = temp_rect.bottom;
				}
			}
		}
		return something_drawn;
	}
	
	@Override
	public void drawTransit(DrawWrapper drawer,int draw_flags){
        // pv must be set here, as it is used before the null check in drawAllImages.
        int st = drawer.pushMatrix(pv.getMVMatrix());
		boolean something_drawn = drawAllImages(drawer, draw_flags);
		if(something_drawn){
			drawer.drawSelections(pv.smgr().getAllSelections(), pv.sectno, pv.screno, draw_flags);
		}else {
			// The placeholder appears only without a reader background, but a render is always
			// requested in 500 so the page is retried.
			if(smgr.reader.getBackground() == null){
				drawer.drawBusyImage("Section "+pv.sectno+" screen "+pv.screno, pv.width, pv.height);
			}
            smgr.updateScrPos(spos);
            smgr.reader.requestRenderIn(500);
		}
		int sw = pv.getPageWidth();
		int sh = pv.getPageHeight();
        drawer.drawPageBorders(sw,sh);
        drawer.popMatrix(st);
	}
}
