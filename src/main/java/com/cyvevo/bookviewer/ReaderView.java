/*
 * Adapts a generic screen view to a reader frame and turns touch, key and link input into position
 * changes and animated transitions. Geometry, velocities, textures and render requests are
 * delegated to the owning ReaderFrame, its activity and its book surface. makeBaseViewState copies
 * the current position into the drawn_* fields through setDrawnPageInfo. updateOnDownState derives
 * border flags from that copy at each touch-down, and scroll, onGotoAction, runFlingAction and
 * startScreenScroll read those fields and the scroll_* accumulators to choose between moving
 * inside a page and turning it. Page turns resolve a target in startPageAnimation, then queue
 * runPageAnimation on the surface's event queue, where the transition object is chosen and swapped
 * into the view slot.
 */
package com.cyvevo.bookviewer;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.util.TypedValue;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.DisplayLink;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.ScrViewInitializer;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.DummyViewState;
import com.cyvevo.bookviewer.scr.EditCropTransit;
import com.cyvevo.bookviewer.scr.PageAlignTransit;
import com.cyvevo.bookviewer.scr.PageNoTransit;
import com.cyvevo.bookviewer.scr.PageTransitBase;
import com.cyvevo.bookviewer.scr.PageTransitOpenToLeft;
import com.cyvevo.bookviewer.scr.PageTransitOpenToRight;
import com.cyvevo.bookviewer.scr.PageTransitPopToAny;
import com.cyvevo.bookviewer.scr.PageTransitShiftToLeft;
import com.cyvevo.bookviewer.scr.PageTransitShiftToRight;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ScrollNoTransit;
import com.cyvevo.bookviewer.scr.ScrollTransit;
import com.cyvevo.bookviewer.scr.ShutterTransit;
import com.cyvevo.bookviewer.scr.ViewSlot;

/**
 * Each instance drives one ScrManager (smgr) with its own display mode and role; a frame can hold
 * several, such as the primary reader, a footnote pane or a temporary scale-1 view created for a
 * page turn.
 */
public class ReaderView extends ScrView
{
    /**
     * Log tag for errors raised by this view.
     */
    private static final String TAG = "PBRD VIEW";

    static final int MIN_FPS = 10;
    /**
     * Frame rate requested from the frame whenever a scroll or page transition starts.
     */
    static final int MAX_FPS = 60;

    /**
     * Owning frame; supplies the activity constants, the book surface, the gesture detector and
     * the other reader views.
     */
    public final ReaderFrame frame;
    /**
     * One-shot hook that can supply the first view state; makeBaseViewState clears it after its
     * first call, except in page modes, where it stays pending until a page view exists.
     */
    private ScrViewInitializer<ReaderViewState> first_transit_initializer;

    /**
     * Set true when startScreenScroll makes a scroll transit and false after runPageAnimation
     * handles a page move.
     */
    public boolean smooth_drawing;

    ReaderView(ReaderFrame frame, DisplayParams params)
    {
        super(frame.jdev, params);
        this.frame = frame;
        first_transit_initializer = params.first_transit_initializer;
    }

    /**
     * Motion tuning comes from constants on the frame's activity, so all reader views in a frame
     * share the same values.
     */
    @Override
    public int getAlignVelocity() { return frame.ract.ALIGN_VELOCITY; }
    @Override
    public int getMinVelocity() { return frame.ract.MIN_VELOCITY; }
    @Override
    public int getMaxVelocity() { return frame.ract.MAX_VELOCITY; }
    @Override
    public int getAcceleration() { return frame.ract.ACCELERATION; }

    @Override
    public Handler getMessageHandler() { return frame.ract.handler; }
    @Override
    public void setRenderFPS(int fps, int times) { frame.setRenderFPS(fps, times); }

    @Override
    public int getFrameWidth() { return frame.getWidth(); }
    @Override
    public int getFrameHeight() { return frame.getHeight(); }
    /**
     * Unlike the frame size above, the screen rectangle is asked from the frame for this view's
     * mode and role.
     */
    @Override
    public Rect getScreenRect() { return frame.getRect(smgr.dmode, smgr.drole); }
    @Override
    public Rect getBookBindingRect() { return frame.bindings_rect_r; }

    /**
     * Texture release and render requests go to the book surface shared by the frame's views.
     */
    @Override
    public void releaseTexture(final ScrImage tex) { frame.book_surface.releaseTexture(tex); }
    @Override
    public void requestRender() { frame.book_surface.requestRender(); }
    @Override
    public void requestRenderIn(long timeout) { frame.book_surface.requestRenderIn(timeout); }


    /**
     * Moves to a requested position, directly or animated depending on the mode. SCROLL and a
     * missing current position set it outright. SCREEN and BOOK always animate. Page-like modes
     * animate a whole-page fit, a different screen, or any move while the frame has page
     * transitions, and otherwise place the page view in place.
     */
    @Override
    public void onRequestScrPos(final ScrPos spos)
    {
        // A null request is ignored without queuing anything.
        if (spos == null) return;
        // The work runs on the surface's event queue, in order with the other runnables this class
        // queues there.
        frame.book_surface.queueEvent(new Runnable() {
            @Override
            public void run()
            {
                ScrPos cp = smgr.getCurrPos();
                // With no current position there is nothing to animate from.
                if (cp == null) smgr.setCurrentPos(spos, true);
                else if (smgr.dmode == DisplayMode.SCROLL) {
                    smgr.setCurrentPos(spos, true);
                } else if (smgr.dmode != DisplayMode.SCREEN && smgr.dmode != DisplayMode.BOOK) {
                    if (smgr.dmode == DisplayMode.PAGE && smgr.dscale == DisplayScale.FIT_PAGE) {
                        runPageAnimation(spos, Float.NaN, false);
                    } else if (!(cp.getScreNo() == spos.getScreNo()) || frame.hasPageTransions()) {
                        runPageAnimation(spos, Float.NaN, false);
                    } else {
                        // Same screen in a zoomed page: the requested offsets are applied, then
                        // PageAlignTransit's alignment corrections are added before the matrix is
                        // rebuilt, and the position is recorded with false as the second argument.
                        // When no page view can be made, the position is set with true instead.
                        ScrManager.PageView pv = smgr.makePageView(spos);
                        if (pv != null) {
							pv.setOffsX(spos.getXoffs());
							pv.setOffsY(spos.getYoffs());
                            pv.addOffsX(PageAlignTransit.getAlignX(pv));
                            pv.addOffsY(PageAlignTransit.getAlignY(pv));
                            pv.updateMVMatrix();
                            smgr.setCurrentPos(spos, false);
                            pv.initialized = true;
                        } else smgr.setCurrentPos(spos, true);
                    }
                } else runPageAnimation(spos, Float.NaN, false);
                // An active search redraws its selections against the new position.
                if (ScrContext.get().isSearching()) {
                    ScrSearch srch = ScrContext.get().getSearchExtra();
                    if (srch != null) srch.updateSelections();
                }
                requestRender();
            }
        });
    }

