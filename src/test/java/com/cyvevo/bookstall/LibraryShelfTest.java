/*
 * Walks the library's pager pages with two books. The last-added page must list both and the
 * recent page must be empty, and ticking the first row's favorite box must put alpha on the
 * favorites page. Finally the all-books page is switched to a grid, and the test waits until the
 * UI handler's cache has a thumbnail for each book.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.GridView;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shelf pages list the scanned books; a favorite joins the favorites page; the grid shows covers. */
@RunWith(RobolectricTestRunner.class)
public class LibraryShelfTest {
	@Test
	public void pages() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		PageFragment all = shelf.page(3);
		assertEquals(Arrays.asList("alpha", "beta"), shelf.waitTitles(all, Arrays.asList("alpha", "beta")));
		PageFragment lastAdded = shelf.page(1);
		// Only the count and membership of last-added are checked, not the order of the two books.
		shelf.host.pumpUntil(() -> Shelf.titles(lastAdded).size() == 2, 10000);
		assertTrue(Shelf.titles(lastAdded).containsAll(Arrays.asList("alpha", "beta")));
		PageFragment recent = shelf.page(2);
		shelf.host.pumpUntil(() -> recent.getContentState() == PageFragment.ContentState.EMPTY, 10000);
		assertEquals(PageFragment.ContentState.EMPTY, recent.getContentState());

		// The pager is turned back to page 3 and the fragment fetched again before its list is
		// used.
		all = shelf.page(3);
		// Builds a fresh row view for position 0 from the adapter and clicks its favorite toggle
		// directly.
		CheckBox favorite = (CheckBox) Shelf.list(all).getAdapter().getView(0, null, Shelf.list(all)).findViewById(R.id.favorite_toggle);
		favorite.performClick();
		assertEquals(Collections.singletonList("alpha"), shelf.waitTitles(shelf.page(4), Collections.singletonList("alpha")));

		all = shelf.page(3);
		// After the view-type button the page holds a GridView, whose cells have no title view, so
		// Shelf.titles would be empty and the count is read from the adapter instead.
		shelf.activity.findViewById(R.id.sa_type_view_menu).performClick();
		shelf.host.pump();
		assertTrue(Shelf.list(all) instanceof GridView);
		assertEquals(2, Shelf.list(all).getAdapter().getCount());
		UiHandler ui = shelf.activity.getUiHandler();
		shelf.host.pumpUntil(() -> covers(ui) == 2, 20000);
		assertEquals(2, covers(ui));
	}

	/**
	 * Counts how many of the first two books in the all-books cache already have a thumbnail; a
	 * position with no cached book counts as missing.
	 */
	private static int covers(UiHandler ui) {
		int n = 0;
		for (int i = 0; i < 2; i++) {
			BookT book = ui.getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, i);
			if (book != null && ui.isThumbnailExist(book)) n++;
		}
		return n;
	}
}
