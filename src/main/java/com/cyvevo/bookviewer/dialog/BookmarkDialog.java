/*
 * Base for the dialogs that edit a bookmark while the shared ScrContext is bookmarking; its
 * BookmarkEditInfo carries the edit mode, highlight color, stick and TOC flags and the current
 * bookmark from one dialog to the next. onStart() fetches that info, lets the subclass fill its
 * views and closes sibling dialogs that do not match the edit mode. onStop() returns the context
 * to idle only from the dialog that owns the current mode, unless endBookmarkEdit() is handing
 * over to the edit bookmark dialog. onSaveInstanceState() and onCreate() carry mode, color and
 * bookmark index across recreation, and the create and set helpers persist changes through
 * saveBookmark().
 */
package com.cyvevo.bookviewer.dialog;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.View;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.SelectionType;
import com.cyvevo.widget.IconButton;

public abstract class BookmarkDialog extends ReaderDialog implements View.OnClickListener {

	/** Bookmark edit modes */
	public static final int BM_EDIT_NONE    = 0; // None of the following
	public static final int BM_EDIT_QUOTE   = 1; // Selecting quote
	public static final int BM_EDIT_ERASE   = 2; // Highlight eraser
	public static final int BM_EDIT_ANCHOR  = 3; // Selecting anchor
	/**
	 * The order of these values matters: modes below BM_EDIT_COLOR belong to the edit bookmark
	 * dialog itself, while COLOR, ICON and NOTE each have their own dialog, which onStart() and
	 * onStop() test with < and >=.
	 */
	public static final int BM_EDIT_COLOR   = 4; // Edit color
	public static final int BM_EDIT_ICON    = 5; // Edit icon
	public static final int BM_EDIT_NOTE    = 6; // Edit note
	public static final int BM_EDIT_SHOT    = 7; // Making page screenshot


	
	/** Set while switching to another bookmark dialog, so onStop() keeps the bookmarking state */
	protected boolean switching_to_another_bookmark_dialog;
	/** Set when onCreate() restored from a saved state */
	protected boolean restoring_from_saved_state;
	/** Bookmark extra info attached to ScrContext */
	protected BookmarkEditInfo bei;

	public BookmarkDialog(int layout_id) { super(layout_id); }

	/**
	 * Called from onStart() just before super.onStart(), and only when bookmarking is active, the
	 * edit info exists and the document is open; subclasses fill their views from bei here.
	 */
	protected abstract void setupBookmark();
	
