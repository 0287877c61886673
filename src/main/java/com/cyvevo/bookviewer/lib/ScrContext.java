/*
 * Keeps one current screen interaction context in a static instance: idle, text selection, search,
 * bookmark or context dialog, crop editor, screenshot editor or a value drag. Each to* method
 * reads that instance, not the receiver. Most of them clean it, releasing generic selections and
 * searches, and then install a new context. Text selection from a dialog and the screenshot editor
 * are stacked on the previous context instead, so the pop methods can return to it. For handle
 * drags, setCurrControl records where a drag starts, moveCurrControl clamps the movement and
 * rebuilds the crop or shot rectangle, and the getDrag* methods read the resulting pointer and
 * offsets.
 */
package com.cyvevo.bookviewer.lib;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Only one context is current at a time, and it is reached through get(); the constants below are
 * the values stored in state.
 */
public class ScrContext {
    public static final int SCR_CTX_IDLE = 0;
    public static final int SCR_CTX_SELECTING_TEXT = 2;
    public static final int SCR_CTX_SEARCH_DIALOG = 3;
    public static final int SCR_CTX_SEARCH_MORE = 4;
    public static final int SCR_CTX_BOOKMARK_DIALOG = 5;
    public static final int SCR_CTX_CONTEXT_DIALOG = 6;
    public static final int SCR_CTX_CROP_EDITOR = 7;
    public static final int SCR_CTX_SHOT_EDITOR = 8;
    public static final int SCR_CTX_DRAG_VERTICAL = 9;
    public static final int SCR_CTX_DRAG_HORIZONTAL = 10;
    /**
     * One of the SCR_CTX_ codes; only the search transitions change it in place, every other
     * transition builds a new context.
     */
    private int state;
    /**
     * Holds either the ScrSearch of a search state or the BookmarkEditInfo of a bookmark or shot
     * state; the typed getters return null for the other kind.
     */
    private Object extra;
    public  ScrManager smgr;
    public  ScrSelection ssel;
    public  String cmd;
    public  ScrLink link;
    public  int x, y;
    /**
     * Page whose sheet size scales the normalized crop rect into page pixels in the crop editor.
     */
    public  int orig_crop_vpage;
    /**
     * In the crop editor this is the crop rect as 0..1 fractions of the page; in the shot editor
     * it is the screen rect at drag start. Each move rebuilds from it, so offsets are measured
     * from drag start and do not accumulate.
     */
    public  RectF orig_crop_rect;
    /* Crop rect in page pixels */
    public RectF book_crop_rect;
    /* Crop rect in screen coordinates */
    public RectF scrn_crop_rect;
    private DragControls drag;
    /**
     * Value of the dragged command when the drag began, kept for the caller.
     */
    public  float original_drag_value;
    /* Page number for which progression request has been made */
    public  int request_progress_pageno;

    /**
     * Handles available in the current state, plus which one is grabbed and how far it has moved.
     */
    static class DragControls {
        int sctrli;     /* Index + 1 of screen control, being dragged */
        int start_x;    /* x coordinate where the drag started */
        int start_y;    /* y coordinate where the drag started */
        int shift_x;    /* x signed distance from sctrl anchor point to start_x */
        int shift_y;    /* y signed distance from sctrl anchor point to start_y */
        int offs_x;     /* x signed transition */
        int offs_y;     /* y signed transition */
        /**
         * Order matters: a control is found by its index, and in the pointer-started screenshot
         * editor index 0 is the stk 32 handle.
         */
        ScrControl[] sctrls;

        DragControls(ScrControl... sctrls) {
            this.sctrls = sctrls;
        }
    }


    /**
     * Set only by the copying constructor; it chains back to the context this one was opened from,
     * and clean walks the chain.
     */
    private ScrContext prev_context;

    /**
     * Starts idle; transitions replace this reference rather than mutating it, except the in-place
     * search toggles.
     */
    static private ScrContext instance = new ScrContext();

    static public ScrContext get() {
        return instance;
    }

