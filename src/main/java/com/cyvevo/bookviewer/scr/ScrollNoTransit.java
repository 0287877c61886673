/*
 * Draws the continuous scroll view without animation and always reports itself stable. On frames
 * where flag bit 1 is clear and the scale is exactly 1, the scroll offsets snap to whole pixels.
 * Each loaded image is drawn shifted up by its section's distance from the current section, with
 * its mapped bounds stored; selections of the current section follow.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;

public class ScrollNoTransit extends AbstractViewState {
	@Override
	public boolean isStable() {
		return true;
	}

	@Override
	public void nextTransit(long atime,int flags){
		super.nextTransit(atime,flags);
		ScrManager.ScrollView sv = smgr.getScrollView();
		// snap offsets to whole pixels when unscaled
		if(sv.getScale()==1.0f && (flags & 1)==0){
			float x = sv.getOffsX();
			float y = sv.getOffsY();
			// Casting truncates toward zero, e.g. 10.6 becomes 10 and -3.4 becomes -3; the matrix
			// is rebuilt only when an offset changed.
			if( (int)x!=x || (int)y!=y ){
				sv.setOffsX((int) x);
				sv.setOffsY((int) y);
				sv.updateMVMatrix();
			}			
		}
	}
	
	@Override
	public void drawTransit(DrawWrapper drawer,int draw_flags){
    	ScrManager.ScrollView sv = smgr.getScrollView();
        int st = drawer.pushMatrix(sv.getMVMatrix());
        int secno = sv.getSectNo();
        for(ScrImage si: sv.smgr().getAllScrImages()){
        	long long_dist_y = 0;
        	if(si.secno!=secno){
        		long_dist_y = smgr.getSectionsOffs(secno,si.secno);
        		// The limit is 2^31 minus 32768, so images beyond it are skipped and the int cast
        		// below cannot overflow.
        		if(long_dist_y>2147450880L || long_dist_y<-2147450880L) continue;
        	}
        	int sect_dist_y = (int)long_dist_y;
    		boolean drawn = drawer.drawScrImage(si, 0,-sect_dist_y, draw_flags);
    		if(drawn && (draw_flags & 1)==0){
    			si.flags|=8;
			}else{
				si.flags&=~8;
			}
			// Bounds get the same vertical section shift as the draw call before being mapped
			// through the scroll matrix.
			temp_rect.set(si.ix, si.iy-sect_dist_y, si.ix+si.iw, si.iy+si.ih-sect_dist_y);
			sv.getMVMatrix().mapRect(temp_rect);
			si.sl = temp_rect.left;
			si.st = temp_rect.top;
			si.sr = temp_rect.right;
			si.sb = temp_rect.bottom;
        }
		drawer.drawSelections(sv.smgr().getAllSelections(), secno, Integer.MIN_VALUE, draw_flags);
        drawer.popMatrix(st);
	}
	public ScrollNoTransit(ScrManager smgr) {
		super(smgr);
	}

}
