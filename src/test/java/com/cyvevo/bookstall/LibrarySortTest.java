/*
 * Sorts three books with the spinner. zeta is added more than a second after alpha and beta and is
 * found by a forced scan. Each book then gets an author through the single-book updater. Position
 * 1 must order the page by author, position 2 must put the newest book first, and position 0 must
 * bring back title order.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sort spinner orders the page by title, author or time added (newest first). */
@RunWith(RobolectricTestRunner.class)
public class LibrarySortTest {
	@Test
	public void sort() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta"));
		// Without the wait zeta could get the same stored second as the first two books, and the
		// newest-first check could not tell them apart.
		Thread.sleep(1100); // the database keeps the time added in seconds
		Shelf.addBook("zeta.txt");
		shelf.activity.getUiHandler().scanForce();
		shelf.waitTitles(all, Arrays.asList("alpha", "beta", "zeta"));
		UiHandler ui = shelf.activity.getUiHandler();
		String[] authors = {"Young", "Adams", "Moore"};
		for (int i = 0; i < 3; i++) {
			// Each cached book, taken in title order, gets the author at the same index of the
			// array.
			ui.getSingleBookUpdater().setTag(ui.getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, i), BookTags.TAG_AUTHORS, authors[i]);
		}
		Spinner sort = (Spinner) shelf.activity.findViewById(R.id.sa_sorting_menu);
		sort.setSelection(1);
		// Ordered by author, the page must read beta, zeta, alpha.
		assertEquals(Arrays.asList("beta", "zeta", "alpha"), shelf.waitTitles(all, Arrays.asList("beta", "zeta", "alpha")));
		// a new sort builds the menu anew: the spinner shown is another one
		sort = (Spinner) shelf.activity.findViewById(R.id.sa_sorting_menu);
		sort.setSelection(2);
		// Only the first title is checked for newest first, since alpha and beta may share a
		// second and their order between them is not fixed.
		shelf.host.pumpUntil(() -> "zeta".equals(first(all)), 10000);
		assertEquals("zeta", first(all));
		sort = (Spinner) shelf.activity.findViewById(R.id.sa_sorting_menu);
		sort.setSelection(0);
		assertEquals(Arrays.asList("alpha", "beta", "zeta"), shelf.waitTitles(all, Arrays.asList("alpha", "beta", "zeta")));
	}

	/**
	 * Returns the first title only once all three rows are present and null while the page is
	 * partial, so the poll cannot pass on a half-filled list.
	 */
	private static String first(PageFragment page) {
		List<String> t = Shelf.titles(page);
		return t.size() == 3 ? t.get(0) : null;
	}
}
