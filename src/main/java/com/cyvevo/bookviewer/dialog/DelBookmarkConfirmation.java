/*
 * Confirms or reverts a batch of bookmarks that are already flagged as deleted. When the dialog
 * starts, it counts the flagged bookmarks and shows that number. The OK button, hide() and
 * cancelling all commit the deletions through execute(false), while the undo button clears the
 * flags instead. The executed flag, reset in onStart, lets only the first of these paths act for
 * each showing.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;

public class DelBookmarkConfirmation extends ReaderDialog implements View.OnClickListener {
	private boolean executed;
	
	@Override
	public int getGravity() {
		return Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
	}

	public DelBookmarkConfirmation() {
		super(R.layout.del_bookmark);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Reset on every start so a reused dialog instance can act again.
		executed = false;
		getContentView().findViewById(R.id.cmd_ok).setOnClickListener(this);
		getContentView().findViewById(R.id.cmd_undo).setOnClickListener(this);
		int count = 0;
		for (BookmarkItem bm: frame.jdev.getDocument().getBookmarks())
			if (bm.isDeleted())
				count++;
		View tv = getContentView().findViewById(R.id.lbl_num_deleted);
		// If the label is absent or is not a TextView, instanceof is false and the count is simply
		// not shown.
		if (tv instanceof TextView)
			((TextView)tv).setText(getString(R.string.txt_num_deleted, Integer.valueOf(count)));
		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(true);
	}

	/**
	 * Acts at most once per showing. With undo, each flagged bookmark is unflagged, saved and has
	 * its selections refreshed. Otherwise each flagged bookmark is removed from the document.
	 * Either way, all dialogs are updated and a repaint is requested.
	 */
	private void execute(boolean undo) {
		if (!executed) {
			executed = true;
			final JniWrapper jdev = ReaderContext.getJniWrapper();
			Document doc = jdev.getDocument();
			if (doc != null) {
				if (undo) {
					for (BookmarkItem bm : doc.getBookmarks()) {
						if (bm.isDeleted()) {
							bm.setDeleted(false);
							bm.save();
							bm.updateSelections();
						}
					}
				} else {
					for (BookmarkItem bm : doc.getBookmarks()) {
						if (bm.isDeleted())
							doc.delBookmark(bm);
					}
				}
			}
			DialogManager dmgr = getDlgMgr();
			if (dmgr != null) {
				dmgr.upateAll();
				dmgr.frame.requestRepaint(false);
			}
		}
	}

	@Override
	public void hide() {
		execute(false);
		super.hide();
	}

	@Override
	public void onClick(View v) {
		if (ract != null) {
			if (v.getId() == R.id.cmd_undo)
				execute(true);
			// After an undo, hide() calls execute(false), which finds executed already set, so
			// nothing is deleted.
			hide();
			getDlgMgr().upateAll();
			ract.frame.requestRepaint(false);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		execute(false);
		super.onCancel(dialog);
	}

}
