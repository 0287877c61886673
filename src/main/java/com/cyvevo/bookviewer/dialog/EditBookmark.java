/*
 * Runs the main bookmark editing panel, with all its state kept in the shared bei edit info and
 * the ScrContext singleton. setupBookmark fills the panel from the current bookmark, or clears it
 * in stick mode, wires the click handlers and resets the edit mode. onClick either toggles a
 * pending drag mode (1 highlight, 2 erase, 3 comment, 7 screenshot) when in stick mode with no
 * bookmark, or hands off to the color or note dialog by setting edit_mode 4 or 6. updateControls
 * recomputes every button from toc_mode, stick_mode, edit_mode and the bookmark's note and image.
 * The set* helpers always refresh the panel view and, given a bookmark, also write and save it.
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The UI for bookmark edit operations. It can edit either a standalone bookmark,
 * in which case it's position is set manually, or a bookmark embedded in TOC,
 * in which case it's centered over TOC table.
 * 
 */
public class EditBookmark extends BookmarkDialog implements View.OnClickListener {

    public EditBookmark() {super(R.layout.edit_bookmark);}

    @Override public int getGravity() {
        BookmarkEditInfo bei = ScrContext.get().getBookmarkExtra();
        // A missing edit info counts as non-TOC, so the panel sits top-center unless it edits a
        // TOC entry.
        return bei != null && bei.toc_mode ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    }

    @Override public int getDesiredWidth() {return ViewGroup.LayoutParams.WRAP_CONTENT;}
    @Override public int getDesiredHeight() {return ViewGroup.LayoutParams.WRAP_CONTENT;}

    @Override public boolean isMovable() {return true;}

    /**
     * Nothing is touched unless bookmarking is active. For each button two flags are computed; the
     * second is true only where edit_mode equals the drag mode that button toggles, for example
     * cmd_quote_make with mode 1.
     */
    private void updateControls() {
        ScrContext sctx = ScrContext.get();
        if (!sctx.isBookmarking()) return;
        final int mode = bei.edit_mode;
        final boolean has_note = bei.bookmark != null && bei.bookmark.hasNote();
        final boolean has_image = bei.bookmark != null && bei.bookmark.hasImage();
        // In TOC mode no page selection exists, so quoting and screenshots are off and only color,
        // note and delete remain.
        if (bei.toc_mode) {
            updateButton(bei, R.id.cmd_quote_make,      false, false);
            updateButton(bei, R.id.cmd_set_color,       true,  false);
            updateButton(bei, R.id.cmd_screenshot_make, false, false);
            updateButton(bei, R.id.cmd_screenshot_erase,false, false);
        }
        else {
            updateButton(bei, R.id.cmd_quote_make,      bei.stick_mode, mode == 1);
            updateButton(bei, R.id.cmd_set_color,       false,          false);
            // In stick mode with no bookmark, screenshot-make toggles drag mode 7; otherwise make
            // and erase are exclusive on whether the bookmark already has an image.
            if (bei.stick_mode && bei.bookmark == null) {
                updateButton(bei, R.id.cmd_screenshot_make, true,  mode == 7);
                updateButton(bei, R.id.cmd_screenshot_erase,false, false);
            }
            else {
                updateButton(bei, R.id.cmd_screenshot_make, !has_image, false);
                updateButton(bei, R.id.cmd_screenshot_erase, has_image, false);
            }
        }
        // Note buttons follow has_note, except in stick mode with no bookmark, where note-add
        // toggles comment drag mode 3.
        if (bei.toc_mode || !(bei.stick_mode && bei.bookmark == null)) {
            updateButton(bei, R.id.cmd_note_add,  !has_note,          false     );
            updateButton(bei, R.id.cmd_note_edit,  has_note,          false     );
        }
        else {
            updateButton(bei, R.id.cmd_note_add,   true,           mode == 3  );
            updateButton(bei, R.id.cmd_note_edit, false,           false     );
        }
        // TOC entries use cmd_delete, while page bookmarks use cmd_erase, which doubles as the
        // drag-to-erase toggle (mode 2).
        if (bei.toc_mode) {
            updateButton(bei, R.id.cmd_delete, true,  false);
            updateButton(bei, R.id.cmd_erase,  false, false);
        }
        else {
            updateButton(bei, R.id.cmd_delete, false,          false     );
            updateButton(bei, R.id.cmd_erase,  true,           mode == 2 );
        }
        updateButton(bei, R.id.cmd_cancel, true, false);
    }