    /**
     * Copies the previous context's position, selection, link, crop and drag data, so the stacked
     * state can reuse them. The extra field is not copied, so toScreenshot copies it itself.
     */
    private ScrContext(int state_, ScrContext prev) {
        state = state_;
        prev_context = prev;
        x = prev.x;
        y = prev.y;
        cmd = prev.cmd;
        smgr = prev.smgr;
        link = prev.link;
        ssel = prev.ssel;
        orig_crop_vpage = prev.orig_crop_vpage;
        orig_crop_rect = prev.orig_crop_rect;
        book_crop_rect = prev.book_crop_rect;
        scrn_crop_rect = prev.scrn_crop_rect;
        drag = prev.drag;
        request_progress_pageno = prev.request_progress_pageno;
    }

    /**
     * Initial idle context, with every reference left null.
     */
    private ScrContext() {
        state = SCR_CTX_IDLE;
    }

    protected ScrContext(int state_, ScrManager smgr_) {
        state = state_;
        smgr = smgr_;
    }

    protected ScrContext(int state_, ScrSelection ssel_) {
        state = state_;
        smgr = ssel_.smgr;
        ssel = ssel_;
    }

    /**
     * Stores the search in extra, where getSearchExtra finds it and clean releases it.
     */
    protected ScrContext(int state_, ScrSearch srch_) {
        state = state_;
        smgr = srch_.smgr;
        extra = srch_;
    }

    protected ScrContext(int state_, int x_, int y_, ScrManager smgr_, ScrSelection ssel_) {
        state = state_;
        x = x_;
        y = y_;
        smgr = smgr_;
        ssel = ssel_;
    }

    protected ScrContext(int state_, int x_, int y_, String cmd_, ScrManager smgr_, ScrLink link_, ScrSelection ssel_) {
        state = state_;
        x = x_;
        y = y_;
        cmd = cmd_;
        smgr = smgr_;
        link = link_;
        ssel = ssel_;
    }

    /**
     * Wraps the bookmark and stick flag in a new BookmarkEditInfo; its other fields, such as
     * edit_mode, keep their defaults for the caller to fill in.
     */
    protected ScrContext(int state_, int x_, int y_, ScrManager smgr_,
                         ScrSelection ssel_, BookmarkItem bookmark_, boolean sticked) {
        state = state_;
        x = x_;
        y = y_;
        smgr = smgr_;
        ssel = ssel_;
        BookmarkEditInfo bem = new BookmarkEditInfo();
        bem.bookmark = bookmark_;
        bem.stick_mode = sticked;
        extra = bem;
    }

    public final int getState() {
        return state;
    }

    /**
     * Returns idle when nothing is stacked underneath.
     */
    public final int getPrevState() {
        return prev_context == null ? SCR_CTX_IDLE : prev_context.state;
    }

    public ScrSearch getSearchExtra() {
        return extra instanceof ScrSearch ? (ScrSearch) extra : null;
    }


    public BookmarkEditInfo getBookmarkExtra() {
        return extra instanceof BookmarkEditInfo ? (BookmarkEditInfo) extra : null;
    }

    public boolean isSearching() {
        return state == SCR_CTX_SEARCH_DIALOG || state == SCR_CTX_SEARCH_MORE;
    }

    public boolean isBookmarking() {
        return state == SCR_CTX_BOOKMARK_DIALOG || state == SCR_CTX_SHOT_EDITOR;
    }

    public boolean isBookmarkSticked() {
        return extra instanceof BookmarkEditInfo && ((BookmarkEditInfo) extra).stick_mode;
    }

    /**
     * A drag can start only when handles exist, none is grabbed (sctrli 0), and a context or
     * bookmark dialog is open.
     */
    public boolean canStartScrCtrlDrag() {
        return drag != null && drag.sctrli == 0 &&
                (state == SCR_CTX_CONTEXT_DIALOG || state == SCR_CTX_BOOKMARK_DIALOG);
    }

