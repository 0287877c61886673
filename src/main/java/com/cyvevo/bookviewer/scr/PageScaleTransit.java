/*
 * Runs an interactive zoom of the page at the current position, then turns it into a rebuilt view
 * at the new scale. startScale records the pinch start, and updateScale rescales the shared page
 * view about the pinch center on each call. stopScaling then either restores the original offsets
 * and scale or starts an animated alignment that clamps the scale and pulls the page into the
 * frame. nextTransit drives that animation and forwards each frame to the wrapped transit in trn.
 * When alignment ends, startTransient posts new display parameters to the reader and installs a
 * TransientTransit in this state's slot.
 */
package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.os.Handler;
import android.util.FloatMath;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;

public class PageScaleTransit extends AbstractScaleTransit {
	
	/**
	 * Pivot of the zoom in screen coordinates. Only paginated mode updates it, so other modes keep
	 * the previous value, which starts at 0, 0.
	 */
	private float center_x;
	private float center_y;
	private boolean is_scaling;
	private float scale_factor;
	/** Scale factor at the latest startScale, used as the base for updateScale */
	private float base_scale_factor;
	/**
	 * Distance between the two pointers at startScale; every later pinch ratio is measured against
	 * it.
	 */
	private float initial_distance;
	private float max_scale_factor;
	private float min_scale_factor;
	
	/**
	 * True while nextTransit blends the view from the align_*_beg values to the align_*_end
	 * values.
	 */
	private boolean is_aligning;
	private BookScroller align_interpolator;
	private float align_x_off_beg, align_y_off_beg, align_scale_beg;
	private float align_x_off_end, align_y_off_end, align_scale_end;
	private float[] tmp_matrix_values = new float[9];
	
	private final ScrManager.PageView pv;
	/**
	 * Page view state captured at construction; stopTransit restores it when the zoom is cancelled
	 * or leaves the scale unchanged.
	 */
	private final float orig_pv_x_off, orig_pv_y_off, orig_pv_scale;
	
	/**
	 * Set by startTransient before the slot goes to TransientTransit, so a later stopTransit does
	 * not undo the zoom the new view is built from.
	 */
	private boolean is_finishing;

	public PageScaleTransit(PageNoTransit tr) {
		super(tr);
		pv = smgr.makePageView(spos);
		orig_pv_x_off = pv.getOffsX();
		orig_pv_y_off = pv.getOffsY();
		orig_pv_scale = pv.getScale();
		scale_factor = orig_pv_scale;
	}
	
	@Override
	public boolean isTransition() {
		return true;
	}
	
	@Override
	public void nextTransit(long atime, int draw_flags) {
		draw_flags |= 3;
		super.nextTransit(atime, draw_flags);
		// There is nothing left to animate once neither a gesture nor an alignment is active, or
		// once the position is gone.
		if (spos == null || (!is_scaling && !is_aligning)) {
			stopTransit();
			return ;
		}
		if (is_aligning) {
			boolean need_align = align_interpolator.computeScrollOffset(atime);
			if (need_align) {
				float progress = align_interpolator.getCoord();
				// Linear blend: at progress 0.25, with offsets running from 100 to 200, the view
				// sits at 125.
				pv.setOffsX(align_x_off_beg * (1 - progress) + align_x_off_end * progress);
				pv.setOffsY(align_y_off_beg * (1 - progress) + align_y_off_end * progress);
				pv.setScale(align_scale_beg * (1 - progress) + align_scale_end * progress);
				pv.updateMVMatrix();
			} else {
				stopAligning();
			}
		}
		if (trn.get() != null) trn.get().nextTransit(atime, draw_flags);
	}
	
	@Override
	public void stopTransit() {
		// Undoes every offset and scale change made by the gesture, unless startTransient has
		// already taken over.
		if (!is_finishing) {
			pv.setOffsX(orig_pv_x_off);
			pv.setOffsY(orig_pv_y_off);
			pv.setScale(orig_pv_scale);
			pv.updateMVMatrix();
		}
		trn.swap(getSlot());
		super.stopTransit();
	}

