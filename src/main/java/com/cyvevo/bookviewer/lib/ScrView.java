/*
 * Base for a view that shows a document and handles input. The constructor gets a manager for this
 * view from the JNI wrapper, links the background view and, unless params.keep_others is set,
 * releases the managers of every other view except this one and its background. Background and
 * foreground form a two-way, one-to-one link kept by setBackground. isActive holds only for the
 * primary, footnote, picture and crop editor roles while no view is in front.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Rect;
import android.os.Handler;

/** Abstract view to display document, and handle user interaction. */
public abstract class ScrView {
    
	public final ScrManager smgr;
    
	private ScrView background, foreground;
	
    public ScrView(JniWrapper jdev, DisplayParams params) {
        smgr = jdev.provideScrMgr(this, params);
        setBackground(params.background);
        if (smgr != null && !params.keep_others) {
            ScrView[] readers = jdev.getAllScrViews();
            // Walks all views backwards and releases each other view's manager; the background is
            // kept so it can still be shown behind this view.
            for (int i = readers.length - 1; i >= 0; i--)
                if (readers[i] != this && readers[i] != background){
                    readers[i].smgr.release();
                }
        }
    }

	public final ScrView getForeground() {
		return foreground;
	}
	public final ScrView getBackground() {
		return background;
	}
    public final void setBackground(ScrView bg) {
    	// Keeps the link two-way: the old background loses its foreground, and bg is detached from
    	// any earlier foreground before pointing to this view.
    	if (bg != background) {
	    	if (background != null) {
	    		background.foreground = null;
	    		background = null;
	    	}
	    	if (bg != null) {
	    		if (bg.foreground != null) {
	    			bg.foreground.background = null;
	    			bg.foreground = null;
	    		}
	    		background = bg;
	    		bg.foreground = this;
	    	}
    	}
	}
	public final boolean isActive() {
		if (smgr.isExiting())
			return false;
		switch (smgr.drole) {
			case PRIMARY:
			case FOOTNOTE:
			case PICTURE:
			case CROP_EDITOR:
				// A view covered by a foreground view is inactive.
				return foreground == null;
			default:
				return false;
		}
	}
	
	public abstract void setRenderFPS(int min, int max);
    
	public abstract void requestRender();
	public abstract void requestRenderIn(long timeout);
	public abstract int getMinVelocity();
	public abstract int getMaxVelocity();
	public abstract int getAcceleration();
	public abstract int getAlignVelocity();
	public abstract Handler getMessageHandler();
	public abstract int getFrameWidth();
	public abstract int getFrameHeight();
    public abstract Rect getScreenRect();
    public abstract Rect getBookBindingRect();
	public abstract void releaseTexture(ScrImage sfimg);
    
    public abstract void onRequestScrPos(ScrPos ss);
}