    /**
     * Builds the resting view state for the current mode, first refreshing the drawn_* snapshot.
     * Returns null when the native side is gone, so callers must handle a missing state.
     */
    ReaderViewState makeBaseViewState()
    {
        ReaderViewState state;
        if (!smgr.isNativeAlive() || smgr.isExitingNow()) {
            // The activity is told to purge views through its handler.
            frame.ract.handler.sendEmptyMessage(ReaderActivity.MSG_PURGE_VIEWS);
            return null;
        }
        ScrPos cp = smgr.getCurrPos();
        // A dummy state covers the time before any position exists; setDrawnPageInfo dereferences
        // the current position, so it runs only after this check.
        if (cp == null) return new DummyViewState(smgr);

        setDrawnPageInfo();

        if (smgr.dmode == DisplayMode.SCROLL) {
            if (first_transit_initializer != null) {
                // The initializer is consumed even when it yields null, in which case the plain
                // scroll state is used.
                state = first_transit_initializer.initialize(this);
                first_transit_initializer = null;
                if (state != null) return state;
            }
            return new ScrollNoTransit(smgr);
        } else if (smgr.dmode == DisplayMode.BOOK && smgr.is_multi_column) {
            return new BookNoTransit(cp);
        } else if (smgr.dmode == DisplayMode.PAGE || smgr.dmode == DisplayMode.SCREEN || smgr.dmode == DisplayMode.BOOK) {
			// The crop editor role takes precedence over the page view setup below.
			if (smgr.drole == DisplayRole.CROP_EDITOR)
				return new EditCropTransit(cp);
            ScrManager.PageView pv = smgr.makePageView(cp);
            // The initializer is only tried once a page view exists; with pv null it stays pending
            // for a later call.
            if (pv != null && first_transit_initializer != null) {
                state = first_transit_initializer.initialize(this);
                first_transit_initializer = null;
                if (state != null) return state;
            }
            // The initialized flag makes alignment a one-time step per page view, so repeated
            // state rebuilds do not shift the page again; onRequestScrPos sets the same flag after
            // placing a page.
            if (pv != null && !pv.initialized) {
                pv.addOffsX(PageAlignTransit.getAlignX(pv));
                pv.addOffsY(PageAlignTransit.getAlignY(pv));
                pv.updateMVMatrix();
                pv.initialized = true;
            }
            return new PageNoTransit(cp);
        }
        return new DummyViewState(cp);
    }

    /* Drawn variables */
    private int drawn_section;
    /**
     * Copy of the current position taken by setDrawnPageInfo; the touch, goto and fling handlers
     * measure against these values, not the live position. Page width and height are -1 outside
     * PAGE mode.
     */
    private int drawn_screen;
    private int drawn_x_offs;
    private int drawn_y_offs;
    /**
     * Widest visible content in paginated scrolling, or -1 when unknown.
     */
    private int drawn_x_doc_rt; // scrolling only
    /**
     * Distances to the document top and bottom in scrolling; 2147450880 is both the clamp limit
     * and the value kept while a distance is not yet known.
     */
    private int drawn_y_doc_up; // scrolling only
    private int drawn_y_doc_dn; // scrolling only
    private int drawn_w_page;
    private int drawn_h_page;

    /**
     * Copies the current position into the drawn_* fields and, in SCROLL mode, derives how far the
     * view is from both document ends and how wide the visible screens are. Needs a current
     * position to exist.
     */
    public void setDrawnPageInfo()
    {
        ScrPos vs = smgr.getCurrPos();
        int vs_sectno = vs.getSectNo();
        // Screen numbers are not tracked in SCROLL mode, so 0 is stored there.
        int vs_screno = (smgr.dmode != DisplayMode.SCROLL) ? vs.getScreNo() : 0;
        int vs_pageno = vs.getPageNo();
        if (drawn_section == vs_sectno && drawn_screen != vs_screno) {
        }
        drawn_section = vs_sectno;
        drawn_screen = vs_screno;
        drawn_x_offs = vs.getXoffs();
        drawn_y_offs = vs.getYoffs();
        // Defaults meaning unknown: no right extent and the cap for both ends, kept when the
        // layout data below is missing.
        drawn_x_doc_rt = -1;
        drawn_y_doc_up = 2147450880;
        drawn_y_doc_dn = 2147450880;
        if (smgr.dmode == DisplayMode.PAGE) {
            drawn_w_page = smgr.getSheetWidth(vs_pageno);
            drawn_h_page = smgr.getSheetHeight(vs_pageno);
        } else if (smgr.dmode == DisplayMode.SCROLL) {
            // The top distance is derived only once section 0 has a height; the long result is
            // clamped before narrowing to int, so a large span cannot wrap.
            if (smgr.getSectionHeight(0) > 0) {
                long smgr_dist_up = smgr.getSectionsOffs(drawn_section, 0) - drawn_y_offs;
                if (smgr_dist_up > 2147450880L)
                    drawn_y_doc_up = 2147450880;
                else
                    drawn_y_doc_up = (int)smgr_dist_up;
            }
            // The bottom distance needs the last section's layout; until then the cap stays, so
            // the downward clamps in scroll do not trigger for ordinary deltas.
            if (smgr.isLastSectionLayoutDone()) {
                long smgr_dist_down = drawn_y_offs - smgr.getSectionsOffs(drawn_section, smgr.num_doc_sections);
                if (smgr_dist_down > 2147450880L)
                    drawn_y_doc_dn = 2147450880;
                else
                    drawn_y_doc_dn = (int)smgr_dist_down;
            }
            drawn_w_page = -1;
            drawn_h_page = -1;
            // Walks screens from the start of the drawn section with sum_h tracking each screen's
            // bottom edge from the drawn y offset. A width counts once that bottom is at or below
            // the view top, and the walk stops after the first screen whose bottom passes the view
            // bottom. Example: offset -300, heights 500, 500, 500 and view height 800 give 200,
            // 700, 1200, so all three widths count and the loop stops at the third.
            if (smgr.pagination == DisplayPagination.PAGINATED) {
                int max_w = 0;
                int sum_h = drawn_y_offs;
                sections:
                for (int sectno = vs_sectno; sectno < smgr.num_doc_sections; ++sectno) {
                    for (int screno = 0; screno < smgr.getSectionScreens(sectno); ++screno) {
                        sum_h += smgr.getScreenHeight(sectno, screno);
                        if (sum_h >= 0)
                            max_w = Math.max(max_w, smgr.getScreenWidth(sectno, screno));
                        if (sum_h > smgr.getViewRect().height())
                            break sections;
                    }
                }
                drawn_x_doc_rt = max_w;
            }
        } else {
            drawn_w_page = -1;
            drawn_h_page = -1;
        }
    }

