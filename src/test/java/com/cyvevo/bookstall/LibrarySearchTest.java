/*
 * Feeds queries straight into the page's query-text callback, without any search view, and waits
 * for the three-book list to narrow and then widen again.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Typing in the search box narrows the page to the matching books; clearing it lists all again. */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchTest {
	@Test
	public void search() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt", "gamma.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta", "gamma"));
		// "ET" matches only beta, so the match ignores case and may fall inside the title.
		all.onQueryTextChange("ET");
		assertEquals(Collections.singletonList("beta"), shelf.waitTitles(all, Collections.singletonList("beta")));
		all.onQueryTextChange("");
		assertEquals(3, shelf.waitTitles(all, Arrays.asList("alpha", "beta", "gamma")).size());
	}
}
