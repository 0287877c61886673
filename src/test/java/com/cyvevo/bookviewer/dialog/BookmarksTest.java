/*
 * Follows a note through its whole life in the reader's dialogs. An OpenBook helper opens a test
 * book, sends commands by name, finds shown dialogs by tag and simulates presses. One toc_dialog
 * serves book info, contents and notes, and commands switch its page. Reopening the book is how
 * persistence is checked. The last reopen after a confirmed delete shows that the delete reached
 * storage, unlike the earlier undo.
 */
package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkItem;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Book info, contents and the bookmarks list: a note made on a selection is listed, its colour is
 * changed, it is deleted and brought back by undo, exported, kept with the book, and deleted for
 * good. The selection is made on the drawn page, so this test has the device's display.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
	/**
	 * Replaced on each reopen, so the helpers act on the current reader.
	 */
	private OpenBook book;

	/**
	 * Opens the notes page of the toc dialog and returns its list; fails if the dialog is not
	 * shown.
	 */
	private ListView notes() {
		book.cmd("ShowBookmarks");
		ReaderDialog toc = book.shown("toc_dialog");
		assertNotNull(toc);
		return (ListView) toc.getContentView().findViewById(R.id.lst_notes);
	}

	@Test
	public void notesListedEditedDeletedAndKept() throws Exception {
		book = OpenBook.open("Notes.txt");
		// book info shows the title, the contents list the book's parts and go there
		book.cmd("ShowBookInfo");
		ReaderDialog toc = book.shown("toc_dialog");
		TextView title = (TextView) toc.getContentView().findViewById(R.id.toc_book_title);
		assertTrue(title.getText().toString(), title.getText().toString().contains("Notes"));
		book.cmd("ShowTOC");
		ViewGroup pager = (ViewGroup) toc.getContentView().findViewById(R.id.toc_pager);
		// The contents list is found by type among the pager's children.
		ListView parts = null;
		for (int i = 0; i < pager.getChildCount(); i++)
			if (pager.getChildAt(i) instanceof ListView)
				parts = (ListView) pager.getChildAt(i);
		assertTrue(parts.getAdapter().getCount() > 4);
		String start = book.location();
		// Item 4 exists because of the count check above; clicking it must close the dialog and
		// move the reading place.
		parts.performItemClick(parts.getAdapter().getView(4, null, parts), 4, 4);
		book.host.pump();
		assertNull(book.shown("toc_dialog"));
		// Navigation completes later, so the test waits up to 5000 ms for the location to change.
		assertTrue(book.host.pumpUntil(() -> !start.equals(book.location()), 5000));

		// a note on the selected word, from the context menu
		ContextDialog menu = book.longPress(book.reader.frame.getWidth() / 4f, book.reader.frame.getHeight() / 10f);
		((View) menu.getContentView().findViewById(R.id.ctx_btn_bookmark).getParent()).performClick();
		book.host.pump();
		ReaderDialog note = book.shown("edit_bookmark_note_dialog");
		assertNotNull(note);
		((TextView) note.getContentView().findViewById(R.id.bookmark_note)).setText("A note of mine");
		book.click(note, R.id.cmd_ok);
		assertNull(book.shown("edit_bookmark_note_dialog"));

		ListView list = notes();
		assertEquals(1, list.getAdapter().getCount());
		// This same item is checked again after the colour change.
		BookmarkItem bm = (BookmarkItem) list.getAdapter().getItem(0);
		assertEquals("A note of mine", bm.getNote());

		// a long press on the listed note edits it: colour red
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		book.host.pump();
		ReaderDialog edit = book.shown("edit_bookmark_dialog");
		book.click(edit, R.id.cmd_set_color);
		ReaderDialog color = book.shown("edit_bookmark_color_dialog");
		book.click(color, R.id.btn_color_red);
		// The colour change shows on bm, the object the adapter returned.
		assertEquals(BookmarkColor.RED, bm.getColor());

		// delete: gone from the list, undo brings it back
		edit = book.shown("edit_bookmark_dialog");
		book.click(edit, R.id.cmd_delete);
		ReaderDialog confirm = book.shown("del_bookmark_confirmation_dialog");
		assertNotNull(confirm);
		// The delete empties the list at once, while the confirmation still offers undo.
		assertEquals(0, list.getAdapter().getCount());
		book.click(confirm, R.id.cmd_undo);
		assertEquals(1, list.getAdapter().getCount());

		// export writes the notes beside the book
		book.click(book.shown("toc_dialog"), R.id.cmd_export);
		// The export is named after the document path with ".notes.txt" appended.
		File exported = new File(ReaderContext.getDocPath() + ".notes.txt");
		assertTrue(new String(Files.readAllBytes(exported.toPath()), "UTF-8").contains("A note of mine"));

		// the note is kept with the book; deleted and confirmed, it is gone for good
		book = book.reopen();
		list = notes();
		assertEquals(1, list.getAdapter().getCount());
		bm = (BookmarkItem) list.getAdapter().getItem(0);
		assertEquals("A note of mine", bm.getNote());
		assertEquals(BookmarkColor.RED, bm.getColor());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		book.host.pump();
		book.click(book.shown("edit_bookmark_dialog"), R.id.cmd_delete);
		// cmd_ok confirms the delete, where cmd_undo above restored the note.
		book.click(book.shown("del_bookmark_confirmation_dialog"), R.id.cmd_ok);
		book = book.reopen();
		assertEquals(0, notes().getAdapter().getCount());
	}
}
