/*
 * Wipes from one view to the next with a moving vertical edge: the first view is drawn on one side
 * of the edge and the next view on the other. The constructor takes the state out of the caller's
 * slot fst and puts this transit there in its place. On stop, the next view (or the first, if
 * there is no next) goes back into that slot, and the position is set to the target. The given
 * slot must hold a state, because the constructor reads its position.
 */
package com.cyvevo.bookviewer.scr;

import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.ScrPos;

public class ShutterTransit extends AbstractViewState {

    public final ViewSlot fst, nxt;
    final ScrPos trgt_spos;
    final BookScroller scroller;

    private final boolean forward;
    private float progress;
    private final RectF clip_rect = new RectF();


    public ShutterTransit(ViewSlot fst, ReaderViewState nxt, ScrPos trgt_spos, float time, boolean forward) {
        super(fst.get().getScrPos());
        this.trgt_spos = trgt_spos;
        this.forward = forward;
        // The duration is clamped to 0.1–10 s; for example, 0.5 s gives an interpolator speed of 2
        // per second over 0 to 1.
        if (time <= 0.1f)
            time = 0.1f;
        if (time >= 10.0f)
            time = 10.0f;
        scroller = new BookScroller(new BookScroller.LinearInterpolator(1.0f / time), 0, 1);
        if (nxt != null && !(nxt instanceof DummyViewState)) {
            this.fst = ViewSlot.create(this);
            this.nxt = ViewSlot.create(nxt);
            this.fst.swap(fst);
            scroller.start();
        } else {
            // With no real next view the first view is still taken over and the next slot is left
            // empty, so the transit ends at once and gives the first view back.
            this.fst = ViewSlot.create(this);
            this.nxt = ViewSlot.create(nxt);
            this.fst.swap(fst);
            // The next slot is emptied here, so the first tick finds it empty and stops.
            this.nxt.clear();
        }
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public void nextTransit(long atime, int draw_flags) {
        super.nextTransit(atime, draw_flags);
        if (fst.get() != null)
            fst.get().nextTransit(atime, draw_flags | 8);
        if (nxt.get() != null)
            nxt.get().nextTransit(atime, draw_flags);

        // This also covers the case where either wrapped state ended itself.
        if (fst.get() == null || nxt.get() == null)
            stopTransit();
        else {
            boolean need_draw = scroller.computeScrollOffset(atime);
            if (!need_draw)
                stopTransit();
            else {
                progress = scroller.getCoord();
                if (progress >= 1)
                    stopTransit();
            }
        }
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        Rect sr = smgr.reader.getScreenRect();
        // For a forward wipe on a 1000 px screen at progress 0.25, mx is 750; the first view keeps
        // the left part and the next view gets the right. A backward wipe gives mx = 250, with the
        // sides reversed.
        float mx = forward ? sr.right - (int) (progress * sr.width()) : sr.left + (int) (progress * sr.width());
        if (fst.get() != null) {
            clip_rect.set(forward ? sr.left : mx, sr.top, forward ? mx : sr.right, sr.bottom);
            int pushClipRectMethodCalled = drawer.pushClipRect(clip_rect, true);
            fst.get().drawTransit(drawer, draw_flags | 8);
            drawer.popClipRect(pushClipRectMethodCalled);
        }
        if (nxt.get() != null) {
            clip_rect.set(forward ? mx : sr.left, sr.top, forward ? sr.right : mx, sr.bottom);
            int pushClipRectMethodCalled = drawer.pushClipRect(clip_rect, true);
            nxt.get().drawTransit(drawer, draw_flags);
            drawer.popClipRect(pushClipRectMethodCalled);
        }
    }

    @Override
    public void stopTransit() {
        // The next view wins if present; whichever view is not kept is cleared, which stops it.
        // The target position is applied even when the transit ends early.
        if (nxt.get() != null) {
            nxt.swap(getSlot());
            fst.clear();
        } else if (fst.get() != null) {
            fst.swap(getSlot());
            nxt.clear();
        }
        smgr.setCurrentPos(trgt_spos, false);
        super.stopTransit();
    }
}
