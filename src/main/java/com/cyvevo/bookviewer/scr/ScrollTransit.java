package com.cyvevo.bookviewer.scr;

import android.annotation.SuppressLint;
import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.ScrManager;

/**
 * Drives horizontal and/or vertical scrollers each frame and applies their offsets to the current
 * position, wrapping an inner state.
 */
public class ScrollTransit extends AbstractViewState {
    public static final int MAX_OVERSCROLL = 100;
    private final ViewSlot trn = ViewSlot.create(this);
    private BookScroller scroller_x;
    private BookScroller scroller_y;
    private boolean scroll_together;

    /**
     * Returns the offset needed to align the page at the start or the end of the scroll section
     *
     * @param smgr scroll manager of reader
     * @return 0 if no aligning is needed, otherwise the distance to scroll
     */
    public static int needAligning(ScrManager smgr) {
        if (smgr.dmode != DisplayMode.SCROLL)
            return 0;
        int sect = smgr.getScrollView().getSectNo();
        int yoff = (int) smgr.getScrollView().getOffsY();
        if (sect < 0 || sect >= smgr.num_doc_sections)
            return 0;
        int dist_up, dist_dn;
        int res;
        // Sentinel value for "unknown/far". It is used when section heights or the last layout are
        // not yet available.
        dist_up = 2147450880;
        if (smgr.getSectionHeight(0) > 0) {
            long dist = smgr.getSectionsOffs(sect, 0) - yoff;
            // A positive dist_up means the view is scrolled above the first section's top. Long
            // values are capped to fit into an int.
            dist_up = dist > 2147450880L ? 2147450880 : (int) dist;
        }
        res = dist_up;
        if (dist_up > 0) {
            dist_dn = 2147450880;
            if (smgr.isLastSectionLayoutDone()) {
                long dist = yoff - smgr.getSectionsOffs(sect, smgr.num_doc_sections);
                dist_dn = dist > 2147450880L ? 2147450880 : (int) dist;
            }
            int h_scrn = smgr.getViewRect().height();
            // If the bottom of the content is at least a screen below, no alignment is needed.
            // Otherwise the result is the gap to fill, capped by dist_up and the screen height.
            if (dist_dn >= h_scrn)
                res = 0;
            else {
                res = h_scrn - dist_dn;
                if (res > dist_up)
                    res = dist_up;
                if (res > h_scrn)
                    res = h_scrn;
            }
        }
        return res;
    }

    public ScrollTransit(ReaderViewState state) {
        super(state);
        trn.swap(state.getSlot());
    }

    /**
     * Starts vertical aligning scroll over the given distance
     *
     * @param velocity velocity in px/sec
     * @param dist     distance in px: < 0 - move up, > 0 - move down
     * @return ScrollTransit object
     */
    public ScrollTransit scrollAlign(float velocity, int dist) {
        if (dist != 0) {
            if (dist < 0) { // dist < 0 - need to move up
                if (velocity > 0)
                    velocity = -velocity;
                // The speed is forced to at least MAX_OVERSCROLL px/s in the direction of the
                // movement.
                if (velocity > -MAX_OVERSCROLL)
                    velocity = -MAX_OVERSCROLL;
                scroller_y = new BookScroller(new BookScroller.LinearInterpolator(velocity), dist, 0);
            } else {       // dist > 0 - need to move down and speedup velocity
                if (velocity < 0)
                    velocity = -velocity;
                if (velocity < MAX_OVERSCROLL)
                    velocity = MAX_OVERSCROLL;
                scroller_y = new BookScroller(new BookScroller.LinearInterpolator(velocity), 0, dist);
            }
            scroller_y.start();
        }
        return this;
    }

    /**
     * Starts horizontal scrolling, min & max scroller's steps
     *
     * @param velocity scrolling velocity px/sec
     * @param min      minimal point
     * @param max      maximal point
     * @return ScrollTransit object
     */
    public ScrollTransit scrollX(float velocity, int min, int max) {
        if (velocity != 0) {
            scroller_x = new BookScroller(new BookScroller.LinearInterpolator(velocity), min, max);
            scroller_x.start();
        } else
            scroller_x = null;
        return this;
    }

    /**
     * Starts vertical scrolling, min & max scroller's steps
     *
     * @param velocity scrolling velocity px/sec
     * @param min      minimal point
     * @param max      maximal point
     * @return ScrollTransit object
     */
    public ScrollTransit scrollY(float velocity, int min, int max) {
        if (velocity != 0) {
            scroller_y = new BookScroller(new BookScroller.LinearInterpolator(velocity), min, max);
            scroller_y.start();
        } else
            scroller_y = null;
        return this;
    }