    /**
     * True in a stuck bookmark dialog that shows no handles and whose edit_mode is 1, 2 or 3.
     */
    public boolean canCreateFastSelection() {
        return getState() == SCR_CTX_BOOKMARK_DIALOG &&
               getScrControls().length <= 0 && extra instanceof BookmarkEditInfo && ((BookmarkEditInfo) extra).stick_mode
               && (   ((BookmarkEditInfo) extra).edit_mode == 1
                   || ((BookmarkEditInfo) extra).edit_mode == 3
                   || ((BookmarkEditInfo) extra).edit_mode == 2
                  );
    }

    /**
     * Same conditions as canCreateFastSelection, but only for edit_mode 7.
     */
    public boolean canCreateFastShot() {
        return getState() == SCR_CTX_BOOKMARK_DIALOG &&
                getScrControls().length <= 0 && extra instanceof BookmarkEditInfo && ((BookmarkEditInfo) extra).stick_mode
                && ((BookmarkEditInfo) extra).edit_mode == 7;
    }

    /**
     * Clears this context and every context stacked under it. A generic selection is released
     * unless it is new_ssel, the one carried into the next state. prev_context is nulled before
     * recursing, so each link is cleaned once. state is left unchanged.
     */
    protected void clean(ScrSelection new_ssel) {
        x = y = 0;
        cmd = null;
        smgr = null;
        link = null;
        if (ssel != null && new_ssel != ssel && ssel.type == SelectionType.GENERIC) {
            ssel.release();
        }
        ssel = null;
        drag = null;
        if (extra instanceof ScrSearch)
            ((ScrSearch) extra).release();
        if (prev_context != null) {
            ScrContext prev = prev_context;
            prev_context = null;
            prev.clean(new_ssel);
        }
    }

    /**
     * Because clean leaves state unchanged, the check still sees the old state; an already idle
     * object is kept rather than replaced.
     */
    public void toIdle() {
        instance.clean(null);
        if (instance.state != SCR_CTX_IDLE)
            instance = new ScrContext();
    }

    /**
     * Always discards the current context; the drag context has no link or selection, and it
     * stores the starting value for the caller.
     */
    public void toDragCommand(boolean vertical, ScrManager smgr, String cmd, int x, int y, float original_value) {
        ScrContext sctx = instance;
        ScrContext sctx_new;

        sctx.clean(null);
        sctx_new = new ScrContext(vertical ? SCR_CTX_DRAG_VERTICAL : SCR_CTX_DRAG_HORIZONTAL, x, y, cmd, smgr, null, null);
        sctx_new.original_drag_value = original_value;
        instance = sctx_new;
    }

    /**
     * Does nothing if the same selection is already being selected. From a bookmark or context
     * dialog holding the same selection, it stacks on top so a pop can return to the dialog.
     * Otherwise it cleans, passing ssel so that selection is not released, and starts fresh.
     */
    public void toSelectText(ScrSelection ssel) {
        ScrContext sctx = instance;
        if (sctx.ssel != ssel || sctx.state != SCR_CTX_SELECTING_TEXT)
            if (sctx.ssel == ssel && sctx.state == SCR_CTX_BOOKMARK_DIALOG) {
                instance = new ScrContext(SCR_CTX_SELECTING_TEXT, sctx);
            }
            else if (sctx.ssel == ssel && sctx.state == SCR_CTX_CONTEXT_DIALOG) {
                instance = new ScrContext(SCR_CTX_SELECTING_TEXT, sctx);
            }
            else {
                sctx.clean(ssel);
                instance = new ScrContext(SCR_CTX_SELECTING_TEXT, ssel);
            }
    }

    /**
     * A null search is ignored. Switching between dialog and more for the same search flips state
     * in place and keeps the search alive; any other case cleans, which releases a previously held
     * search.
     */
    public void toSearchDialog(ScrSearch srch) {
        if (srch != null) {
            ScrContext sctx = instance;
            if (sctx.state != SCR_CTX_SEARCH_DIALOG || sctx.extra != srch)
                if (sctx.state == SCR_CTX_SEARCH_MORE && sctx.extra == srch) {
                    sctx.state = SCR_CTX_SEARCH_DIALOG;
                }
                else {
                    sctx.clean(null);
                    instance = new ScrContext(SCR_CTX_SEARCH_DIALOG, srch);
                }
        }
    }

