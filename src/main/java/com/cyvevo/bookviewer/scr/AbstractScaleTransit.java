/*
 * Base for view states that animate a scale gesture. The constructor passes the replaced state's
 * slot to trn through swap. drawTransit draws whatever trn holds with the two lowest flag bits
 * forced on. Subclasses implement starting, updating and stopping the scale.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;

abstract public class AbstractScaleTransit extends AbstractViewState {
	protected final ViewSlot trn = ViewSlot.create(this);
	
	public AbstractScaleTransit(ReaderViewState rvs) {
		super(rvs);
		trn.swap(rvs.getSlot());
	}
	
	
	abstract public void startScale(boolean is_view, float offx, float offy, float scale, float rot);
	abstract public void updateScale(boolean is_view, float offx, float offy, float scale, float rot);
	abstract public void stopScaling();
	
	abstract public boolean isScaling();
	
	@Override
	public boolean isTransition() {
		return true;
	}
	
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		if (trn.get() != null) trn.get().drawTransit(drawer, draw_flags | 3);
	}
	
	/**
	 * Euclidean distance between two points; for example, (0,0) to (3,4) gives 5.
	 */
	@SuppressLint("FloatMath")
	protected final float getDist(float x0, float y0, float x1, float y1) {
		return FloatMath.sqrt((x1 - x0)*(x1 - x0) + (y1 - y0)*(y1 - y0));
	}
}
