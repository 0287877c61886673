/*
 * Opens a searchable book and drives search through the reader's dialogs. search_dialog holds the
 * field, the whole-word box and the start button; after a search starts, search_more_dialog offers
 * next, previous and cancel. Hits and the current hit index are read from
 * ScrContext.get().getSearchExtra(), and each move is checked by the reader's location changing.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.dialog.SearchDialog;
import com.cyvevo.bookviewer.dialog.SearchMoreDialog;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrSearch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Search from the reader's "DlgSearch" command: an empty field starts nothing; a search shows its
 * first hit and the next/previous panel moves between the hits; whole words narrow the hits.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchDialogTest {
	private Host host;
	private ReaderActivity reader;

	@Test
	public void findNextPrevious() throws Exception {
		host = Host.start();
		reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Search.txt"));
		String begin = ReaderOpenTest.location(reader);

		SearchDialog search = openSearch();
		View start = search.getContentView().findViewById(R.id.cmd_search_start);
		// The start button stays disabled while the field is empty. A click on it anyway must
		// start no search and leave the dialog open.
		assertFalse("nothing to search yet", start.isEnabled());
		start.performClick();
		host.pump();
		assertNull(ScrContext.get().getSearchExtra());
		assertTrue(search.isVisible());

		// "99 of" is in lines 99, 199, 299 and 399, a page apart
		((EditText) search.getContentView().findViewById(R.id.text_to_search)).setText("99 of");
		assertTrue(start.isEnabled());
		start.performClick();
		// The result dialog appears once the search has run, and the test waits up to 5000 ms for
		// it.
		assertTrue(host.pumpUntil(() -> more() != null && more().isVisible(), 5000));
		ScrSearch srch = ScrContext.get().getSearchExtra();
		assertEquals(4, srch.getSelectionsCount());
		assertEquals(0, srch.curr_selection_idx);
		// the reader moves to the first hit, past the first screen
		assertTrue(host.pumpUntil(() -> !begin.equals(ReaderOpenTest.location(reader)), 5000));
		// The virtual page of the first hit, compared again after walking back.
		int firstPage = reader.frame.getCurrVPage();
		View prev = more().getContentView().findViewById(R.id.cmd_search_prev);
		View next = more().getContentView().findViewById(R.id.cmd_search_next);
		// The first hit is current, so Previous starts disabled.
		assertFalse(prev.isEnabled());

		String second = step(next);
		assertEquals(1, srch.curr_selection_idx);
		assertTrue(prev.isEnabled());
		// The second hit lies a page later, so the page number grows.
		assertTrue(second, reader.frame.getCurrVPage() > firstPage);
		// on to the last hit, then Previous walks back to the first
		String third = step(next);
		// Moves from the third hit to the fourth; then three Previous steps return through the
		// third and second hits to the first, index 0.
		step(next);
		assertEquals(third, step(prev));
		assertEquals(second, step(prev));
		step(prev);
		assertEquals(0, srch.curr_selection_idx);
		assertEquals(firstPage, reader.frame.getCurrVPage());

		more().getContentView().findViewById(R.id.cmd_cancel).performClick();
		host.pump();
		// Cancel ends the search state, not only the dialog.
		assertFalse(ScrContext.get().isSearching());

		// whole words: only line 25
		search = openSearch();
		((CheckBox) search.getContentView().findViewById(R.id.search_full_word)).setChecked(true);
		((EditText) search.getContentView().findViewById(R.id.text_to_search)).setText("line 25");
		search.getContentView().findViewById(R.id.cmd_search_start).performClick();
		assertTrue(host.pumpUntil(() -> more() != null && more().isVisible(), 5000));
		assertEquals(1, ScrContext.get().getSearchExtra().getSelectionsCount());
		// the first search's hits, collected now, leave the new hit in place
		System.gc();
		// Forces a collection and pending finalizers right after the new search has found its hit.
		System.runFinalization();
		assertNotNull(ScrContext.get().getSearchExtra().getSelections()[0]);
		// With a single hit there is nothing for Next to go to.
		assertFalse(more().getContentView().findViewById(R.id.cmd_search_next).isEnabled());
	}

	private SearchDialog openSearch() {
		reader.onAction(Cmd.DlgSearch.name());
		host.pump();
		// The cast goes through Object because getDialog's declared type cannot be cast to
		// SearchDialog directly.
		return (SearchDialog) (Object) reader.frame.dialogs.getDialog("search_dialog");
	}

	/** Clicks Next or Previous and waits until the reader moves to the hit. */
	private String step(View button) {
		// The location before the click, which the reader must move off.
		String from = ReaderOpenTest.location(reader);
		button.performClick();
		assertTrue(host.pumpUntil(() -> !from.equals(ReaderOpenTest.location(reader)), 5000));
		return ReaderOpenTest.location(reader);
	}

	private SearchMoreDialog more() {
		return (SearchMoreDialog) (Object) reader.frame.dialogs.getDialog("search_more_dialog");
	}
}