    /**
     * Mirror of toSearchDialog: returning from the dialog to more for the same search only changes
     * the state code.
     */
    public void toSearchMore(ScrSearch srch) {
        ScrContext sctx = instance;
        if (sctx.state != SCR_CTX_SEARCH_MORE || sctx.extra != srch)
            if (sctx.state == SCR_CTX_SEARCH_DIALOG && sctx.extra == srch) {
                sctx.state = SCR_CTX_SEARCH_MORE;
            }
            else {
                sctx.clean(null);
                instance = new ScrContext(SCR_CTX_SEARCH_MORE, srch);
            }
    }

    /**
     * While a bookmark dialog is open, the arguments are ignored and its existing edit info is
     * returned. For a BOOKMARK-type selection, the bookmark is looked up by the selection's index
     * in the document. The returned info is the new context's extra, so the caller's edits affect
     * it.
     */
    public BookmarkEditInfo toBookmarkDialog(int x, int y, ScrManager smgr, ScrSelection ssel) {
        ScrContext sctx = instance;
        if (sctx.state == SCR_CTX_BOOKMARK_DIALOG) {
            return sctx.getBookmarkExtra();
        }
        else {
            sctx.clean(ssel);
            BookmarkItem bookmark = null;
            if (ssel != null && ssel.type == SelectionType.BOOKMARK) {
                bookmark = ssel.smgr.jdev.getDocument().getBookmark(ssel.getIndex());
            }
            ScrContext bm_sctx = new ScrContext(SCR_CTX_BOOKMARK_DIALOG, x, y, smgr, ssel, bookmark, false);
            instance = bm_sctx;
            return (BookmarkEditInfo) bm_sctx.extra;
        }
    }

    /**
     * Opens the dialog without position, manager or selection, with the stick flag set by the
     * caller; an open dialog is returned as is.
     */
    public BookmarkEditInfo toBookmarkDialog(BookmarkItem bookmark, boolean sticked) {
        ScrContext sctx = instance;
        if (sctx.state == SCR_CTX_BOOKMARK_DIALOG) {
            return sctx.getBookmarkExtra();
        }
        else {
            sctx.clean(null);
            ScrContext bm_sctx = new ScrContext(SCR_CTX_BOOKMARK_DIALOG, 0, 0, null, null, bookmark, sticked);
            instance = bm_sctx;
            return (BookmarkEditInfo) bm_sctx.extra;
        }
    }

    /**
     * Acts only when the current context is stacked on a bookmark dialog. Unlinking first keeps
     * clean from wiping the dialog being restored, and passing prev.ssel keeps their shared
     * selection from being released. Returns the now-current context either way.
     */
    public ScrContext popBookmarkDialog() {
        ScrContext sctx = instance;
        if (sctx.getPrevState() == SCR_CTX_BOOKMARK_DIALOG) {
            ScrContext prev = sctx.prev_context;
            sctx.prev_context = null;
            sctx.clean(prev.ssel);
            instance = prev;
        }
        return instance;
    }

    /**
     * Same as popBookmarkDialog, but returns to a context dialog.
     */
    public ScrContext popContextDialog() {
        ScrContext sctx = instance;
        if (sctx.getPrevState() == SCR_CTX_CONTEXT_DIALOG) {
            ScrContext prev = sctx.prev_context;
            sctx.prev_context = null;
            sctx.clean(prev.ssel);
            instance = prev;
        }
        return instance;
    }

    /**
     * link_or_dist is either a link or a distance passed to takeLinkAt; otherwise the current link
     * is kept. The link is taken before clean, which nulls sctx.link. Nothing happens if a context
     * dialog is already open.
     */
    public void toContextDialog(int x, int y, String cmd, ScrManager smgr, Object link_or_dist, ScrSelection ssel) {
        ScrContext sctx = instance;
        if (sctx.state != SCR_CTX_CONTEXT_DIALOG) {
            ScrLink link = sctx.link;
            if (link_or_dist instanceof ScrLink) {
                link = (ScrLink) link_or_dist;
            }
            else if (smgr != null && link_or_dist instanceof Number) {
                link = smgr.takeLinkAt(x, y, ((Number) link_or_dist).intValue());
            }
            sctx.clean(ssel);
            instance = new ScrContext(SCR_CTX_CONTEXT_DIALOG, x, y, cmd, smgr, link, ssel);
        }
    }

