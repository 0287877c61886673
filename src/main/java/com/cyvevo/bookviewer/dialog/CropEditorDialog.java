/*
 * Runs a crop editor as a toolbar dialog. On start it opens a reader view in the crop-editor
 * display role on one page and hands it, with a starting rectangle and mode, to the shared
 * ScrContext. On DialogDone it turns the edited rectangle into page fractions and stores it in the
 * document under that mode. Three fields carry page, mode and rectangle so a stopped or recreated
 * dialog resumes the same edit: onStop and onSaveInstanceState fill them from ScrContext, onCreate
 * reads them from the Bundle, and onStart uses them. Done, abort and cancel all close through
 * applayAndHide, which rebuilds the normal reader from document properties and releases the
 * editor.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.RectF;
import android.os.Bundle;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrView;

public class CropEditorDialog extends Toolbar {

    /**
     * -1 means no saved page, so onStart falls back to the frame's current page.
     */
    private int saved_crop_pgno = -1;
    private String saved_crop_mode;
    private RectF saved_crop_rect;

    /**
     * Moves ScrContext out of crop-editor state first, then releases the manager of every screen
     * view in the crop-editor role and requests a full repaint for each one released.
     */
    private void releaseScrMgr(ReaderFrame frame) {
        if (ScrContext.get().getState() == ScrContext.SCR_CTX_CROP_EDITOR)
            ScrContext.get().toIdle();

        for (ScrView sv: frame.jdev.getAllScrViews()) {
            if (sv.smgr.drole == DisplayRole.CROP_EDITOR) {
                sv.smgr.release();
                frame.requestRepaint(true);
            }
        }
    }

    private void clearSavedData() {
        saved_crop_pgno = -1;
        saved_crop_mode = null;
        saved_crop_rect = null;
    }
    
    /**
     * Copies only while ScrContext is in crop-editor state; otherwise the fields keep their
     * earlier values.
     */
    private void createSavedData() {
        ScrContext sctx = ScrContext.get();
        if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR) {
            saved_crop_pgno = sctx.orig_crop_vpage;
            saved_crop_mode = sctx.cmd;
            saved_crop_rect = sctx.orig_crop_rect;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clearSavedData();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The edit is captured before releaseScrMgr moves ScrContext to idle, because after that
        // createSavedData would copy nothing.
        createSavedData();
        releaseScrMgr(frame);
    }

    @Override
    public void hide() {
        super.hide();
        releaseScrMgr(frame);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling closes the editor without storing a crop, the same as DialogAbort.
        applayAndHide();
    }

    /**
     * Clamps val into min..max; the max test runs last, so if min exceeds max the result is max.
     * Example: crop(0.9, 0, 0.8) returns 0.8.
     */
    private float crop(float val, float min, float max) {
        if (val < min)
            val = min;
        if (val > max)
            val = max;
        return val;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (saved != null) {
            saved_crop_pgno = saved.getInt("crop-pgno", -1);
            saved_crop_mode = saved.getString("crop-mode");
            saved_crop_rect = saved.getParcelable("crop-rect");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);
        ScrContext sctx = ScrContext.get();
        if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR) {
            createSavedData();
            saved.putInt("crop-pgno", saved_crop_pgno);
            saved.putString("crop-mode", saved_crop_mode);
            saved.putParcelable("crop-rect", saved_crop_rect);
        }
    }

    @Override
    public void onStart() {
        // Returns before super.onStart when a crop-editor view already exists, so a second start
        // creates no second editor.
        for (ScrView sv: frame.jdev.getAllScrViews()) {
            if (sv.smgr.drole == DisplayRole.CROP_EDITOR)
                return; // already active
        }
        super.onStart();

        ReaderView prev_reader = frame.getPrimaryReader();
        if (prev_reader != null) {
            // Stores the primary reader's state in the document properties, which applayAndHide
            // later reads to rebuild that reader.
            prev_reader.smgr.saveIntoDocProps();
        }

        ract.handler.post(new Runnable() {
            @Override
            public void run() {
                // Reposts itself every 50 ms until the frame has a nonzero size.
                if (frame.getWidth() == 0 || frame.getHeight() == 0) {
                    ract.handler.postDelayed(this, 50);
                    return;
                }
                Document doc = frame.jdev.getDocument();
                if (doc == null) {
                    hide();
                    return;
                }

                int crop_pgno = saved_crop_pgno;
                if (crop_pgno < 0) {
                    crop_pgno = frame.getCurrVPage();
                    if (crop_pgno < 0)
                        crop_pgno = 0;
                }

                DisplayParams params = new DisplayParams();
                params.displayRole = DisplayRole.CROP_EDITOR;
                params.init_location = "pbr:/page?page="+crop_pgno;

                ReaderView rw = frame.createReaderView(params);

                RectF ini;
                String crop_mode = saved_crop_mode;
                // With no saved mode, the most specific stored crop wins: the page's own, then the
                // shared crop for the page's parity (-2 even, -1 odd), then the all-pages crop
                // (-3), else zero margins in "all" mode.
                if (crop_mode == null) {
                    if (doc.hasPageCrop(crop_pgno)) {
                        crop_mode = "curr";
                        ini = doc.getPageCrop(crop_pgno);
                    } else if ((crop_pgno&1) == 0 && doc.hasPageCrop(-2)) {
                        crop_mode = "interlaced";
                        ini = doc.getPageCrop(-2);
                    } else if ((crop_pgno&1) == 1 && doc.hasPageCrop(-1)) {
                        crop_mode = "interlaced";
                        ini = doc.getPageCrop(-1);
                    } else if (doc.hasPageCrop(-3)) {
                        crop_mode = "all";
                        ini = doc.getPageCrop(-3);
                    } else {
                        crop_mode = "all";
                        ini = new RectF(0, 0, 0, 0);
                    }
                } else {
                    if ("auto".equals(crop_mode)) {
                        ini = doc.getPageCrop(crop_pgno);
                    } else if ("none".equals(crop_mode)) {
                        ini = doc.getPageCrop(crop_pgno);
                    } else if ("curr".equals(crop_mode)) {
                        ini = doc.getPageCrop(crop_pgno);
                    } else if ("interlaced".equals(crop_mode)) {
                        if ((crop_pgno & 1) == 0)
                            ini = doc.getPageCrop(-2);
                        else
                            ini = doc.getPageCrop(-1);
                    } else {
                        crop_mode = "all";
                        ini = doc.getPageCrop(-3);
                    }
                }
                // Stored crops hold margins as fractions; right and bottom become edge positions,
                // and each edge is clamped so the box spans at least 0.2 of the page. Example:
                // margins left 0.1, right 0.05 give edges 0.1 and 0.95; a left margin of 0.9
                // clamps to 0.8 and pushes right to 1.0.
                ini.left = crop(0.f + ini.left, 0f, 0.8f);
                ini.right = crop(1.f - ini.right, ini.left + 0.2f, 1f);
                ini.top = crop(0.f + ini.top, 0f, 0.8f);
                ini.bottom = crop(1.f - ini.bottom, ini.top + 0.2f, 1f);
                // A saved rectangle is already in edge form, so it replaces the computed one
                // unchanged.
                if (saved_crop_rect != null)
                    ini = saved_crop_rect;

                // The mode is interned because act compares sctx.cmd against the mode literals
                // with ==.
                ScrContext.get().toCropEditor(rw.smgr, ini, crop_mode.intern(), crop_pgno);
            }});
    }

    @Override
    public boolean act(Cmd cmd) {
        if (cmd == Cmd.DialogDone) {
            ScrContext sctx = ScrContext.get();
            if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR) {
                Document doc = frame.jdev.getDocument();
                int sw = sctx.smgr.getSheetWidth();
                int sh = sctx.smgr.getSheetHeight();
                // book_crop_rect is in sheet pixels; dividing by sheet size gives fractions, and
                // right and bottom are turned back into margins. Example: sheet width 1000 and
                // rect right 900 give r = 0.1. Nothing is stored unless both sizes exceed 1.
                if (sw > 1 && sh > 1) {
                    float l = sctx.book_crop_rect.left/sw;
                    float r = 1f - sctx.book_crop_rect.right/sw;
                    float t = sctx.book_crop_rect.top/sh;
                    float b = 1f - sctx.book_crop_rect.bottom/sh;

                    int pageno = frame.getCurrVPage();

                    String cropping_enable_str = "true";
                    // "none" only switches cropping off in the properties and leaves stored crops
                    // alone; every other mode switches it on.
                    if ("none" == sctx.cmd) {
                        cropping_enable_str = "false";
                    } else if ("auto" == sctx.cmd) {
                        // "auto" drops the three shared crops and keeps any per-page crops.
                        doc.delPageCrop(-1);
                        doc.delPageCrop(-2);
                        doc.delPageCrop(-3);
                    } else if ("curr" == sctx.cmd && pageno >= 0) {
                        doc.setPageCrop(frame.getCurrVPage(), l, t, r, b);
                    } else if ("interlaced" == sctx.cmd && pageno >= 0) {
                        // A page's own crop is removed so the shared interlaced crop applies to
                        // it. Even pages share -2 and odd pages -1, as onStart reads them.
                        doc.delPageCrop(pageno);
                        if ((pageno & 1) == 0)
                            doc.setPageCrop(-2, l, t, r, b);
                        else
                            doc.setPageCrop(-1, l, t, r, b);
                    } else {
                        // "all" and any unknown mode remove the page's own crop and both
                        // interlaced crops, so the -3 crop applies.
                        if (pageno >= 0)
                            doc.delPageCrop(pageno);
                        doc.delPageCrop(-1);
                        doc.delPageCrop(-2);
                        doc.setPageCrop(-3, l, t, r, b);
                    }
                    frame.jdev.setPropertyValue("doc.cropping_enable", cropping_enable_str, false);
                    frame.jdev.saveSettings("doc");
                }
                // Reached even when the sheet size was unusable, so the dialog still closes;
                // outside crop-editor state DialogDone only returns true.
                applayAndHide();
            }
            return true;
        } else if (cmd == Cmd.DialogAbort) {
            applayAndHide();
            return true;
        }
        return super.act(cmd);
    }

    private void applayAndHide() {
        try {
            // stop editing
            clearSavedData();

            // Falls back to the frame of the current activity when this dialog has none, and
            // returns quietly if that activity is not a ReaderActivity.
            ReaderFrame frame = this.frame;
            if (frame == null) {
                Activity act = ReaderContext.getCurrActivity();
                if (!(act instanceof ReaderActivity))
                    return;
                frame = ((ReaderActivity) act).frame;
            }

            DisplayParams params = new DisplayParams();
            params.loadFromDocProps(frame.jdev);
            // With no stored location, the rebuilt reader opens at the document's beginning.
            if (params.init_location == null || params.init_location.length() == 0) {
                Document doc = frame.jdev.getDocument();
                params.init_location = doc.getBeginLocation();
            }
            frame.createReaderView(params);
            // The editor is released only after the normal reader view exists.
            releaseScrMgr(frame);
        } catch (Exception e) {
            // Any failure is logged and swallowed, so closing never throws to the caller.
            Log.e(TAG, e, "applayAndHide fails");
        }
    }

    @Override
    public void update() {
        ScrContext sctx = ScrContext.get();
        // While editing with no crop rectangle yet, the current control is cleared and a light
        // repaint is requested.
        if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR && sctx.book_crop_rect == null) {
            sctx.setCurrControl(null, 0, 0);
            frame.requestRepaint(false);
        }
        super.update();
    }

    private static final String TAG = "crop";
}