    /**
     * Drag distance since the last touch-down or screen-scroll start, plus the per-axis unlock
     * flags that scroll sets once a move's direction is clear.
     */
    private int scroll_accum_x;
    private int scroll_accum_y;
    private boolean scroll_allow_x;
    private boolean scroll_allow_y;

    /**
     * Whether each page edge was already at or inside the screen at touch-down.
     */
    private boolean down_at_border_left;
    private boolean down_at_border_right;
    private boolean down_at_border_top;
    private boolean down_at_border_bottom;

    /**
     * Resets drag state at touch-down and computes the border flags from the drawn snapshot.
     */
    final void updateOnDownState()
    {
        scroll_accum_x = 0;
        scroll_accum_y = 0;
        scroll_allow_x = false;
        scroll_allow_y = false;

        if (smgr.dmode == DisplayMode.PAGE) {
            int w_scrn = smgr.getViewRect().width();
            int h_scrn = smgr.getViewRect().height();
            // An axis counts as at both borders when the page fits; otherwise an edge is at its
            // border when it is visible. Example: screen 1080, page 1500, x offset -420 gives left
            // false and right true, since -420 + 1500 = 1080.
            down_at_border_left = (drawn_w_page <= w_scrn || drawn_x_offs >= 0);
            down_at_border_right = (drawn_w_page <= w_scrn || drawn_x_offs + drawn_w_page <= w_scrn);
            down_at_border_top = (drawn_h_page <= h_scrn || drawn_y_offs >= 0);
            down_at_border_bottom = (drawn_h_page <= h_scrn || drawn_y_offs + drawn_h_page <= h_scrn);
        } else if (smgr.dmode == DisplayMode.SCROLL) {
            // Scrolling has no horizontal page edges and allows vertical movement from the start;
            // top and bottom stay false.
            down_at_border_left = true;
            down_at_border_right = true;
            down_at_border_top = false;
            down_at_border_bottom = false;
            scroll_allow_y = true;
        } else {
            // SCREEN and BOOK move a whole screen at a time, so every border counts as reached.
            down_at_border_left = true;
            down_at_border_right = true;
            down_at_border_top = true;
            down_at_border_bottom = true;
        }
    }

