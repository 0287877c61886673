/*
 * Zooms the scroll view as a transition wrapped around the view state held in trn. startScale
 * records the base scale, centre and limits, and each updateScale rescales the view's matrix about
 * that centre. stopScaling then either stops at once or starts an animated settle that clamps the
 * scale and closes horizontal gaps. When the settle ends, startTransient puts a TransientTransit
 * in this transit's place and asks the reader to build a new view at the new scale. Any other stop
 * puts back the offsets and scale captured in the constructor.
 */
package com.cyvevo.bookviewer.scr;

import android.os.Handler;
import android.util.FloatMath;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;

public class ScrollScaleTransit extends AbstractScaleTransit {
    /** Scaling center on display */
    private float center_x, center_y;

    /** Initial distance between the touch points, used for pinch scaling */
    private float initial_distance;

    /** Current scale factor */
    private float scale_factor;

    /** Scale factor at the latest startScale, used as the base for updateScale */
    private float base_scale_factor;

    /** Minimal scale factor */
    private float min_scale_factor;

    /** Maximal scale factor */
    private float max_scale_factor;

    /**
     * is_scaling is true between startScale and stopScaling, and is_aligning is true while the
     * settle animation runs. is_finishing is set just before the hand-off, so that stopTransit
     * keeps the scaled geometry instead of restoring the original one.
     */
    private boolean is_scaling;
    private boolean is_aligning;
    private boolean is_finishing;

    /**
     * Start and end values of the settle animation, which nextTransit blends linearly by
     * interpolator progress from 0 to 1.
     */
    private float align_x_off_beg, align_x_off_end;
    private float align_y_off_beg, align_y_off_end;
    private float align_scale_beg, align_scale_end;
    private BookScroller align_interpolator;

    /**
     * Restored by stopTransit unless is_finishing is set.
     */
    private final ScrManager.ScrollView sv;
    private final float orig_sv_x_off;
    private final float orig_sv_y_off;
    private final float orig_sv_scale;

    /**
     * Scratch array for getValues; entries 2 and 5 are read back as the x and y offsets.
     */
    private float[] tmp_matrix_values = new float[9];