	/**
	 * The settle animation starts from the current view and ends at scale_factor, clamped to the
	 * limits read in startScale.
	 */
	private void startAligning() {
		align_x_off_beg = pv.getOffsX();
		align_y_off_beg = pv.getOffsY();
		align_scale_beg = scale_factor;
		align_x_off_end = pv.getOffsX();
		align_y_off_end = pv.getOffsY();
		align_scale_end = scale_factor;
		
		if (align_scale_end > max_scale_factor) align_scale_end = max_scale_factor;
		if (align_scale_end < min_scale_factor) align_scale_end = min_scale_factor;
		// When clamping changed the scale, the matrix is rescaled about the pinch center and its
		// translation becomes the end offset. For example, scale 5 with a max of 4 posts a factor
		// of 0.8.
		if (align_scale_end != scale_factor) {
			pv.getMVMatrix().postScale(align_scale_end / scale_factor, align_scale_end / scale_factor, center_x, center_y);
			pv.getMVMatrix().getValues(tmp_matrix_values);
			align_x_off_end = tmp_matrix_values[Matrix.MTRANS_X];
			align_y_off_end = tmp_matrix_values[Matrix.MTRANS_Y];
			pv.updateMVMatrix();
			scale_factor = align_scale_end;
		}
		
		int w_page_old = pv.getPageWidth();
		int h_page_old = pv.getPageHeight();
		// These are the page sizes at the end scale, taken relative to the size at the original
		// scale.
		float w_page_new = w_page_old * align_scale_end / orig_pv_scale;
		float h_page_new = h_page_old * align_scale_end / orig_pv_scale;
		
		// Align
		align_x_off_end += PageAlignTransit.getAlignDelta(20, smgr.reader.getFrameWidth() - 20, align_x_off_end, align_x_off_end + w_page_new);
		align_y_off_end += PageAlignTransit.getAlignDelta(20, smgr.reader.getFrameHeight() - 20, align_y_off_end, align_y_off_end + h_page_new);
		
		// Motion measure: the moves of the four page corners are summed and halved. A pure
		// 10-pixel shift with no scale change gives 40 / 2 = 20.
		float delta = 0;
		delta += getDist(align_x_off_beg, align_y_off_beg, align_x_off_end, align_y_off_end);
		delta += getDist(align_x_off_beg + w_page_old, align_y_off_beg, align_x_off_end + w_page_new, align_y_off_end);
		delta += getDist(align_x_off_beg, align_y_off_beg + h_page_old, align_x_off_end, align_y_off_end + h_page_new);
		delta += getDist(align_x_off_beg + w_page_old, align_y_off_beg + h_page_old, align_x_off_end + w_page_new, align_y_off_end + h_page_new);
		delta /= 2f;
		
		// Duration is that distance divided by the reader's align velocity, with a floor of 0.1.
		// The interpolator runs from 0 to 1 at rate 1 / time.
		float time = delta / smgr.reader.getAlignVelocity();
		if (time < 0.1f) time = 0.1f;
		
		align_interpolator = new BookScroller(
				new BookScroller.LinearInterpolator(1f / time), 0, 1);
		is_aligning = true;
		align_interpolator.start();
		smgr.reader.setRenderFPS(60, 10);
	}

	@SuppressLint("FloatMath")
	@Override
	public void startScale(boolean gesturing, float x0, float y0, float x1, float y1) {
		if (is_aligning) return ;
		
		// A repeated startScale during a gesture keeps the current scale_factor instead of
		// re-reading the view. base_scale_factor restarts from it, so later ratios are relative to
		// this call.
		if (!is_scaling) scale_factor = pv.getScale();
		base_scale_factor = scale_factor;
		
		if (smgr.pagination == DisplayPagination.PAGINATED) {
			center_x = 0.5f*(x0 + x1);
			center_y = 0.5f*(y0 + y1);
		}
		
		initial_distance = FloatMath.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
		
		min_scale_factor = smgr.getMinScaleFactor(false);
		max_scale_factor = smgr.getMaxScaleFactor(false);
		
		is_scaling = true;
		smgr.reader.setRenderFPS(60, 10);
	}