    /**
     * Acts only while the bookmark is sticked. A null bookmark empties the panel; the set* calls
     * pass a null item so only the views change and nothing is saved.
     */
    public void setNewBookmark(BookmarkItem bookmark, ScrSelection ssel) {
        ScrContext sctx = ScrContext.get();
        if (sctx.isBookmarkSticked()) {
            if (bookmark == null) {
                bei.bookmark = null;
                sctx.setSelection(null);
                setBookmarkEditMode(0);
                setColor(null, BookmarkColor.NONE);
                setIcon(null, BookmarkIcon.NONE);
                setCiteText(null, "");
                setNoteText(null, "");
                setTimeStamp(null, 0);
                setImage(null, null);
            }
            else {
                bei.bookmark = bookmark;
                // The selection controls are shown only when the bookmark came with a selection.
                sctx.setSelection(ssel);
                sctx.showSelectionControls(ssel != null);
                setColor(null, bookmark.getColor());
                setIcon(null, bookmark.getIcon());
                setCiteText(null, bookmark.getText());
                setNoteText(null, bookmark.getNote());
                setTimeStamp(null, bookmark.getTime());
                setImage(null, bookmark.getImage());
                // In erase mode, picking a bookmark deletes it at once and drops it from the
                // panel. Both branches then reset the mode to 0, so each drag mode acts once.
                if (bei.edit_mode == 2) {
                    askBookmarkDelete(guessScrManager(), bei.bookmark);
                    bei.bookmark = null;
                    sctx.setSelection(null);
                }
                setBookmarkEditMode(0);
            }
        }
    }

    /**
     * The drag hint appears only in stick mode and only for modes 1, 3, 7 and 2; other modes
     * change silently.
     */
    private void setBookmarkEditMode(int new_mode) {
        if (new_mode == 1 && bei.stick_mode)
            ract.showText(getString(R.string.msg_drag_over_to_highlight));
        else if (new_mode == 3 && bei.stick_mode)
            ract.showText(getString(R.string.msg_drag_over_to_comment));
        else if (new_mode == 7 && bei.stick_mode)
            ract.showText(getString(R.string.msg_drag_over_to_screenshot));
        else if (new_mode == 2 && bei.stick_mode)
            ract.showText(getString(R.string.msg_drag_over_to_unmark));
        bei.edit_mode = new_mode;
        // Runs after the store so the buttons reflect the new mode.
        updateControls();
    }