    /**
     * Needs a manager and is ignored if the crop editor is already open. The handle stk values are
     * edge bits, as used by moveCurrControl: 2 left, 4 top, 8 right, 16 bottom. 6, 18, 12 and 24
     * are the corner sums, for example 18 = left + bottom.
     */
    public void toCropEditor(ScrManager smgr, RectF book_crop_rect, String cmd, int orig_crop_vpage) {
        ScrContext sctx = instance;
        if (sctx.state != SCR_CTX_CROP_EDITOR && smgr != null) {
            sctx.clean(null);
            instance = new ScrContext(SCR_CTX_CROP_EDITOR, smgr);
            sctx = instance;
            sctx.orig_crop_vpage = orig_crop_vpage;
            sctx.cmd = cmd;
            // Clamps the rect to 0..1 and clears the derived book and screen rects, which
            // setCurrControl and moveCurrControl rebuild.
            sctx.setCropRect(book_crop_rect);
            // handles for the crop rect edges and their combinations
            sctx.drag = new DragControls(
                    new ScrControl(smgr, 2),
                    new ScrControl(smgr, 4),
                    new ScrControl(smgr, 8),
                    new ScrControl(smgr, 16),
                    new ScrControl(smgr, 6),
                    new ScrControl(smgr, 18),
                    new ScrControl(smgr, 12),
                    new ScrControl(smgr, 24)
            );
        }
    }

    /**
     * Only from a bookmark dialog: the shot editor is stacked on it, so popBookmarkDialog returns
     * there, and it shares the same BookmarkEditInfo. The rect starts as 1x1 at the touch. Handle
     * stk 32 comes first and is grabbed at once, with its anchor at the touch so shift is 0.
     * Example: start (100,200), then move to (150,260): union grows the rect to (100,200,150,260).
     */
    public void toScreenshot(ScrManager smgr, int start_x, int start_y) {
        ScrContext sctx = instance;
        if (sctx.state != SCR_CTX_SHOT_EDITOR && smgr != null && sctx.state == SCR_CTX_BOOKMARK_DIALOG) {
            ScrContext sctx_new = new ScrContext(SCR_CTX_SHOT_EDITOR, sctx);
            sctx_new.smgr = smgr;
            sctx_new.extra = sctx_new.prev_context.extra;
            sctx_new.setShotRect(new RectF(start_x, start_y, start_x + 1, start_y + 1));
            sctx_new.drag = new DragControls(
                    new ScrControl(smgr, 32),
                    new ScrControl(smgr, 2),
                    new ScrControl(smgr, 4),
                    new ScrControl(smgr, 8),
                    new ScrControl(smgr, 16),
                    new ScrControl(smgr, 6),
                    new ScrControl(smgr, 18),
                    new ScrControl(smgr, 12),
                    new ScrControl(smgr, 24)
            );
            instance = sctx_new;
            sctx_new.drag.sctrls[0].anchor.set(start_x, start_y);
            sctx_new.setCurrControl(sctx_new.drag.sctrls[0], start_x, start_y);
        }
    }

    /**
     * Variant with an existing rect: only the eight edge and corner handles are created, and none
     * is grabbed.
     */
    public void toScreenshot(ScrManager smgr, RectF shot_rect) {
        ScrContext sctx = instance;
        if (sctx.state != SCR_CTX_SHOT_EDITOR && smgr != null && sctx.state == SCR_CTX_BOOKMARK_DIALOG) {
            ScrContext sctx_new = new ScrContext(SCR_CTX_SHOT_EDITOR, sctx);
            sctx_new.smgr = smgr;
            sctx_new.extra = sctx_new.prev_context.extra;
            sctx_new.setShotRect(shot_rect);
            sctx_new.drag = new DragControls(
                    new ScrControl(smgr, 2),
                    new ScrControl(smgr, 4),
                    new ScrControl(smgr, 8),
                    new ScrControl(smgr, 16),
                    new ScrControl(smgr, 6),
                    new ScrControl(smgr, 18),
                    new ScrControl(smgr, 12),
                    new ScrControl(smgr, 24)
            );
            instance = sctx_new;
        }
    }

