/*
 * Checks that each item of the long-press menu acts on the selected word. pick() makes a fresh
 * long press before every item, reads the selection from ScrContext and clicks the item's cell.
 * Each result is read where its action lands: the clipboard, the search field, the started chooser
 * intent, the translate dialog and the document's bookmarks.
 */
package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkItem;
import com.cyvevo.bookviewer.lib.ScrContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A long press selects the word under the finger and opens its context menu, whose items copy,
 * search, share, translate or highlight that word. The press finds the text on the drawn page, so
 * this test has the device's display.
 */
@RunWith(RobolectricTestRunner.class)
public class ContextMenuTest {
	private OpenBook book;
	/**
	 * Set by each pick, so every check compares with the word just selected.
	 */
	private String word;

	/** Long-presses the first word of the page ("Line") and picks the item, from the expanded menu if not in the first row. */
	private void pick(int item) {
		// A tenth of the width and the height lands on the page's first word.
		ContextDialog menu = book.longPress(book.reader.frame.getWidth() / 10f, book.reader.frame.getHeight() / 10f);
		word = ScrContext.get().ssel.getText();
		assertEquals("Line", word);
		View cell = (View) menu.getContentView().findViewById(item).getParent();
		// Items outside the first row stay hidden until the expand cell is clicked.
		if (cell.getVisibility() != View.VISIBLE)
			((View) menu.getContentView().findViewById(R.id.ctx_btn_expand).getParent()).performClick();
		assertEquals(View.VISIBLE, cell.getVisibility());
		cell.performClick();
	}

	@Test
	public void itemsActOnTheSelectedWord() throws Exception {
		book = OpenBook.open("Menu.txt");

		pick(R.id.ctx_btn_copy);
		ClipboardManager clip = (ClipboardManager) book.reader.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(word, clip.getPrimaryClip().getItemAt(0).getText().toString());
		// Pending work runs before the next long press.
		book.host.pump();

		pick(R.id.ctx_btn_search);
		book.host.pump();
		assertEquals(word, ((TextView) book.shown("search_dialog").getContentView().findViewById(R.id.text_to_search)).getText().toString());
		// All dialogs are closed so none is left open for the next pick.
		book.dialogs.closeAll();

		pick(R.id.ctx_btn_share);
		// Share starts a chooser whose EXTRA_INTENT wraps the intent carrying the word.
		Intent chooser = shadowOf(book.reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(word, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		pick(R.id.ctx_btn_translate);
		book.host.pump();
		assertNotNull(book.shown("translate_dialog"));
		book.dialogs.closeAll();

		// a quote: the word is highlighted in the colour picked
		pick(R.id.ctx_btn_quote);
		book.host.pump();
		// Quote opens the colour picker, and picking yellow creates the highlight.
		book.click(book.shown("edit_bookmark_color_dialog"), R.id.btn_color_yellow);
		List<BookmarkItem> marks = ReaderContext.getJniWrapper().getDocument().getBookmarks();
		// Exactly one bookmark, so the earlier items created none.
		assertEquals(1, marks.size());
		assertEquals(word, marks.get(0).getText());
		assertEquals(BookmarkColor.YELLOW, marks.get(0).getColor());
	}
}