    /**
     * A zero timestamp means no time is set and shows the set-time prompt. Any other value is
     * shown as short date and time on two lines, in the default locale.
     */
    private void setTimeStamp(BookmarkItem bm, long timestamp) {
        if (bm != null) {
            bm.setTime(timestamp);
            saveBookmark(ract, bm);
        }
        TextView tmview = (TextView)getContentView().findViewById(R.id.bookmark_time);
        if (tmview != null) {
            if (timestamp != 0) {
                String date = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(new Date(timestamp));
                String time = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT).format(new Date(timestamp));
                tmview.setText(date + "\n" + time);
            }
            else tmview.setText(R.string.txt_set_time);
        }
    }

    private void setNoteText(BookmarkItem bm, CharSequence note) {
        if (note == null) note = "";
        TextView tv = (TextView)getContentView().findViewById(R.id.bookmark_note);
        // Compares by reference, so setText is skipped only when the same CharSequence object the
        // view already holds is passed back.
        if (tv != null && tv.getText() != note) tv.setText(note);
        if (bm != null) {
            bm.setNote(note.toString());
            saveBookmark(ract, bm);
        }
    }

    /**
     * Only writes to the bookmark; the panel has no cite view, so a null item makes this a no-op.
     */
    private void setCiteText(BookmarkItem bm, CharSequence cite) {
        if (cite == null) cite = "";
        if (bm != null) {
            bm.setText(cite.toString());
            saveBookmark(ract, bm);
        }
    }

    private void setImage(BookmarkItem bm, Bitmap bitmap) {
        View view = getContentView().findViewById(R.id.bookmark_image);
        if (view instanceof ImageView) {
            ((ImageView)view).setImageBitmap(bitmap);
            // A null bitmap hides the image view rather than leaving an empty frame.
            view.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        }
        if (bm != null) {
            bm.setImage(bitmap);
            saveBookmark(ract, bm);
            // Changing the image flips has_image, which decides which screenshot button is
            // available.
            updateControls();
        }
    }

    void setScreenshot(Bitmap bitmap) {
        ScrContext sctx = ScrContext.get();
        // With no current bookmark this only updates the preview, because setImage saves only a
        // non-null item.
        if (sctx.isBookmarking())
            setImage(bei.bookmark, bitmap);
    }

    @Override protected void setupBookmark() {
        ScrContext sctx = ScrContext.get();
        BookmarkItem bm = bei.bookmark;
        // A pending erase applies to the finished selection: each document bookmark whose
        // selection intersects it is collected and deleted in one call, for example 3 overlapping
        // highlights give one message with count 3.
        if (bei.edit_mode == 2 && sctx.ssel != null) {
            bei.edit_mode = 0;
            Document doc = ract.frame.jdev.getDocument();
            ArrayList<BookmarkItem> del = new ArrayList<BookmarkItem>();
            for (BookmarkItem b : doc.getBookmarks()) {
                ScrSelection ssel = sctx.ssel.smgr.getScrSelection(b.getSelectionKey());
                if (ScrSelection.intersects(sctx.ssel, ssel))
                    del.add(b);
            }
            if (del.size() > 0)
                askBookmarkDelete(sctx.ssel.smgr, del.toArray(new BookmarkItem[del.size()]));
            else
                ract.showText(getString(R.string.msg_no_bookmarks_to_delete));
            sctx.setSelection(null);
        }
        bei.edit_mode = 0;
        if (bm != null && sctx.ssel != null) {
            // If the active selection is another one, the bookmark's own selection is restored. If
            // it is the bookmark's, its current range, anchor and text are copied into the
            // bookmark and saved, so a resized selection updates it.
            if (sctx.ssel.key != bm.getSelectionKey()) {
                ScrSelection ssel = sctx.ssel.smgr.getScrSelection(bm.getSelectionKey());
                sctx.setSelection(ssel);
            }
            else {
                String anchorUri = sctx.ssel.getAnchorUri(), startUri = sctx.ssel.getStartUri(),
                        stopUri = sctx.ssel.getStopUri(), text = sctx.ssel.getText();
                bm.setSelectionStart(startUri);
                bm.setSelectionEnd(stopUri);
                bm.setAnchorUri(anchorUri);
                bm.setText(text);
                saveBookmark(ract, bm);
            }
        }
        // Outside stick mode a panel with no bookmark has nothing to edit and closes; in stick
        // mode it stays open with empty fields.
        if (bm == null) {
            if (!bei.stick_mode) {
                hide();
                return;
            }
            setColor(null, BookmarkColor.NONE);
            setIcon(null, BookmarkIcon.NONE);
            setCiteText(null, "");
            setNoteText(null, "");
            setTimeStamp(null, 0);
            setImage(null, null);
        }
        else {
            // Selections are refreshed before the bookmark's fields are read into the views.
            bm.updateSelections();
            setColor(null, bm.getColor());
            setIcon(null, bm.getIcon());
            setCiteText(null, bm.getText());
            setNoteText(null, bm.getNote());
            setTimeStamp(null, bm.getTime());
            setImage(null, bm.getImage());
        }
        setOnClickListener(R.id.bookmark_time);
        setOnClickListener(R.id.cmd_note_add);
        setOnClickListener(R.id.cmd_note_edit);
        setOnClickListener(R.id.cmd_quote_make);
        setOnClickListener(R.id.cmd_set_color);
        setOnClickListener(R.id.cmd_screenshot_make);
        setOnClickListener(R.id.cmd_screenshot_erase);
        setOnClickListener(R.id.cmd_delete);
        setOnClickListener(R.id.cmd_erase);
        setOnClickListener(R.id.cmd_cancel);
        if (sctx.ssel != null && bm != null)
            sctx.showSelectionControls(true);
        setBookmarkEditMode(bei.edit_mode);
        ract.frame.requestRepaint(true);
    }

    /**
     * Falls back from the context's manager to the selection's manager, then to the primary
     * reader's manager, and may still return null.
     */
    private ScrManager guessScrManager() {
        ScrContext sctx = ScrContext.get();
        ScrManager smgr = sctx.smgr;
        if (smgr == null && sctx.ssel != null) smgr = sctx.ssel.smgr;
        if (smgr == null) {
            ReaderView rw = frame.getPrimaryReader();
            if (rw != null) smgr = rw.smgr;
        }
        return smgr;
    }

    @Override
    public void onClick(View v) {
        ScrContext sctx = ScrContext.get();
        // Once bookmarking has ended, any click closes the panel and returns the context to idle.
        if (!sctx.isBookmarking()) {hide(); sctx.toIdle();  ract.frame.requestRepaint(false); return;}
        BookmarkItem bm = bei.bookmark;
        int id = v.getId();
        if (id == R.id.bookmark_time) {
            // Acts as a toggle: a set time is cleared and an unset one becomes the current time.
            // With no bookmark, only the view changes.
            if (bm != null && bm.getTime() != 0) setTimeStamp(bm, 0);
            else setTimeStamp(bm, System.currentTimeMillis());
        }
        else if (id == R.id.cmd_note_edit || id == R.id.cmd_note_add) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Comment);
            if (bei.stick_mode && bm == null) {
                if (bei.edit_mode == 3) setBookmarkEditMode(0);
                else setBookmarkEditMode(3);
            }
            else {
                // The flag and mode 6 are set before hide() and before the note dialog is shown.
                switching_to_another_bookmark_dialog = true;
                bei.edit_mode = 6;
                hide();
                getDlgMgr().showEditBookmarkNoteDialog();
            }
        }
        else if (id == R.id.cmd_quote_make) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Highlight);
            if (bei.stick_mode && bm == null) {
                // Any current selection is dropped before the highlight drag mode toggles.
                sctx.setSelection(null);
                if (bei.edit_mode == 1)
                    setBookmarkEditMode(0);
                else setBookmarkEditMode(1);
            }
            else {
                switching_to_another_bookmark_dialog = true;
                bei.edit_mode = 4;
                hide();
                getDlgMgr().showEditBookmarkColorDialog();
            }
        }
        else if (id == R.id.cmd_set_color) {
            if (bm != null) {
                switching_to_another_bookmark_dialog = true;
                bei.edit_mode = 4;
                hide();
                getDlgMgr().showEditBookmarkColorDialog();
            }
        }
        else if (id == R.id.cmd_screenshot_make) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Screenshot);
            sctx.showSelectionControls(false);
            // Only stick mode can toggle screenshot mode 7; otherwise the mode just returns to 0.
            if (bei.stick_mode) {
                if (bei.edit_mode == 7)
                    setBookmarkEditMode(0);
                else setBookmarkEditMode(7);
            }
            else setBookmarkEditMode(0);
            frame.requestRepaint(false);
        }
        else if (id == R.id.cmd_screenshot_erase) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Erase);
            // With no bookmark, this only clears and hides the preview.
            setImage(bm, null);
            frame.requestRepaint(false);
        }
        else if (id == R.id.cmd_delete || id == R.id.cmd_erase) {
            GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_NotesMode_Erase);
            if (bei.stick_mode && bm == null) {
                sctx.setSelection(null);
                if (bei.edit_mode == 2)
                    setBookmarkEditMode(0);
                else setBookmarkEditMode(2);
            }
            else {
                // The panel is detached from the bookmark before deletion; bm still holds it for
                // the call.
                bei.bookmark = null;
                sctx.setSelection(null);
                setBookmarkEditMode(0);
                askBookmarkDelete(guessScrManager(), bm);
            }
        }
        else if (id == R.id.cmd_cancel) {
            hide();
            sctx.toIdle();
            ract.frame.requestRepaint(false);
        }
    }

    /**
     * Bookmarks are marked deleted and saved, not removed, and doc is taken from the last one. An
     * empty list leaves doc null, so no dialog or message appears.
     */
    private void askBookmarkDelete(ScrManager smgr, BookmarkItem... bookmarks) {
        Document doc = null;
        int count = 0;
        for (BookmarkItem bm : bookmarks) {
            doc = bm.doc;
            bm.setDeleted(true);
            bm.save();
            bm.updateSelections();
            doc.bookmarks_modified = true;
            ++count;
        }
        if (doc != null && doc.bookmarks_modified) {
            // The panel closes unless the bookmark is sticked; the deleted-count message is
            // skipped for TOC entries.
            if (!ScrContext.get().isBookmarkSticked()) hide();
            getDlgMgr().showDialog("del_bookmark_confirmation_dialog");
            getDlgMgr().upateAll();
            if (!bei.toc_mode) ract.showText(getString(R.string.msg_n_bookmarks_deleted, count));
        }
    }

}