	@SuppressLint("FloatMath")
	@Override
	public void updateScale(boolean gesturing, float x0, float y0, float x1, float y1) {
		if (!is_scaling) return ;
		
		// Pan: the page follows the movement of the pinch midpoint.
		if (gesturing && (smgr.pagination == DisplayPagination.PAGINATED)){
			float center_x = 0.5f*(x0 + x1);
			float center_y = 0.5f*(y0 + y1);
			float dx = center_x - this.center_x;
			float dy = center_y - this.center_y;
			this.center_x = center_x;
			this.center_y = center_y;
			pv.addOffsX(dx);
			pv.addOffsY(dy);
			pv.updateMVMatrix();
		}

		float new_scale = 1;
		// For non-gesture calls, x0 is itself the scale multiplier and the other coordinates are
		// unused.
		if (!gesturing) {
			new_scale = x0;
		} else {
			float new_distance = FloatMath.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
			
			// Pointers closer than 10 pixels leave the view unchanged.
			if (new_distance < 10) {
				return;
			}

			// Shrinking maps by exp(-(d0 - d) / d0) and growing by exp((d - d0) / frame width).
			// With d0 = 400, pinching to 200 gives about 0.61; on a 1080-pixel frame, spreading to
			// 940 gives about 1.65.
			if (new_distance == initial_distance) {
				new_scale = 1;
			} else if (new_distance < initial_distance){
				new_scale = (float)Math.exp(-(initial_distance - new_distance) / initial_distance);
			} else if (new_distance > initial_distance){
				new_scale = (float)Math.exp((new_distance - initial_distance) / smgr.reader.getFrameWidth());
			}
		}
		scale_factor = base_scale_factor * new_scale;
		
		// Paginated gestures may overshoot the limits by 20 percent, and startAligning later
		// clamps the scale back to the exact limits.
		if (gesturing && (smgr.pagination == DisplayPagination.PAGINATED)) {
			if (scale_factor < 0.8f * min_scale_factor) scale_factor = 0.8f * min_scale_factor;
			if (scale_factor > 1.2f * max_scale_factor) scale_factor = 1.2f * max_scale_factor;
		} else {
			if (scale_factor < min_scale_factor) scale_factor = min_scale_factor;
			if (scale_factor > max_scale_factor) scale_factor = max_scale_factor;
		}
		
		// Rescaling by the ratio of the new scale to the current view scale about the pivot keeps
		// the point under the pinch center in place. The translation read back becomes the new
		// offset.
		pv.getMVMatrix().postScale(
				scale_factor / pv.getScale(),
				scale_factor / pv.getScale(),
				center_x, center_y);
		pv.getMVMatrix().getValues(tmp_matrix_values);
		pv.setOffsX(tmp_matrix_values[Matrix.MTRANS_X]);
		pv.setOffsY(tmp_matrix_values[Matrix.MTRANS_Y]);
		pv.setScale(scale_factor);
		pv.updateMVMatrix();
	}

	@Override
	public void stopScaling() {
		if (!is_scaling) return ;
		is_scaling = false;
		// With no wrapped transit or no net scale change, the view is restored and stopped instead
		// of aligned.
		if (trn.get() == null || scale_factor == orig_pv_scale) { stopTransit(); return ; }
		startAligning();
		return ;
	}

	@Override
	public boolean isScaling() {
		return is_scaling;
	}
	
	private void stopAligning() {
		is_aligning = false;
		startTransient();
	}
	