	@Override
	public abstract void onClick(View v);

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Rebuilds the bookmarking session only if the context is idle, so a running session is
		// never replaced. A saved index of -1 means no bookmark, yet stick mode still restores
		// with a null bookmark; without a document the dialog hides instead.
		if (saved != null) {
			restoring_from_saved_state = true;
			boolean stick_mode = saved.getBoolean("bookmark_stick_mode", false);
			int     edit_mode  = saved.getInt("bookmark_edit_mode", BookmarkDialog.BM_EDIT_NONE);
			int     highlight_color = saved.getInt("bookmark_color", 0);
			int     bm_idx     = saved.getInt("bookmark_id", -1);
			ScrContext sctx = ScrContext.get();
			if ((bm_idx >= 0 || stick_mode) && sctx.getState() == ScrContext.SCR_CTX_IDLE) {
				Document doc = ReaderContext.getJniWrapper().getDocument();
				if (doc == null) {
					hide();
				} else {
					BookmarkEditInfo bem = sctx.toBookmarkDialog(bm_idx < 0? null : doc.getBookmark(bm_idx), stick_mode);
					bem.edit_mode = edit_mode;
					// The color is saved as an ordinal and mapped back through
					// BookmarkColor.VALUES; when nothing was saved, the default 0 picks the first
					// entry.
					bem.highlight_color = BookmarkColor.VALUES[highlight_color];
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		ScrContext sctx = ScrContext.get();
		// Saves only while this dialog's info is still the context's current one, so a stale
		// dialog cannot overwrite another dialog's state. bookmark_id is left out when there is no
		// bookmark, and onCreate() then reads it as -1.
		if (sctx.isBookmarking() && bei == sctx.getBookmarkExtra()) {
			saved.putBoolean ("bookmark_stick_mode", bei.stick_mode);
			saved.putInt     ("bookmark_edit_mode", bei.edit_mode);
			saved.putInt     ("bookmark_color", bei.highlight_color.ordinal());
			if (bei.bookmark != null)
				saved.putInt ("bookmark_id", bei.bookmark.index);
		}
	}

	@Override
	public void onStart() {
		switching_to_another_bookmark_dialog = false;
		Document doc = frame.jdev.getDocument();
		ScrContext sctx = ScrContext.get();
		bei = sctx.getBookmarkExtra();
		// With no bookmarking session or no open document, the dialog still runs super.onStart()
		// and then hides itself.
		if (!sctx.isBookmarking() || bei == null || doc == null || !doc.isOpen()) {
			super.onStart();
			hide();
		} else {
			setupBookmark();
			super.onStart();
			// Each mode from COLOR up belongs to one dialog. The color, icon and note dialogs
			// close when the mode is not theirs, and the main edit dialog closes whenever one of
			// them is active; for example, BM_EDIT_ICON closes the color, note and edit dialogs
			// and keeps the icon dialog.
			if (bei.edit_mode != BookmarkDialog.BM_EDIT_COLOR)
				getDlgMgr().closeDialog("edit_bookmark_color_dialog");
			if (bei.edit_mode != BookmarkDialog.BM_EDIT_ICON)
				getDlgMgr().closeDialog("edit_bookmark_icon_dialog");
			if (bei.edit_mode != BookmarkDialog.BM_EDIT_NOTE)
				getDlgMgr().closeDialog("edit_bookmark_note_dialog");
			if (bei.edit_mode >= BookmarkDialog.BM_EDIT_COLOR)
				getDlgMgr().closeDialog("edit_bookmark_dialog");
		}
		// Cleared after every start, so only the first start after a restore sees the flag.
		restoring_from_saved_state = false;
	}

	@Override
	public void onStop() {
		super.onStop();
		// Skipped during a handover from endBookmarkEdit(). Otherwise only the dialog owning the
		// current mode ends the session: EditBookmark for modes below COLOR, or the matching
		// color, icon or note dialog. Stopping the edit dialog while icon mode is active therefore
		// leaves bookmarking running.
		if (!switching_to_another_bookmark_dialog) {
			ScrContext sctx = ScrContext.get();
			if (sctx.isBookmarking() && sctx.getBookmarkExtra() == bei) {
				if (bei.edit_mode < BookmarkDialog.BM_EDIT_COLOR) {
					if (this instanceof EditBookmark)
						sctx.toIdle();
				} else {
					if (bei.edit_mode == BookmarkDialog.BM_EDIT_COLOR && this instanceof EditBookmarkColor)
						sctx.toIdle();
					if (bei.edit_mode == BookmarkDialog.BM_EDIT_ICON && this instanceof EditBookmarkIcon)
						sctx.toIdle();
					if (bei.edit_mode == BookmarkDialog.BM_EDIT_NOTE && this instanceof EditBookmarkNote)
						sctx.toIdle();
				}
			}
		}
	}

	/**
	 * Ends this dialog and clears the selection. In stick or TOC mode the flow continues to the
	 * edit bookmark dialog; only TOC mode keeps the current bookmark.
	 */
	protected void endBookmarkEdit() {
		ScrContext.get().setSelection(null);
		if (bei.stick_mode || bei.toc_mode) {
			// The flag is set before hide() so that onStop() of this dialog keeps the session for
			// the next dialog; the edit mode drops back to BM_EDIT_NONE.
			switching_to_another_bookmark_dialog = true;
			bei.edit_mode = 0;
			if (!bei.toc_mode) bei.bookmark = null;
			hide();
			getDlgMgr().showEditBookmarkDialog();
		}
		else hide();
	}

	/**
	 * Makes this dialog the click and long-click listener of the view; ids missing from the layout
	 * are skipped.
	 */
	protected void setOnClickListener(int res_id) {
		View view = getContentView().findViewById(res_id);
		if (view != null) {
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
		}
	}

	/**
	 * Persists the bookmark, marks the document's bookmarks as changed and refreshes the
	 * bookmark's selections, then updates the TOC dialog and requests a repaint. A null bookmark
	 * is ignored.
	 */
	protected void saveBookmark(ReaderActivity ract, BookmarkItem bm) {
		if (bm != null) {
			bm.save();
			bm.doc.bookmarks_changed = true;
			bm.updateSelections();
			ract.frame.dialogs.upateDialog("toc_dialog");
			ract.frame.requestRepaint(true);
		}
	}

	/**
	 * Builds a bookmark from the current generic selection, but only when bei has none yet. It
	 * returns whether bei holds a bookmark afterwards, so it is also true for an existing one, and
	 * false without an open document or an active bookmarking session.
	 */
	protected boolean createBookmark(boolean temporary, BookmarkIcon icon, boolean no_highlight) {
		Document doc = ract.frame.jdev.getDocument();
		if (doc == null || !doc.isOpen())
			return false;
		ScrContext sctx = ScrContext.get();
		if (!sctx.isBookmarking())
			return false;
		ScrSelection ssel = sctx.ssel; 
		if (bei.bookmark == null && ssel != null && ssel.type == SelectionType.GENERIC) {
			// Stick mode without a color defaults to yellow so that the new highlight can be seen.
			if (bei.stick_mode && bei.highlight_color == BookmarkColor.NONE)
				bei.highlight_color = BookmarkColor.YELLOW;
			ScrManager smgr = ssel.smgr;
			String anchorUri = ssel.getAnchorUri(); 
			String startUri  = ssel.getStartUri(); 
			String stopUri   = ssel.getStopUri(); 
			String    text   = ssel.getText();
			// Text and URIs are read before the selection is cleared.
			sctx.setSelection(null);
			// The anchor falls back from the selection's anchor to its start, then its stop, then
			// the current location of the selection's screen manager.
			if (anchorUri == null) {
				if (startUri != null)
					anchorUri = startUri;
				else if (stopUri != null)
					anchorUri = stopUri;
				else
					anchorUri = smgr.getCurrentLocation(false);
			}

			// no_highlight drops the selected range and colors the bookmark NONE, leaving only the
			// anchor; bei.highlight_color is kept for later use.
			if (no_highlight)
				startUri = stopUri = null;
			bei.bookmark = doc.newBookmark(anchorUri, startUri, stopUri);
			if (bei.bookmark != null) {
				if (temporary)
					bei.bookmark.setTemporary(true);
				bei.bookmark.setSelectionStart(startUri);
				bei.bookmark.setSelectionEnd(stopUri);
				bei.bookmark.setAnchorUri(anchorUri);
				bei.bookmark.setIcon(icon);
				bei.bookmark.setText(text);
				bei.bookmark.setTime(System.currentTimeMillis());
				if (no_highlight)
					bei.bookmark.setColor(BookmarkColor.NONE);
				else
					bei.bookmark.setColor(bei.highlight_color);
				saveBookmark(ract, bei.bookmark);
			}
		}
		return bei.bookmark != null;
	}

	/**
	 * Null means NONE. The color is always remembered in bei, even without a bookmark, so a later
	 * createBookmark() uses it; the bookmark is saved only when its color actually changes.
	 */
	protected void setColor(BookmarkItem bm, BookmarkColor color) {
		if (color == null)
			color = BookmarkColor.NONE;
		bei.highlight_color = color;
		if (bm != null && bm.getColor() != color) {
			bm.setColor(color);
			saveBookmark(ract, bm);
		}
	}

	/**
	 * Unlike setColor(), this saves the bookmark even when the icon is unchanged and stores
	 * nothing in bei.
	 */
	protected void setIcon(BookmarkItem bm, BookmarkIcon icon) {
		if (icon == null)
			icon = BookmarkIcon.NONE;
		if (bm != null) {
			bm.setIcon(icon);
			saveBookmark(ract, bm);
		}
	}
	
	/**
	 * For a visible IconButton, the color button with a highlight color gets a color swatch inset
	 * by the button's padding, using the "szIp" dimension when the button has no padding. The
	 * other buttons get the TOC button background in stick mode and none otherwise. The padding is
	 * set again afterwards because changing the background may replace it.
	 */
	protected void updateButton(BookmarkEditInfo bem, int res_id, boolean visible, boolean active) {
		View view = getContentView().findViewById(res_id);
		view.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible && view instanceof IconButton) {
			IconButton btn = (IconButton) view;
			int pl = btn.getPaddingLeft(), pt = btn.getPaddingTop(), pr = btn.getPaddingRight(), pb = btn.getPaddingBottom();
			if (res_id == R.id.cmd_set_color && bem.highlight_color != BookmarkColor.NONE) {
				if (pl == 0 && pt == 0 && pr == 0 && pb == 0) {
					pl = pt = pr = pb = (int) getDlgMgr().getDimension("szIp");
				}
				Drawable bg;
				Drawable dr = new ColorDrawable(bem.highlight_color.background_color());
				if (bem.stick_mode) {
					// Only layer 0 is inset, so the color swatch sits inside the padding while the
					// TOC button frame is drawn at full size.
					LayerDrawable ldr = new LayerDrawable(new Drawable[] { dr, ract.getResources().getDrawable(R.drawable.toc_button_bg) });
					ldr.setLayerInset(0, pl, pt, pr, pb);
					bg = ldr;
				} else {
					bg = new InsetDrawable(dr, pl, pt, pr, pb);
				}
				btn.setBackgroundDrawable(bg);
			} else if (bem.stick_mode) {
				btn.setBackgroundResource(R.drawable.toc_button_bg);
			} else {
				btn.setBackgroundResource(0);
			}
			btn.setPadding(pl, pt, pr, pb);
			btn.setViewActivated(visible && active);
		}
	}
}