    /**
     * Releases the outgoing generic selection and hides the handles whenever the selection is
     * cleared or changed.
     */
    public void setSelection(ScrSelection ssel) {
        ScrContext sctx = instance;
        if (sctx.ssel != null && sctx.ssel != ssel && sctx.ssel.type == SelectionType.GENERIC) {
            sctx.ssel.release();
        }
        if (ssel == null || ssel != sctx.ssel)
            showSelectionControls(false);
        sctx.ssel = ssel;
    }

    /**
     * Worked values: 1.3 gives 1, -0.2 gives 0, 0.4 is kept; NaN fails both tests and gives 0.
     */
    private float clamp01(float value) {
        return (value > 1) ? 1.f : ((value >= 0) ? value : 0.f);
    }

    /**
     * Clamps the passed rect in place, not a copy: (-0.1,0.2,1.5,0.9) becomes (0,0.2,1,0.9).
     */
    public void setCropRect(RectF crop_rect) {
        if (crop_rect == null)
            orig_crop_rect = null;
        else {
            crop_rect.left = clamp01(crop_rect.left);
            crop_rect.top = clamp01(crop_rect.top);
            crop_rect.right = clamp01(crop_rect.right);
            crop_rect.bottom = clamp01(crop_rect.bottom);
            orig_crop_rect = crop_rect;
        }
        book_crop_rect = null;
        scrn_crop_rect = null;
    }

    /**
     * The screen rect is a copy, so drag edits to it leave the origin rect unchanged for the next
     * rebuild.
     */
    public void setShotRect(RectF shot_rect) {
        book_crop_rect = null;
        if (shot_rect == null)
            orig_crop_rect = scrn_crop_rect = null;
        else {
            orig_crop_rect = shot_rect;
            scrn_crop_rect = new RectF(orig_crop_rect);
        }
    }

    /**
     * Index 0 and 1 are the two selection handles; existing handles are kept, not recreated. A
     * render is requested after either showing or hiding.
     */
    public void showSelectionControls(boolean show) {
        ScrContext sctx = instance;
        if (sctx.ssel != null) {
            if (show) {
                if (sctx.drag == null) {
                    sctx.drag = new DragControls(
                            new ScrControl(ssel, 0),
                            new ScrControl(ssel, 1)
                    );
                }
            }
            else
                sctx.drag = null;
            ssel.smgr.reader.requestRender();
        }
    }

    /**
     * Never returns null, so callers can check length directly.
     */
    public ScrControl[] getScrControls() {
        return drag == null ? ScrControl.EMPTY_ARRAY : drag.sctrls;
    }

    /**
     * sctrli stores index + 1, so 0 means no handle is grabbed; out-of-range values also give
     * null.
     */
    public ScrControl getCurrControl() {
        return drag != null && drag.sctrli > 0 && drag.sctrli <= drag.sctrls.length ? drag.sctrls[drag.sctrli - 1] : null;
    }