    /**
     * Captures the scroll view's offsets and scale once. Every updateScale computes the new scale
     * from the scale at the latest startScale, not from the previous frame.
     */
    public ScrollScaleTransit(ScrollNoTransit tr) {
        super(tr);
        sv = smgr.getScrollView();
        orig_sv_x_off = sv.getOffsX();
        orig_sv_y_off = sv.getOffsY();
        orig_sv_scale = sv.getScale();
        scale_factor = orig_sv_scale;
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public void nextTransit(long atime, int draw_flags) {
        draw_flags |= 3;
        super.nextTransit(atime, draw_flags);
        // While a pinch is active and no settle is running, each tick only forwards to the wrapped
        // state.
        if (smgr == null || !is_scaling && !is_aligning)
            stopTransit();
        else {
            if (is_aligning) {
                boolean need_align = align_interpolator.computeScrollOffset(atime);
                if (need_align) {
                    float progress = align_interpolator.getCoord();
                    // For example, at progress 0.25 with a start of 0 and an end of -100, the x
                    // offset is -25.
                    sv.setOffsX(align_x_off_beg * (1 - progress) + align_x_off_end * progress);
                    sv.setOffsY(align_y_off_beg * (1 - progress) + align_y_off_end * progress);
                    sv.setScale(align_scale_beg * (1 - progress) + align_scale_end * progress);
                    sv.updateMVMatrix();
                } else
                    stopAligning();
            }
            // The wrapped state keeps advancing under the zoom on every tick.
            if (trn.get() != null)
                trn.get().nextTransit(atime, draw_flags);
        }
    }

    @Override
    public void stopTransit() {
        if (!is_finishing) {
            sv.setOffsX(orig_sv_x_off);
            sv.setOffsY(orig_sv_y_off);
            sv.setScale(orig_sv_scale);
            sv.updateMVMatrix();
        }
        // Swapping the slots' contents moves the wrapped state into the slot that held this
        // transit, and this transit into trn.
        trn.swap(getSlot());
        super.stopTransit();
    }

    /**
     * Called when the fingers lift. If the scale is outside [min, max], it is clamped, and the end
     * offsets are found by post-scaling the matrix about the last centre. updateMVMatrix is called
     * before the offsets or scale change, so the move itself happens frame by frame in
     * nextTransit.
     */
    private void startAligning() {
        align_x_off_beg = sv.getOffsX();
        align_y_off_beg = sv.getOffsY();
        align_scale_beg = scale_factor;
        align_x_off_end = sv.getOffsX();
        align_y_off_end = sv.getOffsY();
        align_scale_end = scale_factor;

        if (align_scale_end > max_scale_factor)
            align_scale_end = max_scale_factor;
        if (align_scale_end < min_scale_factor)
            align_scale_end = min_scale_factor;
        if (align_scale_end != scale_factor) {
            sv.getMVMatrix().postScale(
                    align_scale_end / scale_factor,
                    align_scale_end / scale_factor,
                    center_x, center_y);
            sv.getMVMatrix().getValues(tmp_matrix_values);
            align_x_off_end = tmp_matrix_values[2];
            align_y_off_end = tmp_matrix_values[5];
            sv.updateMVMatrix();
            scale_factor = align_scale_end;
        }
        // no blank space from left and right
        int w_page_old = smgr.getMaxScrollWidth();
        // The page width scales by end/original, so a 1000 px page at original 1.0 and end 1.5
        // becomes 1500 px. With a frame width of 1080 and an x end of -600, the right edge at 900
        // leaves a gap, so the x end becomes -420. The left-edge check runs last, so it wins when
        // the page is narrower than the frame.
        float w_page_new = w_page_old * align_scale_end / orig_sv_scale;
        if (align_x_off_end + w_page_new < smgr.reader.getFrameWidth())
            align_x_off_end = smgr.reader.getFrameWidth() - w_page_new;
        if (align_x_off_end > 0)
            align_x_off_end = 0;
        // distance computing
        float delta = 0.0f;
        // The travel distance is the sum of the moves of the page's top-left and top-right
        // corners, as measured by getDist.
        delta += getDist(align_x_off_beg, align_y_off_beg, align_x_off_end, align_y_off_end);
        delta += getDist(align_x_off_beg + w_page_old, align_y_off_beg, align_x_off_end + w_page_new, align_y_off_end);
        // duration computing
        float time = delta / smgr.reader.getAlignVelocity();
        if (time < 0.1f) time = 0.1f;
        // linear interpolation
        align_interpolator = new BookScroller(new BookScroller.LinearInterpolator(1.0f / time), 0, 1);
        is_aligning = true;
        align_interpolator.start();
        smgr.reader.setRenderFPS(60, 10);
    }


    @Override
    public void startScale(boolean dual_touch, float xx0, float yy0, float xx1, float yy1) {
        // Touches that arrive during the settle are ignored.
        if (is_aligning)
            return;
        if (!is_scaling)
            scale_factor = sv.getScale();
        // Repeated startScale calls during one gesture rebase on the current scale, so later
        // updates are relative to the latest start. The centre moves only for a paired touch in
        // paginated mode; otherwise it keeps its last value, which starts at 0,0.
        base_scale_factor = scale_factor;
        if (dual_touch && smgr.pagination == DisplayPagination.PAGINATED) {
            center_x = (xx0 + xx1) * 0.5f;
            center_y = (yy0 + yy1) * 0.5f;
        }
        // This is computed for single touch too, but only the pinch branch of updateScale uses it.
        initial_distance = FloatMath.sqrt((xx0 - xx1) * (xx0 - xx1) + (yy0 - yy1) * (yy0 - yy1));
        min_scale_factor = smgr.getMinScaleFactor(false);
        max_scale_factor = smgr.getMaxScaleFactor(false);
        is_scaling = true;
        smgr.reader.setRenderFPS(60, 10);
    }


    @Override
    public void updateScale(boolean dual_touch, float xx0, float yy0, float xx1, float yy1) {
        if (!is_scaling)
            return;
        float scl_frct = 1;
        // For single touch, xx0 is taken directly as the scale ratio to the base.
        if (!dual_touch)                // simple scaling
            scl_frct = xx0;
        else {                          // pinch scaling
            // move display to saved position
            if (smgr.pagination == DisplayPagination.PAGINATED) {
                float new_center_x = (xx0 + xx1) * 0.5f;
                float new_center_y = (yy0 + yy1) * 0.5f;
                float mx_delta = new_center_x - center_x;
                float my_delta = new_center_y - center_y;
                center_x = new_center_x;
                center_y = new_center_y;
                sv.addOffsX(mx_delta);
                sv.addOffsY(my_delta);
                sv.updateMVMatrix();
            }
            // scaling
            float new_distance = FloatMath.sqrt((xx0 - xx1) * (xx0 - xx1) + (yy0 - yy1) * (yy0 - yy1));
            // Finger spreads under 10 px are ignored.
            if (new_distance < 10)
                return;
            if (new_distance == initial_distance)
                scl_frct = 1;
            else if (new_distance < initial_distance)
                scl_frct = (float) Math.exp(-((initial_distance - new_distance) / initial_distance));
            else if (new_distance > initial_distance)
                scl_frct = (float) Math.exp((new_distance - initial_distance) / smgr.reader.getFrameWidth());
        }
        scale_factor = base_scale_factor * scl_frct;
        if (dual_touch && smgr.pagination == DisplayPagination.PAGINATED) {
            // A paginated pinch may overshoot to 80% of the minimum or 120% of the maximum (a
            // maximum of 4 allows 4.8); startAligning later brings it back within limits.
            if (scale_factor < 0.8f * min_scale_factor)
                scale_factor = 0.8f * min_scale_factor;
            if (scale_factor > 1.2f * max_scale_factor)
                scale_factor = 1.2f * max_scale_factor;
        } else {
            if (scale_factor < min_scale_factor)
                scale_factor = min_scale_factor;
            if (scale_factor > max_scale_factor)
                scale_factor = max_scale_factor;
        }
        // scroll
        sv.getMVMatrix().postScale(scale_factor / sv.getScale(), scale_factor / sv.getScale(), center_x, center_y);
        // re-scroll
        sv.getMVMatrix().getValues(tmp_matrix_values);
        sv.setOffsX(tmp_matrix_values[2]);
        sv.setOffsY(tmp_matrix_values[5]);
        sv.setScale(scale_factor);
        sv.updateMVMatrix();
    }

    @Override
    public void stopScaling() {
        if (!is_scaling)
            return;
        is_scaling = false;
        // The settle runs only when a wrapped state exists and the scale has changed; otherwise
        // stopTransit restores the original geometry.
        if (trn.get() != null && scale_factor != orig_sv_scale)
            startAligning();
        else
            stopTransit();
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
     * Builds DisplayParams for a new primary view. In paginated mode the page scale is multiplied
     * and the truncated offsets are carried by an initializer; otherwise the font size is scaled,
     * so 16 at a factor of 1.25 becomes 20. The location falls back to the current one, then to
     * the document start.
     */
    private void startTransient() {
        if (trn.get() == null || smgr == null || scale_factor == orig_sv_scale) {
            stopTransit();
            return;
        }
        DisplayParams params = new DisplayParams();
        params.displayRole = DisplayRole.PRIMARY;
        params.displayMode = smgr.dmode;
        params.background = smgr.reader;
        if (smgr.pagination == DisplayPagination.PAGINATED) {
            params.displayScale = smgr.dscale;
            params.scalePage = scale_factor * smgr.getScalePage();
            params.first_transit_initializer = new ScrollViewInitializer((int) sv.getOffsX(), (int) sv.getOffsY());
        } else
            params.font_size = scale_factor * smgr.getFontSize();
        if (params.init_location == null || params.init_location.length() == 0)
            params.init_location = smgr.getCurrentLocation(true);
        if (params.init_location == null || params.init_location.length() == 0)
            params.init_location = smgr.jdev.getDocument().getBeginLocation();
        // The TransientTransit constructor first takes the wrapped state out of trn. The swap then
        // stops this transit, and is_finishing keeps the zoomed view on screen.
        is_finishing = true;
        getSlot().swap(new TransientTransit(trn));
        Handler h = smgr.reader.getMessageHandler();
        // Passes the display parameters to the reader's handler as MSG_CREATE_VIEW_WITH_PARAMS.
        h.sendMessage(h.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
    }

    /**
     * Applied to the new view: it sets the carried offsets, moves the current position there and
     * returns a ScrollNoTransit. It returns null if the view has no current position or no scroll
     * view.
     */
    private static class ScrollViewInitializer implements ScrViewInitializer<ReaderViewState> {
        private final int x_off;
        private final int y_off;

        ScrollViewInitializer(int x_off, int y_off) {
            this.x_off = x_off;
            this.y_off = y_off;
        }

        @Override
        public ReaderViewState initialize(ScrView rw) {
            ReaderViewState new_state = null;
            ScrPos spos = rw.smgr.getCurrPos();
            if (spos != null) {
                ScrManager.ScrollView sv = rw.smgr.getScrollView();
                if (sv != null) {
                    sv.setOffsX(x_off);
                    sv.setOffsY(y_off);
                    sv.updateMVMatrix();
                    spos.moveTo((int) sv.getOffsX(), (int) sv.getOffsY());
                    sv.initialized = true;
                    new_state = new ScrollNoTransit(rw.smgr);
                }
            }
            return new_state;
        }
    } // ScrollViewInitializer
}