    /**
     * Starts vertical scrolling, min & max scroller's steps
     *
     * @param velocity   scrolling velocity
     * @param accelerate acceleration rate
     * @param min        minimal point
     * @param max        maximal point
     * @return ScrollTransit object
     */
    public ScrollTransit scrollY(float velocity, float accelerate, int min, int max) {
        if (velocity != 0) {
            // Decelerates until the speed falls to half the reader's minimum velocity. The travel
            // at that time, capped by min or max, is the scroll range.
            float max_time = (Math.abs(velocity) - smgr.reader.getMinVelocity() / 2) / accelerate;
            BookScroller.AccelerateInterpolator intp = new BookScroller.AccelerateInterpolator(velocity, accelerate, max_time);
            if (velocity > 0)
                scroller_y = new BookScroller(intp, 0, (int) Math.min(max, intp.getCoord(intp.max_time)));
            else
                scroller_y = new BookScroller(intp, (int) Math.max(min, intp.getCoord(intp.max_time)), 0);
            scroller_y.start();
        } else
            scroller_y = null;
        return this;
    }

    /**
     * Speedups vertical scrolling to the velocity
     *
     * @param velocity new scrolling velocity px/sec
     * @return ScrollTransit object
     */
    public ScrollTransit speedupY(float velocity) {
        if (scroller_y != null)
            scroller_y.setVelocity(velocity);
        return this;
    }

    /**
     * If true then the transit stops as soon as either the horizontal or the
     * vertical scrolling is finished
     *
     * @param on scroll both directions together
     * @return ScrollTransit object
     */
    public ScrollTransit scrollTogether(boolean on) {
        this.scroll_together = on;
        return this;
    }

    /**
     * Returns true if autoscrolling to infinite direction is activated
     *
     * @return true if autoscrolling to infinite direction is activated
     */
    public boolean isAutoScroll() {
        // Infinite scrollers represent autoscroll. In this case scrollSpeed is meaningful as a
        // continuous rate.
        return scroller_y != null && scroller_y.isInfinit() ||
               scroller_x != null && scroller_x.isInfinit();
    }

    /**
     * Pause scrolling
     */
    public void scrollPause() {
        if (scroller_x != null && !scroller_x.isPaused())
            scroller_x.pause();
        if (scroller_y != null && !scroller_y.isPaused())
            scroller_y.pause();
    }

    /**
     * Resume scrolling
     */
    public void scrollResume() {
        if (scroller_x != null)
            scroller_x.resume();
        if (scroller_y != null)
            scroller_y.resume();
    }

    /**
     * Returns true if scrolling paused
     *
     * @return true if scrolling paused
     */

    public boolean isScrollPaused() {
        return scroller_x != null && scroller_x.isPaused() ||
               scroller_y != null && scroller_y.isPaused();
    }

    /**
     * Returns scroller speed as the magnitude of horizontal and vertical speeds
     *
     * @return scroller speed as the magnitude of horizontal and vertical speeds
     */
    @SuppressLint("FloatMath")
    public float scrollSpeed() {
        float x_spd = 0;
        float y_spd = 0;
        if (scroller_x != null)
            x_spd = scroller_x.getVelocity();
        if (scroller_y != null)
            y_spd = scroller_y.getVelocity();
        return FloatMath.sqrt(x_spd * x_spd + y_spd * y_spd);
    }

    @Override
    public boolean isTransition() {
        return true;
    }

    @Override
    public void nextTransit(long atime, int draw_flags) {
        draw_flags |= 1;
        super.nextTransit(atime, draw_flags);
        boolean finished;
        if (scroll_together) {
            // Both scrollers are advanced before the results are combined, so neither skips a
            // frame.
            boolean finish_x = (scroller_x == null || !scroller_x.computeScrollOffset(atime));
            boolean finish_y = (scroller_y == null || !scroller_y.computeScrollOffset(atime));
            // In together mode the transit finishes when either axis finishes. Otherwise it
            // finishes only when both axes have.
            finished = finish_x || finish_y;
        } else {
            boolean finish_x = (scroller_x == null || !scroller_x.computeScrollOffset(atime));
            boolean finish_y = (scroller_y == null || !scroller_y.computeScrollOffset(atime));
            finished = finish_x && finish_y;
        }
        if (!finished && trn.get() != null)
            trn.get().nextTransit(atime, draw_flags);
        else
            stopTransit();
    }

    @Override
    public void drawTransit(DrawWrapper drawer, int draw_flags) {
        draw_flags |= 1;
        // takeOffset yields the offset accumulated since the last draw, applied as a relative
        // scroll.
        float dx = scroller_x == null ? 0 : scroller_x.takeOffset();
        float dy = scroller_y == null ? 0 : scroller_y.takeOffset();
        smgr.scrollCurrentPos(dx, dy);
        trn.get().drawTransit(drawer, draw_flags);
    }

    @Override
    public void stopTransit() {
        trn.swap(getSlot());
        super.stopTransit();
        // Sends message 9 to the reader's handler after the transit ends.
        smgr.reader.getMessageHandler().sendEmptyMessage(ReaderActivity.MSG_UPDATE_ALL_DIALOSG);
    }
}