    /**
     * Maps a navigation command repeated count times to a screen scroll or a page turn, returning
     * false when no mapping applies. Down commands use negative velocities and positive page
     * deltas, up commands the reverse.
     */
    public boolean onGotoAction(Cmd cmd, int count)
    {
        if (smgr.dmode == DisplayMode.SCROLL) {
            if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn || cmd == Cmd.GoScrollDn)
                return startScreenScroll(0, -frame.ract.MAX_VELOCITY, count, cmd);
            if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp)
                return startScreenScroll(0, frame.ract.MAX_VELOCITY, count, cmd);
        }
        if (smgr.dmode == DisplayMode.PAGE) {
            int w_scrn = smgr.getViewRect().width();
            int h_scrn = smgr.getViewRect().height();
            boolean wfit = drawn_w_page <= w_scrn;
            boolean hfit = drawn_h_page <= h_scrn;
            // && binds tighter than ||, so GoPageUp always turns the page, while GoScreenUp only
            // turns it here when the page fits both ways.
            if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp && wfit && hfit)
                return startPageAnimation(-count, 45.0f);
            if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn && wfit && hfit)
                return startPageAnimation(count, -135.0f);
            // For a page larger than the screen, stepping back turns the page only when the needed
            // edges already show: at 90 degrees from the top edge or 180 from the left. Otherwise
            // it scrolls, vertically before horizontally.
            if (cmd == Cmd.GoScreenUp) {
                if (down_at_border_top && (wfit || down_at_border_left))
                    return startPageAnimation(-count, 90.0f);
                if (down_at_border_left && (hfit || down_at_border_top))
                    return startPageAnimation(-count, 180.0f);
                if (!down_at_border_top && !hfit)
                    return startScreenScroll(0, frame.ract.MAX_VELOCITY, count, cmd);
                if (!down_at_border_left && !wfit)
                    return startScreenScroll(frame.ract.MAX_VELOCITY, 0, count, cmd);
            }
            // Mirror of the step back, using the bottom and right edges and negative angles and
            // velocities.
            if (cmd == Cmd.GoScreenDn) {
                if (down_at_border_bottom && (wfit || down_at_border_right))
                    return startPageAnimation(count, -90.0f);
                if (down_at_border_right && (hfit || down_at_border_bottom))
                    return startPageAnimation(count, -180.0f);
                if (!down_at_border_bottom && !hfit)
                    return startScreenScroll(0, -frame.ract.MAX_VELOCITY, count, cmd);
                if (!down_at_border_right && !wfit)
                    return startScreenScroll(-frame.ract.MAX_VELOCITY, 0, count, cmd);
            }
        }
        // A multi-column book moves two pages per step; this test uses drawn_as_multi_column,
        // while makeBaseViewState uses is_multi_column.
        if (smgr.dmode == DisplayMode.BOOK && smgr.drawn_as_multi_column) {
            if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn)
                return startPageAnimation(2 * count, -135.0f);
            if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp)
                return startPageAnimation(-2 * count, 45.0f);
        }
        // SCREEN and single-column BOOK step one screen per count, with the same angles
        // runPageAnimation defaults to for forward and backward moves.
        if (smgr.dmode == DisplayMode.SCREEN || smgr.dmode == DisplayMode.BOOK) {
            if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn)
                return startPageAnimation(count, -135.0f);
            if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp)
                return startPageAnimation(-count, 45.0f);
        }
        // Reached for commands that no branch above handles.
        return false;
    }

    /**
     * Applies one drag delta to the current position after axis locking and edge limits in PAGE
     * and SCROLL modes; other modes pass the delta through. Returns without rendering when both
     * components end up zero.
     */
    final void scroll(int dx, int dy)
    {
        scroll_accum_x += dx;
        scroll_accum_y += dy;

        if (smgr.dmode == DisplayMode.PAGE && drawn_section >= 0 && drawn_screen >= 0) {
            // An axis unlocks for the rest of the gesture once one delta on it reaches the touch
            // slop within 30 degrees of that axis; until then its delta and accumulator are
            // dropped.
            if (!scroll_allow_x && Math.abs(dx) >= frame.gesture_detector.TOUCH_SLOP) {
                int alpha = (int)(Math.atan2(dy, dx) * 180.0 / Math.PI);
                if (alpha < 30 && alpha > -30 || alpha < -150 || alpha > 150)
                    scroll_allow_x = true;
            }
            if (!scroll_allow_x) {
                dx = 0;
                scroll_accum_x = 0;
            }
            // Because dx is already zero while horizontal stays locked, the angle here is then
            // plus or minus 90 for any nonzero dy, so vertical unlocks on slop alone.
            if (!scroll_allow_y && Math.abs(dy) >= frame.gesture_detector.TOUCH_SLOP) {
                int alpha = (int)(Math.atan2(dy, dx) * 180.0 / Math.PI);
                if (alpha > 60 && alpha < 120 || alpha < -60 && alpha > -120)
                    scroll_allow_y = true;
            }
            if (!scroll_allow_y) {
                dy = 0;
                scroll_accum_y = 0;
            }

            // A page that fits an axis never moves on it, and a delta that would push an edge more
            // than 20 px past the screen edge is dropped entirely, not shortened. Example: drawn x
            // offset 10 and dx 15 give 25 > 20, so dx becomes 0.
            int w_scrn = smgr.getViewRect().width();
            int h_scrn = smgr.getViewRect().height();
            if (drawn_w_page <= w_scrn) dx = 0;
            if (drawn_h_page <= h_scrn) dy = 0;
            if (dx > 0 && drawn_x_offs + dx > 20) dx = 0;
            if (dy > 0 && drawn_y_offs + dy > 20) dy = 0;
            if (dx < 0 && drawn_x_offs + dx + drawn_w_page < w_scrn - 20) dx = 0;
            if (dy < 0 && drawn_y_offs + dy + drawn_h_page < h_scrn - 20) dy = 0;
            if (dx == 0 && dy == 0)
                return;
        }

        if (smgr.dmode == DisplayMode.SCROLL) {
            int x_off, y_fix;
            int MAX_OVERSCROLL;
            int w_scrn = smgr.getViewRect().width();
            int h_scrn = smgr.getViewRect().height();
            // Horizontal drag while scrolling applies only to paginated content and unlocks as in
            // PAGE mode.
            if (!scroll_allow_x && smgr.pagination == DisplayPagination.PAGINATED && Math.abs(dx) >= frame.gesture_detector.TOUCH_SLOP) {
                int alpha = (int)(Math.atan2(dy, dx) * 180.0 / Math.PI);
                if (alpha < 30 && alpha > -30 || alpha < -150 || alpha > 150)
                    scroll_allow_x = true;
            }
            if (!scroll_allow_x) {
                dx = 0;
                scroll_accum_x = 0;
            }

            // Horizontal limits use the live scroll view offset and no overscroll: the content's
            // left edge stops at 0, and with a known right extent its right edge stops at the
            // screen width. Example: x offset -50 and dx 80 cut dx to 50.
            ScrManager.ScrollView sv = smgr.getScrollView();
            MAX_OVERSCROLL = 0;
            x_off = (int)sv.getOffsX();
            if (dx > 0 && dx + x_off > MAX_OVERSCROLL) {
                scroll_accum_x -= dx;
                int scroll_dx = MAX_OVERSCROLL - x_off;
                dx = Math.min(dx, scroll_dx);
                scroll_accum_x += dx;
            } else if (dx < 0 && drawn_x_doc_rt > 0 && drawn_x_doc_rt + x_off + dx < w_scrn - MAX_OVERSCROLL) {
                scroll_accum_x -= dx;
                if (dx + x_off >= 0) {
                    int scroll_dx = -x_off;
                    dx = Math.max(dx, scroll_dx);
                } else {
                    int scroll_dx = -(drawn_x_doc_rt + MAX_OVERSCROLL + x_off - w_scrn);
                    scroll_dx = Math.min(0, scroll_dx);
                    dx = Math.max(dx, scroll_dx);
                    scroll_accum_x += dx;
                }
                scroll_accum_x += dx;
            }

            // Vertical movement may overscroll up to 100 px past either document end. y_fix is how
            // far the scroll view has moved since the snapshot, counted only while it is in the
            // drawn section.
            MAX_OVERSCROLL = 100;
            y_fix = 0;
            if (sv.getSectNo() == drawn_section)
                y_fix = (int)sv.getOffsY() - drawn_y_offs;
            // Upward limit: with top distance 0, y_fix 50 and dy 80 the sum is 130 > 100, so dy
            // becomes min(80, 50) = 50. With the cap as top distance the test stays false.
            if (dy > 0 && dy + y_fix - drawn_y_doc_up > MAX_OVERSCROLL) {
                scroll_accum_y -= dy;
                int scroll_dy = drawn_y_doc_up + MAX_OVERSCROLL - y_fix;
                dy = Math.min(dy, scroll_dy);
                scroll_accum_y += dy;
            } else if (dy < 0 && drawn_y_doc_dn + y_fix + dy < h_scrn - MAX_OVERSCROLL) {
                scroll_accum_y -= dy;
                if (drawn_y_doc_up - y_fix <= 0) {
                    int scroll_dy = drawn_y_doc_up - y_fix;
                    dy = Math.max(dy, scroll_dy);
                } else {
                    int scroll_dy = -(drawn_y_doc_dn + MAX_OVERSCROLL + y_fix - h_scrn);
                    scroll_dy = Math.min(0, scroll_dy);
                    dy = Math.max(dy, scroll_dy);
                }
                scroll_accum_y += dy;
            }

            if (dx == 0 && dy == 0)
                return;
        }

        // The manager moves the position directly in this call; only rendering goes through the
        // surface.
        smgr.scrollCurrentPos(dx, dy);
        frame.book_surface.requestRender();
    }

    /*=**********************************
     * Book Utils
     ***********************************/

    public boolean selectLinkAt(final String uri, DisplayLink dlink)
    {
        // Opens a link by its kind. INTERNAL links, and footnotes followed inside a footnote pane,
        // return the jump result; every other path returns true. Footnote links act as INTERNAL
        // unless the footnote-popup property is on.
        if (dlink == DisplayLink.FOOTNOTE && !frame.jdev.getPropertyBool("lib.gui.footnote-popup", false))
            dlink = DisplayLink.INTERNAL;

        // External links need confirmation; the ACTION_VIEW intent starts only from the OK button,
        // and a failure to start it is logged rather than thrown.
        if (dlink == DisplayLink.EXTERNAL) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(frame.ract);
            dlg.setTitle("Follow EXTENRAL link?");
            dlg.setMessage("External link: " + uri);
            dlg.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        frame.ract.startActivity(intent);
                    } catch (Exception ex) {
                        Log.e(TAG, ex, "Error running external browser");
                    }
                }
            });
            dlg.setNegativeButton(R.string.txt_cancel, null);
            dlg.show();

        } else if (dlink == DisplayLink.WEBVIEW) {
            // WEBVIEW links open an activity of this package by class name, with the uri appended
            // to a local loopback address as the intent data.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setComponent(new ComponentName(frame.ract.getPackageName(), "com.cyvevo.bookviewer.WebViewActivity"));
            intent.setData(Uri.parse("http://127.0.0.1:45068/book/" + uri));
            frame.ract.startActivity(intent);

        } else if (dlink == DisplayLink.FOOTNOTE) {
            // Inside a footnote pane, further footnotes scroll that pane; otherwise a new
            // SCROLL-mode footnote view is created at full width and a third of the height,
            // keeping the other views.
            if (smgr.drole == DisplayRole.FOOTNOTE) {
                return smgr.scrollToUri(uri, true);
            } else {
                DisplayParams params = new DisplayParams();
                params.displayRole = DisplayRole.FOOTNOTE;
                params.displayMode = DisplayMode.SCROLL;
                params.displayScale = DisplayScale.DEFAULT;
                params.screen_width = smgr.getViewRect().width();
                params.screen_height = smgr.getViewRect().height() / 3;
                params.init_location = uri;
                params.keep_others = true;
                frame.createReaderView(params);
            }

        } else if (dlink == DisplayLink.INTERNAL) {
            boolean ok = false;
            // Internal jumps move the primary reader, this view or the frame's one; with no
            // primary reader ok stays false. A successful jump shows jump_back_dialog.
            if (smgr.drole == DisplayRole.PRIMARY) {
                ok = smgr.scrollToUri(uri, true);
            } else {
                ReaderView prim_reader = frame.getPrimaryReader();
                if (prim_reader != null)
                    ok = prim_reader.smgr.scrollToUri(uri, true);
            }
            if (ok) frame.dialogs.showDialog("jump_back_dialog");
            return ok;
        }
        return true;
    }

    final boolean runFlingAction(final Cmd start_cmd, final Cmd end_cmd, float velocity_x, float velocity_y)
    {
        // Only a fling whose start and end commands agree and are not NoOp is handled; anything
        // else returns false. Once handled the result is true, even when the fling is swallowed.
        if (start_cmd != end_cmd || start_cmd == Cmd.NoOp) {
        } else {
            Cmd cmd = start_cmd;
            if (cmd == Cmd.GoScrollDn || cmd == Cmd.GoScrollUp) {
                // With paged flinging enabled, scroll commands become screen commands.
                if (ReaderContext.getJniWrapper().getPropertyBool("prf.gui.fling.paged", false)) {
                    if (cmd == Cmd.GoScrollDn) cmd = Cmd.GoScreenDn;
                    else cmd = Cmd.GoScreenUp;
                }
            }
            // The auto-scroll speed is a static field on ReaderActivity and changes by a factor of
            // 1.25 per fling: 100 becomes 125, then 156.25. When auto-scroll is off, the fling
            // starts it at the current speed without changing it.
            if (cmd == Cmd.AutoScrollFaster && smgr.dmode == DisplayMode.SCROLL) {
                if (isAutoScrolling()) {
                    ReaderActivity.auto_scroll_speed *= 1.250f;
                    frame.speedupAutoScrolling(this, ReaderActivity.auto_scroll_speed);
                    frame.ract.showText(frame.ract.getString(R.string.msg_scrolling_faster));
                } else {
                    frame.startAutoScrolling(this, ReaderActivity.auto_scroll_speed);
                }
                return true;
            } else if (cmd == Cmd.AutoScrollSlower && smgr.dmode == DisplayMode.SCROLL) {
                if (isAutoScrolling()) {
                    ReaderActivity.auto_scroll_speed /= 1.250f;
                    frame.speedupAutoScrolling(this, ReaderActivity.auto_scroll_speed);
                    frame.ract.showText(frame.ract.getString(R.string.msg_scrolling_slower));
                } else {
                    frame.startAutoScrolling(this, ReaderActivity.auto_scroll_speed);
                }
                return true;
            }
            boolean scrollable = false;
            if (smgr.dmode == DisplayMode.SCROLL)
                scrollable = true;
            // Fling direction in degrees, -180 to 180.
            int alpha = (int)(Math.atan2(velocity_y, velocity_x) * 180.0 / Math.PI);
            // In PAGE mode the axis locks from scroll still apply: with no unlocked axis the fling
            // is swallowed, and with one unlocked axis the other velocity is zeroed and alpha
            // snaps onto the open axis.
            if (smgr.dmode == DisplayMode.PAGE) {
                if (!scroll_allow_x && !scroll_allow_y)
                    return true;
                if (!scroll_allow_x) {
                    velocity_x = 0;
                    alpha = (velocity_y > 0) ? +90 : -90;
                }
                if (!scroll_allow_y) {
                    velocity_y = 0;
                    alpha = (velocity_x >= 0) ? 0 : -180;
                }
                if (velocity_x == 0 && velocity_y == 0)
                    return true;
            }
            // For screen steps in PAGE mode the fling may scroll within the page instead of
            // turning it, depending on the direction sector and the border flags from touch-down.
            if (smgr.dmode == DisplayMode.PAGE && (cmd == Cmd.GoScreenDn || cmd == Cmd.GoScreenUp)) {
                if (alpha >= 135 || (alpha <= -135 && !down_at_border_right))
                    scrollable = true;     // right
                if (alpha <= 45 && alpha >= -45 && !down_at_border_left)
                    scrollable = true;     // left
                if (alpha <= -45 && alpha >= -135 && !down_at_border_bottom)
                    scrollable = true;     // bottom
                if (alpha >= 45 && alpha <= 135 && !down_at_border_top)
                    scrollable = true;     // top

                // Velocities are dropped where the page fits or has no room left. xmax and xmin
                // are the room toward positive and negative offsets: a 1500 px page at x offset
                // -420 on a 1080 px screen has xmax 420 and xmin 0, so only a positive x velocity
                // survives.
                if (scrollable) {
                    int w_scrn = smgr.getViewRect().width();
                    int h_scrn = smgr.getViewRect().height();
                    if (drawn_w_page <= w_scrn) velocity_x = 0;
                    if (drawn_h_page <= h_scrn) velocity_y = 0;
                    int xmin = w_scrn - drawn_w_page - drawn_x_offs;
                    int xmax = -drawn_x_offs;
                    int ymin = h_scrn - drawn_h_page - drawn_y_offs;
                    int ymax = -drawn_y_offs;
                    if (velocity_x > 0 && xmax <= 0) velocity_x = 0;
                    if (velocity_x < 0 && xmin >= 0) velocity_x = 0;
                    if (velocity_y > 0 && ymax <= 0) velocity_y = 0;
                    if (velocity_y < 0 && ymin >= 0) velocity_y = 0;
                    if (velocity_x == 0 && velocity_y == 0)
                        scrollable = false;
                }
            }
            // Both directions scroll with the fling velocities and a count of 1. GoPageDn and
            // GoPageUp never match, so in SCROLL mode they fall through: startPageAnimation
            // refuses SCROLL and onGotoAction then scrolls a screen.
            if (scrollable) {
                if (cmd == Cmd.GoScreenDn || cmd == Cmd.GoScrollDn)
                    return startScreenScroll(velocity_x, velocity_y, 1, cmd);
                else if (cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp)
                    return startScreenScroll(velocity_x, velocity_y, 1, cmd);
            }
            // Outside BOOK mode the page turn follows the fling angle; BOOK uses onGotoAction's
            // fixed angles and spreads, and anything still unhandled goes to the activity.
            if (smgr.dmode != DisplayMode.BOOK) {
                if (cmd == Cmd.GoPageDn || cmd == Cmd.GoScreenDn)
                    return startPageAnimation(1, alpha);
                else if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp)
                    return startPageAnimation(-1, alpha);
            }
            if (onGotoAction(cmd, 1))
                return true;
            frame.ract.onAction(null, cmd);
            return true;
        }
        return false;
    }

    public boolean isAutoScrolling() { return frame.isAutoScrolling(this); }

    /**
     * Queues a scroll transit on the surface and returns true at once, whether or not a transit is
     * made. count bounds travel in screens, and the accumulated drag is subtracted so a fling
     * after a drag stays within count screens of where the drag began.
     */
    boolean startScreenScroll(final float velocityX, final float velocityY,
                              final int count, final Cmd cmd)
    {
        frame.book_surface.queueEvent(new Runnable() {
            @Override
            public void run()
            {
                float vx = velocityX;
                float vy = velocityY;
                ScrollTransit transit = null;
                ReaderViewState old_transit = frame.getReaderViewState(ReaderView.this);
                // Only from a resting page state: each edge may go 20 px past the screen edge,
                // measured from the drawn offset, and travel is also limited to count screens less
                // a 3 mm border. Example: screen 1000, count 1, a 20 px border and scroll_accum_x
                // -100 give a drag limit of 20 - 1000 + 100 = -880.
                if (smgr.dmode == DisplayMode.PAGE && old_transit instanceof PageNoTransit) {
                    int w_scrn = smgr.getViewRect().width();
                    int h_scrn = smgr.getViewRect().height();
                    if (drawn_w_page <= w_scrn) vx = 0;
                    if (drawn_h_page <= h_scrn) vy = 0;
                    int xmin = w_scrn - drawn_w_page - 20;
                    int xmax = 20;
                    int ymin = h_scrn - drawn_h_page - 20;
                    int ymax = 20;
                    if (vx != 0 || vy != 0) {
                        int drawn_x = drawn_x_offs;
                        int drawn_y = drawn_y_offs;
                        int border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3,
                                           frame.ract.getResources().getDisplayMetrics());
                        xmin = Math.max(xmin - drawn_x, border - count*w_scrn - scroll_accum_x);
                        xmax = Math.min(xmax - drawn_x, count*w_scrn - border - scroll_accum_x);
                        ymin = Math.max(ymin - drawn_y, border - count*h_scrn - scroll_accum_y);
                        ymax = Math.min(ymax - drawn_y, count*h_scrn - border - scroll_accum_y);
                        transit = new ScrollTransit(old_transit);
                        if (vx != 0) transit.scrollX(vx, xmin, xmax);
                        if (vy != 0) transit.scrollY(vy, ymin, ymax);
                        // The diagonal flag is set for angles of 20 to 70 degrees within a
                        // quadrant, then cleared when the minor axis has less than a fifth of the
                        // screen left to travel in its direction.
                        int alpha = (int)(Math.atan2(vy, vx) * 180.0 / Math.PI);
                        alpha = Math.abs(alpha % 90);
                        if (alpha > 20 && alpha < 70) transit.scrollTogether(true);
                        if (Math.abs(vx) >= Math.abs(vy)) {
                            if (vy >= 0 && ymax < h_scrn / 5) transit.scrollTogether(false);
                            if (vy <= 0 && -ymin < h_scrn / 5) transit.scrollTogether(false);
                        }
                        if (Math.abs(vy) >= Math.abs(vx)) {
                            if (vx >= 0 && xmax < w_scrn / 5) transit.scrollTogether(false);
                            if (vx <= 0 && -xmin < w_scrn / 5) transit.scrollTogether(false);
                        }
                    }
                }
                // From a resting scroll state the speed is limited to MAX_VELOCITY and raised to
                // at least half of it for page and screen commands, or to twice MIN_VELOCITY for
                // scroll commands.
                if (smgr.dmode == DisplayMode.SCROLL && old_transit instanceof ScrollNoTransit) {
                    int border = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3,
                                       frame.ract.getResources().getDisplayMetrics());
                    int h_scrn = smgr.getViewRect().height();
                    boolean paged = (cmd != Cmd.GoScrollDn && cmd != Cmd.GoScrollUp);
                    if (cmd == Cmd.GoPageUp || cmd == Cmd.GoScreenUp || cmd == Cmd.GoScrollUp) {
                        if (vy > +frame.ract.MAX_VELOCITY) vy = +frame.ract.MAX_VELOCITY;
                        if (paged) {
                            if (vy < +frame.ract.MAX_VELOCITY / 2) vy = +frame.ract.MAX_VELOCITY / 2;
                        } else {
                            if (vy < +frame.ract.MIN_VELOCITY * 2) vy = +frame.ract.MIN_VELOCITY * 2;
                        }
                        ScrManager.ScrollView sv = smgr.getScrollView();
                        // y_offs combines the negated in-section offset with the sections offset
                        // between section 0 and the current section.
                        int y_offs = -(int)sv.getOffsY();
                        int sv_sect = sv.getSectNo();
                        if (sv_sect != 0)
                            y_offs -= smgr.getSectionsOffs(0, sv_sect);
                        // The bound is count screens less the border and drag for paged moves, or
                        // 100000 otherwise, and at most y_offs + 100 so the top overscrolls by 100
                        // px at most; with no positive room no transit is made.
                        int yminx = (paged) ? count*h_scrn - border - scroll_accum_y : +100000;
                        if (yminx > y_offs + 100) yminx = y_offs + 100;
                        if (yminx > 0) transit = makeScrollTransit(paged, old_transit, vy, 0, yminx);
                    }
                    else {
                        if (vy < -frame.ract.MAX_VELOCITY) vy = -frame.ract.MAX_VELOCITY;
                        if (paged) {
                            if (vy > -frame.ract.MAX_VELOCITY / 2) vy = -frame.ract.MAX_VELOCITY / 2;
                        } else {
                            if (vy > -frame.ract.MIN_VELOCITY * 2) vy = -frame.ract.MIN_VELOCITY * 2;
                        }
                        // Downward mirror: the bound is raised so the document bottom stops 100 px
                        // above the screen bottom, and a transit is made only for a negative
                        // bound.
                        int ymaxx = (paged) ? border - count*h_scrn - scroll_accum_y : -100000;
                        if (drawn_y_doc_dn + ymaxx < h_scrn - 100) ymaxx = h_scrn - 100 - drawn_y_doc_dn;
                        if (ymaxx < 0) transit = makeScrollTransit(paged, old_transit, vy, ymaxx, 0);
                    }
                }
                // Accumulators reset on every run; a new transit asks the frame for MAX_FPS with a
                // times argument of 2.
                scroll_accum_x = 0;
                scroll_accum_y = 0;
                if (transit != null) {
                    frame.setRenderFPS(ReaderView.MAX_FPS, 2);
                    smooth_drawing = true;
                }
            }
            // Paged moves use the transit's default motion; free flings scale the base
            // acceleration by prf.gui.fling.accelerate, so 1000 with slow becomes 650, and other
            // values leave it unchanged.
            private ScrollTransit makeScrollTransit(boolean paged, ReaderViewState old_transit, float velocityY, int min_y, int max_y)
            {
                if (paged) {
                    return new ScrollTransit(old_transit).scrollY(velocityY, min_y, max_y);
                } else {
                    String acceler = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.fling.accelerate");
                    float accelerate = (float)getAcceleration();
                    if (acceler.equals("xslow")) accelerate *= 0.40f;
                    else if (acceler.equals("slow")) accelerate *= 0.65f;
                    else if (acceler.equals("fast")) accelerate *= 1.55f;
                    else if (acceler.equals("xfast")) accelerate *= 2.50f;
                    return new ScrollTransit(old_transit).scrollY(velocityY, accelerate, min_y, max_y);
                }
            }
        });
        return true;
    }

    public boolean startPageAnimation(int delta, final float angle)
    {
        // Returns false without queuing when delta is 0, the drawn section is negative, the mode
        // is SCROLL, there is no target position, or a temporary view cannot be created.
        if (delta == 0 || drawn_section < 0) return false;
        if (smgr.dmode == DisplayMode.SCROLL) return false;

        final ScrPos from = smgr.getTrgtPos();
        if (from == null) return false;

        boolean rel_fg = false;
        ScrPos into;
        // With a background reader, the target is built on the background's manager and
        // release_foreground is set for the turn.
        if (smgr.dmode == DisplayMode.PAGE && getBackground() != null) {
            into = getBackground().smgr.makeScrPos(0, from.getScreNo() + delta);
            getBackground().smgr.updateScrPos(into);
            rel_fg = true;
        } else if (smgr.dmode == DisplayMode.PAGE &&
                (smgr.dscale == DisplayScale.ORIGINAL || smgr.getScalePage() != 1.0f)) {
            // A temporary primary reader view shows the target page at scale 1
            DisplayParams params = new DisplayParams();
            params.displayRole = DisplayRole.PRIMARY;
            params.displayMode = DisplayMode.PAGE;
            // ORIGINAL becomes FIT_PAGE for the new view, other scales are kept, and its page
            // scale is 1.
            params.displayScale = (smgr.dscale == DisplayScale.ORIGINAL) ? DisplayScale.FIT_PAGE : smgr.dscale;
            params.scalePage = 1.0f;
            params.keep_others = true;
            int pageno = from.getScreNo() + delta;
            float vert = 0.0f;
            float y_offs = 0.0f;
            // Going back in FIT_WIDTH starts at the page bottom: the sheet height is scaled to the
            // screen width and the overflow gives both the pixel offset and the vert fraction.
            // Example: a 600 x 900 sheet on a 1200 x 1600 screen scales to height 1800, overflow
            // 200, vert 200 / 1800, about 0.11.
            if (delta < 0 && params.displayScale == DisplayScale.FIT_WIDTH) {
                float w = smgr.getSheetWidth(pageno);
                float h = smgr.getSheetHeight(pageno);
                if (w > 0 && h > 0) {
                    h *= frame.one_scrn_rect.width() / w;
                    y_offs = h - frame.one_scrn_rect.height();
                    if (y_offs < 0) y_offs = 0.0f;
                    vert = y_offs / h;
                }
            }
            // The location carries page and vert, and the target is also moved up by the pixel
            // offset.
            params.init_location = "pbr:/visual?page=" + pageno + "&vert=" + vert;
            ReaderView rw = frame.createReaderView(params);
            if (rw == null) return false;
            into = rw.smgr.makeScrPos(0, pageno);
            into.moveTo(0, -(int)y_offs);
            rw.smgr.updateScrPos(into);
            rel_fg = true;
        } else if (smgr.dmode == DisplayMode.PAGE) {
            int pageno = from.getScreNo() + delta;
            float y_offs = 0.0f;
            if (delta < 0 && smgr.dscale == DisplayScale.FIT_WIDTH) {
                // When going backword and the page is FIT_WIDTH
                // set renderer to show page bottom, not top
                float w = smgr.getSheetWidth(pageno);
                float h = smgr.getSheetHeight(pageno);
                if (w > 0 && h > 0) {
                    h *= frame.one_scrn_rect.width() / w;
                    y_offs = h - frame.one_scrn_rect.height();
                    if (y_offs < 0) y_offs = 0.0f;
                }
            }
            into = smgr.makeScrPos(0, pageno);
            into.moveTo(0, -(int)y_offs);
            smgr.updateScrPos(into);
        } else {
            // SCREEN and BOOK step delta units from the current target position.
            into = smgr.makeScrPos(from, delta);
            smgr.updateScrPos(into);
        }
        // Final copies for the runnable that runs the animation on the surface queue.
        final ScrPos finto = into;
        final boolean release_foreground = rel_fg;
        frame.book_surface.queueEvent(new Runnable() {
            @Override
            public void run()
            {
                runPageAnimation(finto, angle, release_foreground);
            }
        });
        return true;
    }

    /**
     * Starts the transition to into, running on the surface queue because both callers queue it.
     * Invalid or unchanged targets end the call without rendering, and a running page transition
     * takes the new target instead of a new one starting.
     */
    private void runPageAnimation(ScrPos into, float angle, boolean release_foreground)
    {
        ScrPos from = smgr.getTrgtPos();
        // Without a target position the move is applied at once; a flagged foreground release
        // clears the background link and releases this view's manager.
        if (from == null) {
            into.smgr.setCurrentPos(into, true);
            frame.clearReaderViewState(this);
            if (release_foreground && smgr.reader.getBackground() != null) {
                smgr.reader.setBackground(null);
                smgr.release();
            }
            requestRender();
            return;
        }
        into.smgr.updateScrPos(into);
        if (into.isResolved()) {
            // In PAGE mode the target page must be in range and differ from the resolved origin
            // page.
            if (into.smgr.dmode == DisplayMode.PAGE) {
                int page = into.getScreNo();
                if (page < 0 || page >= into.smgr.num_doc_pages)
                    return;
                if (from.isResolved() && from.getPageNo() == page)
                    return;
            }
            // For SCREEN and BOOK, targets before the start, past the last section, past the last
            // screen once layout is done, outside the paginated page range, or equal to the origin
            // are dropped.
            if (into.smgr.dmode == DisplayMode.SCREEN || into.smgr.dmode == DisplayMode.BOOK) {
                int sect = into.getSectNo();
                if (sect < 0) return;
                int scrn = into.getScreNo();
                if (sect == 0 && scrn < 0)
                    return;
                if (sect >= into.smgr.num_doc_sections)
                    return;
                if (from.smgr == into.smgr && from.getSectNo() == sect && from.getScreNo() == scrn)
                    return;
                if (into.smgr.isLastSectionLayoutDone() && sect == into.smgr.num_doc_sections-1 && scrn >= into.smgr.getSectionScreens(sect))
                    return;
                if (into.smgr.pagination == DisplayPagination.PAGINATED && (into.getPageNo() < 0 || into.getPageNo() >= into.smgr.num_doc_pages))
                    return;
                if (from.isResolved() && (from.smgr.pagination == DisplayPagination.SCREENED
                                           && from.getSectNo() == sect && from.getScreNo() == scrn ||
                                           from.smgr.pagination == DisplayPagination.PAGINATED &&
                                           from.getPageNo() == into.getPageNo()))
                    return;
            }
        }

        ViewSlot slot = frame.getReaderViewSlot(this);
        if (slot == null)
            return;
        // A page transition already in the slot receives the new target through addPageTransit;
        // any other running transition makes the request be ignored.
        if (slot.get() instanceof PageTransitBase) {
            PageTransitBase trn = (PageTransitBase)slot.get();
            trn.addPageTransit(into);
            return;
        }
        if (slot == null || slot.get() != null && slot.get().isTransition())
            return;

        // The target is requested from its manager, and forward comes from comparing it with the
        // origin.
        into.smgr.requestScrPos(into);
        boolean forward = into.compare(from) > 0;
        // NaN, as passed by onRequestScrPos, means no gesture angle, so the defaults are -135
        // degrees forward and +45 back.
        if (Float.isNaN(angle)) {
            if (forward) angle = -135.0f;
            else angle = +45.0f;
        }
        // Cover display forces no animation; otherwise the type comes from prf.gui.anim.type.
        String animate = (!ReaderContext.useCoverDisplay) ? frame.jdev.getPropertyValue("prf.gui.anim.type") : "none";
        // Pop, and any type while aligning is on (the default), snaps the angle to 0, -90, +90 or
        // 180: the forward default -135 lies outside the open interval (-135, -45) and becomes
        // 180, while +45 becomes 0.
        if (animate.equals("pop") || frame.jdev.getPropertyBool("prf.gui.anim.align", true)) {
            if (angle >= -45.0f && angle <= +45.0f) angle = 0.0f;
            else if (angle > -135.0f && angle < -45.0f) angle = -90.0f;
            else if (angle > +45.0f && angle < 135.0f) angle = +90.0f;
            else angle = 180.0f;
        }
        final DisplayMode dm = smgr.dmode;
        float atime = frame.jdev.getPropertyFloat("prf.gui.anim.time", 1.0f);
        // A multi-column book uses a shutter transit for any of the three animated types and
        // otherwise jumps directly.
        if (dm == DisplayMode.BOOK && smgr.is_multi_column) {
            if ("pop".equals(animate) || "slide".equals(animate) || "open".equals(animate))
                new ShutterTransit(slot, new BookNoTransit(into), into, atime, forward);
            else {
                into.smgr.setCurrentPos(into, true);
                frame.clearReaderViewState(this);
            }
        } else {
            // Slide and open pick a left or right variant by direction; pop is the same both ways.
            // Any other type leaves trn null and the page jumps, with the same foreground release
            // as the no-origin case.
            PageTransitBase trn = null;
            if (forward) {
                if ("pop".equals(animate))
                    trn = new PageTransitPopToAny(from, atime, angle);
                else if ("slide".equals(animate))
                    trn = new PageTransitShiftToLeft(from, atime, angle);
                else if ("open".equals(animate))
                    trn = new PageTransitOpenToLeft(from, atime, angle);
            } else {
                if ("pop".equals(animate))
                    trn = new PageTransitPopToAny(from, atime, angle);
                else if ("slide".equals(animate))
                    trn = new PageTransitShiftToRight(from, atime, angle);
                else if ("open".equals(animate))
                    trn = new PageTransitOpenToRight(from, atime, angle);
            }
            if (trn == null) {
                into.smgr.setCurrentPos(into, true);
                frame.clearReaderViewState(this);
                if (release_foreground && smgr.reader.getBackground() != null) {
                    smgr.reader.setBackground(null);
                    smgr.release();
                }
            } else {
                // The transition carries the release flag and receives its target.
                trn.release_foreground = release_foreground;
                trn.addPageTransit(into);
            }
            // The slot receives trn even when it is null.
            slot.swap(trn);
        }
        // smooth_drawing is cleared here, unlike in startScreenScroll, which sets it.
        frame.setRenderFPS(ReaderView.MAX_FPS, 2);
        smooth_drawing = false;
    }
}