    /**
     * Starts a drag from the event point. In the crop editor, the normalized rect is scaled to
     * page pixels: (0.1,0.2,0.9,0.8) on a 1000x1500 sheet gives (100,300,900,1200). shift = anchor
     * - event, so the pointer follows the handle's anchor, not the finger. A null or unknown
     * control leaves nothing grabbed.
     */
    public void setCurrControl(ScrControl sc, int ev_x, int ev_y) {
        if (drag != null) {
            drag.offs_x = 0;
            drag.offs_y = 0;
            drag.start_x = ev_x;
            drag.start_y = ev_y;
            if (state != SCR_CTX_SHOT_EDITOR)
                scrn_crop_rect = null;
            if (orig_crop_rect == null) {
                book_crop_rect = null;
                scrn_crop_rect = null;
            }
            else if (state == SCR_CTX_CROP_EDITOR) {
                int sw = smgr.getSheetWidth(orig_crop_vpage);
                int sh = smgr.getSheetHeight(orig_crop_vpage);
                if (sw > 0 && sh > 0) {
                    if (book_crop_rect == null)
                        book_crop_rect = new RectF();
                    book_crop_rect.set(orig_crop_rect.left * sw, orig_crop_rect.top * sh,
                                       orig_crop_rect.right * sw, orig_crop_rect.bottom * sh);
                }
            }
            ScrControl[] sctrls = drag.sctrls;
            if (sc != null && sctrls != null) {
                for (int i = 0; i < sctrls.length; i++)
                    if (sctrls[i] == sc) {
                        drag.sctrli = i + 1;
                        drag.shift_x = (int) sc.anchor.x - ev_x;
                        drag.shift_y = (int) sc.anchor.y - ev_y;
                        return;
                    }
            }
            drag.sctrli = 0;
            drag.shift_x = 0;
            drag.shift_y = 0;
        }
    }

