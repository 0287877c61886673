/*
 * Full-screen, fixed dialog for typing a note attached to a bookmark while ScrContext is in its
 * bookmarking state. setupBookmark reuses the bookmark being edited or creates a temporary one,
 * then fills the note field. onClick saves the note (creating the bookmark if needed), clears the
 * field, or cancels, and every path except clearing ends the bookmark edit. When the dialog is
 * rebuilt from saved state, onCreate puts the screen context back into the bookmark dialog state
 * for the stored bookmark.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;

public class EditBookmarkNote extends BookmarkDialog implements View.OnClickListener {
	public EditBookmarkNote() {
		super(R.layout.edit_bookmark_note);
	}
	@Override
	public int getGravity() {
		return Gravity.FILL;
	}

	@Override
	public int getDesiredWidth() {
		return WindowManager.LayoutParams.MATCH_PARENT;
	}

	@Override
	public int getDesiredHeight() {
		return WindowManager.LayoutParams.MATCH_PARENT;
	}
	@Override
	public boolean isMovable() {
		return false;
	}
	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Only a restored dialog reaches this; the context is moved back only when it is idle, and
		// a missing document hides the dialog instead.
		if (null != saved) {
			boolean stick_mode = saved.getBoolean("bookmark_stick_mode", false);
			int bm_idx = saved.getInt("bookmark_id", -1);
			ScrContext sctx = ScrContext.get();
			if (bm_idx >= 0 || stick_mode) {
				if (sctx.getState() != ScrContext.SCR_CTX_IDLE) {
					return;
				} else {
					Document doc = ReaderContext.getJniWrapper().getDocument();
					if (doc == null) {
						hide();
					} else {
						// A negative id means no stored bookmark, which is still accepted in stick
						// mode.
						BookmarkItem item = (bm_idx < 0) ? null : doc.getBookmark(bm_idx);
						if (item != null || stick_mode) {
							sctx.toBookmarkDialog(item, stick_mode);
							return;
						}
					}
				}
			}
		}
	}
	/**
	 * With bm null only the text view changes; with a bookmark the note is also stored and saved,
	 * and a non-empty note on an icon-less bookmark gets the REMARK icon.
	 */
	private void setNoteText(BookmarkItem bm, CharSequence note) {
		if (note == null) {
			note = "";
		}
		TextView tv = (TextView)getContentView().findViewById(R.id.bookmark_note);
		// The identity check skips setText when the view already holds that same CharSequence, as
		// when OK passes the view's own text back.
		if (tv != null && tv.getText() != note) {
			tv.setText(note);
		}
		if (bm != null) {
			if (note.length() > 0 && bm.getIcon() == BookmarkIcon.NONE) {
				bm.setIcon(BookmarkIcon.REMARK);
			}
			bm.setNote(note.toString());
			saveBookmark(ract, bm);
		}
	}
	@Override
	protected void setupBookmark() {
		bei.edit_mode = 6;
		if (bei.bookmark == null) {
			// A bookmark created here is temporary, so Cancel can delete it; OK makes it
			// permanent.
			if (createBookmark(true, BookmarkIcon.REMARK, false)) {
				bei.bookmark.setTemporary(true);
			}
		}
		if (bei.bookmark != null) {
			bei.bookmark.updateSelections();
		}
		// On restore the view keeps the user's typed text instead of being reset to the stored
		// note.
		if (!restoring_from_saved_state) {
			if (bei.bookmark != null) {
				setNoteText(null, bei.bookmark.getNote());
			} else {
				setNoteText(null, "");
			}
		}
		setOnClickListener(R.id.cmd_ok);
		setOnClickListener(R.id.cmd_delete);
		setOnClickListener(R.id.cmd_erase);
		setOnClickListener(R.id.cmd_cancel);
		ract.frame.requestRepaint(true);
	}
	@Override
	public void onClick(View v) {
		ScrContext sctx = ScrContext.get();
		if (!sctx.isBookmarking()) {
			hide();
			sctx.toIdle();
			ract.frame.requestRepaint(false);
		} else {
			int viewId = v.getId();
			// Delete and erase only empty the text field; the stored note and the edit stay until
			// OK or Cancel.
			if (viewId == R.id.cmd_delete || viewId == R.id.cmd_erase) {
				setNoteText(null, "");
				getDlgMgr().upateDialog("toc_dialog");
			} else {
				if (viewId == R.id.cmd_ok) {
					TextView note_view = (TextView)getContentView().findViewById(R.id.bookmark_note);
					CharSequence text = note_view.getText();
					setNoteText(bei.bookmark, text);
					// If there is still no bookmark and none can be created, the typed text goes
					// to the clipboard so it is not lost.
					if (bei.bookmark == null && !createBookmark(false, BookmarkIcon.REMARK, false)) {
						ract.showText(ract.getString(R.string.msg_comment_failed));
						if (putToClipboard(text)) {
							ract.showText(ract.getString(R.string.msg_comment_in_clipboard));
						}
					} else {
						setNoteText(bei.bookmark, text);
						if (bei.bookmark.isTemporary()) {
							bei.bookmark.setTemporary(false);
						}
						if (bei.bookmark.getIcon() == BookmarkIcon.NONE) {
							bei.bookmark.setIcon(BookmarkIcon.REMARK);
						}
						saveBookmark(ract, bei.bookmark);
					}
				}
				if (viewId == R.id.cmd_cancel) {
					if (bei.bookmark != null && bei.bookmark.isTemporary()) {
						bei.bookmark.doc.delBookmark(bei.bookmark);
					}
				}
				endBookmarkEdit();
				ract.frame.requestRepaint(false);
				getDlgMgr().upateAll();
			}
		}
	}

	@SuppressLint("NewApi")
	private boolean putToClipboard(CharSequence text) {
		if (text != null && text.length() != 0) {
			String label = text.toString();
			// Texts over 32 characters get a label of their first 30 characters plus an ellipsis,
			// e.g. 40 characters give a 31-character label; the full text is still copied.
			if (text.length() > 32) {
				label = text.subSequence(0, 30).toString() + '\u2026';
			}
			// Below API 11 the older android.text clipboard is used, which takes no label.
			if (Build.VERSION.SDK_INT < 11) {
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager)ract.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager)ract.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(label, text);
				clipboard.setPrimaryClip(clip);
			}
			return true;
		}
		return false;
	}
}
