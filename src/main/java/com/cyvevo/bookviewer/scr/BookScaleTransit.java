/*
 * Drives a pinch zoom, or a zoom by a given factor, as a transition wrapped around the state held
 * in trn. startScale records the finger distance and the allowed scale range. Each updateScale
 * turns a new distance, or a direct factor, into a clamped scale and lays out btr's first and
 * second page views with it. stopScaling either stops and resets the page views, or clamps the
 * factor and calls startTransient. startTransient swaps in a TransientTransit and posts new
 * display parameters to the reader's handler, and is_finishing then keeps stopTransit from
 * resetting the page views.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.os.Handler;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;

public class BookScaleTransit extends AbstractScaleTransit {
	/**
	 * Finger distance at startScale; each gesturing updateScale measures its change against it.
	 */
	private float initial_distance;
	/**
	 * Factor relative to the current view; a value of 1 means no change, and stopScaling and
	 * startTransient then just stop.
	 */
	private float scale_factor = 1;
	/** Scale factor at the latest startScale, used as the base for updateScale */
	private float base_scale_factor = 1;
	/**
	 * Taken from smgr at each startScale; a paginated gesture may overshoot them, and stopScaling
	 * clamps back into them.
	 */
	private float min_scale_factor, max_scale_factor;
	/**
	 * True from startScale until stopScaling; nextTransit stops the transit as soon as it is
	 * false.
	 */
	private boolean is_scaling;
	/**
	 * Set by startTransient so the later stopTransit leaves the scaled page views as they are.
	 */
	private boolean is_finishing;
	private final BookNoTransit btr;
	public BookScaleTransit(BookNoTransit tr) {
		super(tr);
		btr = tr;
    }
	@Override
	public boolean isTransition() {
		return true;
	}

	@Override
	public void nextTransit(long atime, int draw_flags) {
		// Bits 1 and 2 are forced on for the wrapped state; in PageNoTransit bit 1 skips rounding
		// offsets to whole pixels.
		draw_flags |= 3;
		super.nextTransit(atime, draw_flags);
		// Keeps going only while a gesture runs, a position exists and a wrapped state remains.
		if (spos != null && is_scaling && trn.get() != null) {
			if (trn.get() != null) trn.get().nextTransit(atime, draw_flags);
		} else {
			stopTransit();
		}
	}
	@Override
	public void drawTransit(DrawWrapper drawer, int draw_flags) {
		if (trn.get() != null) trn.get().drawTransit(drawer, draw_flags | 3);
	}
	@Override
	public void stopTransit() {
		if (!is_finishing) {
			// Scaling ended without a rebuild, so both page views go back to scale 1 and are
			// marked for layout again.
			if (btr.fst_pv != null) { btr.fst_pv.setScale(1); btr.fst_pv.initialized = false; }
			if (btr.snd_pv != null) { btr.snd_pv.setScale(1); btr.snd_pv.initialized = false; }
		}
		trn.swap(getSlot());
		super.stopTransit();
	}

	@Override
	public void startScale(boolean gesturing, float x0, float y0, float x1, float y1) {
		// A fresh gesture starts from 1; a call during a running gesture keeps the current factor,
		// so zoom accumulates.
		if (!is_scaling) scale_factor = 1;
		base_scale_factor = scale_factor;
		initial_distance = FloatMath.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
		min_scale_factor = smgr.getMinScaleFactor(false);
		max_scale_factor = smgr.getMaxScaleFactor(false);
		is_scaling = true;
		smgr.reader.setRenderFPS(60, 10);
	}
	@Override
	public void updateScale(boolean gesturing, float x0, float y0, float x1, float y1) {
		if (is_scaling) {
			float new_distance, new_scale = 1;
			// Without a gesture, x0 carries the factor itself and the other coordinates are
			// ignored.
			if (!gesturing) {
				new_scale = x0;
			} else {
				new_distance = FloatMath.sqrt((x0-x1)*(x0-x1) + (y0-y1)*(y0-y1));
				if (new_distance < 10) return;
				if (new_distance == initial_distance) {
					new_scale = 1;
				} else if (new_distance < initial_distance) {
					// Pinching in: exp of the relative shrink, e.g. a distance of 200 going to 100
					// gives exp(-0.5), about 0.61.
					new_scale = (float) Math.exp(-(initial_distance-new_distance)/initial_distance);
				} else if (new_distance > initial_distance) {
					// Spreading is measured against the frame width, e.g. 200 going to 700 on a
					// 1000-wide frame gives exp(0.5), about 1.65.
					new_scale = (float) Math.exp((new_distance-initial_distance)/smgr.reader.getFrameWidth());
				}
			}
			// Relative to the factor at startScale, so a restarted gesture continues from where
			// the last one ended.
			new_scale *= base_scale_factor;
			// A paginated gesture may overshoot by 20%, e.g. with a minimum of 0.5 it can reach
			// 0.4.
			if (gesturing && smgr.pagination == DisplayPagination.PAGINATED) {
				if (new_scale < 0.8f*min_scale_factor) new_scale = 0.8f*min_scale_factor;
				if (new_scale > 1.2f*max_scale_factor) new_scale = 1.2f*max_scale_factor;
			} else {
				if (new_scale < min_scale_factor) new_scale = min_scale_factor;
				if (new_scale > max_scale_factor) new_scale = max_scale_factor;
			}
			scale_factor = new_scale;
			Rect rb = smgr.reader.getBookBindingRect();
			if (btr.fst_pv != null) {
				ScrManager.PageView pv = btr.fst_pv;
				pv.setScale(scale_factor);
				if (btr.is_multi_col) {
					// In multi-column layout the first page is placed so that its scaled right
					// edge meets the binding centre, and it is centred vertically on it.
					pv.setOffsX(rb.centerX() - pv.width*scale_factor);
					pv.setOffsY(rb.centerY() - pv.height*scale_factor*0.5f);
				}
				pv.updateMVMatrix();
				pv.initialized = true;
			}
			if (btr.snd_pv != null) {
				ScrManager.PageView pv = btr.snd_pv;
				pv.setScale(scale_factor);
				// The second page starts at the binding's right edge and is centred vertically
				// within the binding rect.
				pv.setOffsX(rb.right);
				pv.setOffsY(rb.top + (rb.height() - pv.height*scale_factor)*0.5f);
				pv.updateMVMatrix();
				pv.initialized = true;
			}
		}
	}
	@Override
	public void stopScaling() {
		if (is_scaling) {
			is_scaling = false;
			// Nothing to rebuild, so the page views are reset to scale 1.
			if (trn.get() == null || scale_factor == 1) {
				stopTransit();
			} else {
				float align_scale = scale_factor;
				if (align_scale > max_scale_factor) align_scale = max_scale_factor;
				if (align_scale < min_scale_factor) align_scale = min_scale_factor;
				// The clamped align_scale becomes scale_factor, which startTransient uses.
				scale_factor = align_scale;
				startTransient();

			}
		}
	}
	@Override
	public boolean isScaling() {
		return is_scaling;
	}
	
	private void startTransient() {
		if (trn.get() == null || spos == null || scale_factor == 1) {
			stopTransit();
			return;
		} else {
			DisplayParams params = new DisplayParams();
			params.displayRole = DisplayRole.PRIMARY;
			params.displayMode = smgr.dmode;
			params.background = smgr.reader;
			// The paginated factor multiplies the page's scale factor, or smgr.getScalePage() when
			// psf is not positive, e.g. 1.5 times 0.8 gives 1.2.
			if (smgr.pagination == DisplayPagination.PAGINATED) {
				params.displayMode = DisplayMode.PAGE;
				params.displayScale = DisplayScale.FIT_PAGE;
				float psf = smgr.getPageScaleFactor(spos.getPageNo());
				if (psf > 0) {
					params.scalePage = scale_factor*psf;
				} else {
					params.scalePage = scale_factor*smgr.getScalePage();
				}
			} else {
				// Reflowable text is zoomed through the font size instead of the page scale.
				params.font_size = scale_factor*smgr.getFontSize();
			}
			// The location falls back first to the current one, then to the document's start.
			if (params.init_location == null || params.init_location.length() == 0) {
				params.init_location = smgr.getCurrentLocation(true);
			}
			if (params.init_location == null || params.init_location.length() == 0) {
				params.init_location = smgr.jdev.getDocument().getBeginLocation();
			}
			// Must be set before the swap so that stopTransit, once called, keeps the scaled
			// views.
			is_finishing = true;
			getSlot().swap(new TransientTransit(trn));
			Handler h = smgr.reader.getMessageHandler();
			// MSG_CREATE_VIEW_WITH_PARAMS carries the new display parameters to the reader's handler.
			h.sendMessage(h.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
		}
	}
}