    /**
     * Offsets are measured from the drag start. The pointer is clamped, then the offsets are
     * recomputed from the clamped pointer, so the rects never use an unclamped move.
     */
    public void moveCurrControl(int ev_x, int ev_y) {
        ScrControl sc = getCurrControl();
        if (sc != null) {
            drag.offs_x = ev_x - drag.start_x;
            drag.offs_y = ev_y - drag.start_y;
            if (state == SCR_CTX_SHOT_EDITOR) {
                float sc_x, sc_y;
                float l_lim, r_lim;
                float t_lim, b_lim;
                float w_lim, h_lim;
                Rect vr = smgr.getViewRect();
                if (scrn_crop_rect == null) {
                    drag.offs_x = 0;
                    drag.offs_y = 0;
                }
                else {
                    sc_x = drag.start_x + drag.offs_x + drag.shift_x;
                    sc_y = drag.start_y + drag.offs_y + drag.shift_y;
                    l_lim = vr.left;
                    r_lim = vr.right;
                    t_lim = vr.top;
                    b_lim = vr.bottom;
                    // Edge handles must stay 1/16 of the view size from the opposite edge. With a
                    // view 1600 wide, w_lim is 100; dragging the left edge (bit 2) while the right
                    // edge is at 900 gives r_lim 800, so a pointer at 850 stops at 800. The stk 32
                    // handle is limited only by the view.
                    if (sc.stk != 32) {
                        w_lim = vr.width() / 16;
                        h_lim = vr.height() / 16;
                        if ((sc.stk & 2) == 2)
                            r_lim = Math.min(r_lim, scrn_crop_rect.right) - w_lim;
                        if ((sc.stk & 8) == 8)
                            l_lim = Math.max(l_lim, scrn_crop_rect.left) + w_lim;
                        if ((sc.stk & 4) == 4)
                            b_lim = Math.min(b_lim, scrn_crop_rect.bottom) - h_lim;
                        if ((sc.stk & 16) == 16)
                            t_lim = Math.max(t_lim, scrn_crop_rect.top) + h_lim;
                    }
                    if (sc_x < l_lim) sc_x = l_lim;
                    if (sc_x > r_lim) sc_x = r_lim;
                    if (sc_y < t_lim) sc_y = t_lim;
                    if (sc_y > b_lim) sc_y = b_lim;
                    drag.offs_x = (int) sc_x - (drag.start_x + drag.shift_x);
                    drag.offs_y = (int) sc_y - (drag.start_y + drag.shift_y);
                }
                // This copy happens when the offsets were forced to 0 above, so it equals the
                // origin.
                if (scrn_crop_rect == null)
                    scrn_crop_rect = new RectF(orig_crop_rect);
                if (sc.stk == 32)
                    scrn_crop_rect.union(getDragPointerX(), getDragPointerY());
                else {
                    // Rebuilt from the origin each move; each edge bit adds the offset only to its
                    // own edge.
                    scrn_crop_rect.set(orig_crop_rect);
                    if ((sc.stk & 2) == 2)
                        scrn_crop_rect.left += drag.offs_x;
                    if ((sc.stk & 8) == 8)
                        scrn_crop_rect.right += drag.offs_x;
                    if ((sc.stk & 4) == 4)
                        scrn_crop_rect.top += drag.offs_y;
                    if ((sc.stk & 16) == 16)
                        scrn_crop_rect.bottom += drag.offs_y;
                }
            }
            // Same clamping as the shot editor, but the limits come from calcCropPageRect and the
            // margin is a quarter of its size.
            if (state == SCR_CTX_CROP_EDITOR) {
                float c_margin = 4f;
                float sc_x, sc_y;
                float l_lim, r_lim;
                float t_lim, b_lim;
                float w_lim, h_lim;
                RectF scr_rect;
                if (scrn_crop_rect == null) {
                    drag.offs_x = 0;
                    drag.offs_y = 0;
                }
                else {
                    sc_x = drag.start_x + drag.offs_x + drag.shift_x;
                    sc_y = drag.start_y + drag.offs_y + drag.shift_y;
                    scr_rect = smgr.calcCropPageRect();
                    l_lim = scr_rect.left;
                    r_lim = scr_rect.right;
                    t_lim = scr_rect.top;
                    b_lim = scr_rect.bottom;
                    // Example: a page rect 800 wide gives w_lim 200, so a moved edge stays at
                    // least 200 from the opposite edge.
                    w_lim = scr_rect.width() / c_margin;
                    h_lim = scr_rect.height() / c_margin;
                    if ((sc.stk & 2) == 2)
                        r_lim = Math.min(r_lim, scrn_crop_rect.right) - w_lim;
                    if ((sc.stk & 8) == 8)
                        l_lim = Math.max(l_lim, scrn_crop_rect.left) + w_lim;
                    if ((sc.stk & 4) == 4)
                        b_lim = Math.min(b_lim, scrn_crop_rect.bottom) - h_lim;
                    if ((sc.stk & 16) == 16)
                        t_lim = Math.max(t_lim, scrn_crop_rect.top) + h_lim;
                    if (sc_x < l_lim) sc_x = l_lim;
                    if (sc_x > r_lim) sc_x = r_lim;
                    if (sc_y < t_lim) sc_y = t_lim;
                    if (sc_y > b_lim) sc_y = b_lim;
                    drag.offs_x = (int) sc_x - (drag.start_x + drag.shift_x);
                    drag.offs_y = (int) sc_y - (drag.start_y + drag.shift_y);
                }
                // The book rect is rebuilt from the normalized origin on every move and only
                // updated while the sheet size is known.
                int sw = smgr.getSheetWidth(orig_crop_vpage);
                int sh = smgr.getSheetHeight(orig_crop_vpage);
                if (sw > 0 && sh > 0) {
                    if (book_crop_rect == null)
                        book_crop_rect = new RectF();
                    book_crop_rect.set(orig_crop_rect.left * sw, orig_crop_rect.top * sh,
                            orig_crop_rect.right * sw, orig_crop_rect.bottom * sh);
                    if ((sc.stk & 2) == 2)
                        book_crop_rect.left += drag.offs_x;
                    if ((sc.stk & 8) == 8)
                        book_crop_rect.right += drag.offs_x;
                    if ((sc.stk & 4) == 4)
                        book_crop_rect.top += drag.offs_y;
                    if ((sc.stk & 16) == 16)
                        book_crop_rect.bottom += drag.offs_y;
                }
            }
        }
    }

    /**
     * Reads drag directly, so it must only be called while drag controls exist.
     */
    public int getDragOffsX() {
        return drag.offs_x;
    }

    public int getDragOffsY() {
        return drag.offs_y;
    }

    /**
     * Current clamped anchor position: the start point plus the clamped offset plus the anchor
     * shift.
     */
    public int getDragPointerX() {
        return drag.start_x + drag.offs_x + drag.shift_x;
    }

    public int getDragPointerY() {
        return drag.start_y + drag.offs_y + drag.shift_y;
    }
}