	/**
	 * Paginated layouts carry the zoom as a page scale; other layouts carry it as a font size.
	 */
	private void startTransient() {
		if (trn.get() == null || spos == null || scale_factor == orig_pv_scale) { stopTransit(); return ; }
		DisplayParams params = new DisplayParams();
		params.displayRole = DisplayRole.PRIMARY;
		params.displayMode = smgr.dmode;
		params.displayScale = smgr.dscale;
		params.background = smgr.reader;
		if (smgr.pagination == DisplayPagination.PAGINATED) {
			params.displayMode = DisplayMode.PAGE;
			float psf;
			// For these modes the new view uses ORIGINAL, with psf as the ratio of the page's
			// scale factor to its original one. Other modes keep their mode and use the global
			// page scale.
			if ((smgr.dscale == DisplayScale.ORIGINAL) ||
					(smgr.dscale == DisplayScale.FIT_PAGE) ||
					(smgr.dscale == DisplayScale.DEFAULT)) {
				params.displayScale = DisplayScale.ORIGINAL;
				psf = smgr.getPageScaleFactor(spos.getPageNo());
				psf /= smgr.getOrigScaleFactor(spos.getPageNo());
			} else {
				params.displayScale = smgr.dscale;
				psf = smgr.getScalePage();
			}
			// The negated test also catches NaN. Without a usable factor or page size, no location
			// is encoded.
			if (!(psf > 0) || pv.getPageWidth() <= 0 || pv.getPageHeight() <= 0) {
				params.scalePage = scale_factor * smgr.getScalePage();
			} else {
				params.scalePage = scale_factor * psf;
				// Offsets are stored as fractions of the scaled page size: an offset of -300 at
				// scale 2 on a 600-pixel page gives horz = -0.25.
				float horz = pv.getOffsX() / (scale_factor * pv.getPageWidth());
				float vert = pv.getOffsY() / (scale_factor * pv.getPageHeight());
				params.init_location = "pbr:/visual?page=" + spos.getPageNo() + "&horz=" + horz + "&vert=" + vert;
			}
			params.first_transit_initializer = new PageViewInitializer((int)pv.getOffsX(), (int)pv.getOffsY());
		} else {
			params.font_size = scale_factor * smgr.getFontSize();
		}
		// Falls back to the manager's current location, then to the document's start.
		if (params.init_location == null || params.init_location.length() == 0) {
			params.init_location = smgr.getCurrentLocation(true);
		}
		if (params.init_location == null || params.init_location.length() == 0) {
			params.init_location = smgr.jdev.getDocument().getBeginLocation();
		}
		
		// This must be set before the slot is swapped, so this state's stopTransit no longer
		// restores the original view.
		is_finishing = true;
		getSlot().swap(new TransientTransit(trn));
		Handler h = smgr.reader.getMessageHandler();
		// MSG_CREATE_VIEW_WITH_PARAMS carries the new display parameters to the reader handler.
		h.sendMessage(h.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
	}
	
	/**
	 * Reapplies the saved offsets, truncated to int, to the page view at the new view's current
	 * position. It returns a PageNoTransit for that page, or null when there is no position or
	 * page view.
	 */
	private static class PageViewInitializer implements ScrViewInitializer<ReaderViewState> {
		private final int x_off;
		private final int y_off;
		PageViewInitializer(int x_off, int y_off) {
			this.x_off = x_off;
			this.y_off = y_off;
		}
		@Override
		public ReaderViewState initialize(ScrView reader) {
			PageNoTransit transit = null;
			ScrPos spos = reader.smgr.getCurrPos();
			if (spos != null) {
				ScrManager.PageView pv = reader.smgr.makePageView(spos);
				if (pv != null) {
					pv.setOffsX(x_off);
					pv.setOffsY(y_off);
					pv.updateMVMatrix();
					pv.initialized = true;
					transit = new PageNoTransit(spos);
				}
			}
			return transit;
		}
	}
}
