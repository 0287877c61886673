/*
 * Exercises the scanner and the book database end to end. Files are written to the storage,
 * Host.start runs the first scan, and one more file plus a forced rescan follow, each awaited by
 * counting completion broadcasts. Then BooksRequest is bound and its sort, filter, search and
 * deletion results are checked. titles both renders a query's order and refreshes mIds, so a
 * titles call must come before any setTag that looks up an id by title.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Book queries through BooksRequest, bound as the library binds it: sorts in both directions,
 * favorites, search, a rescan (SCANNER_SCAN) adding a later book, and a deleted file's book.
 */
@RunWith(RobolectricTestRunner.class)
public class BookQueryTest {
	/**
	 * Set once the service is bound; titles and every setTag use it.
	 */
	private BooksRequest mBooks;
	/**
	 * One error holder shared by all calls and checked only at the end.
	 */
	private final RpcErrorState mErr = new RpcErrorState();
	/**
	 * Book ids by title, filled by titles.
	 */
	private final Map<String, Long> mIds = new HashMap<>();

	@Test
	public void queries() throws Exception {
		for (String name : new String[] { "Cat.epub", "Ant.fb2", "Bee.pdf" }) {
			book(name);
		}
		// Registered before Host.start so the first completion broadcast cannot be missed.
		AtomicInteger complete = ScanTest.countBroadcasts("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE");
		Host host = Host.start();
		assertTrue(host.pumpUntil(() -> complete.get() == 1, 20000));
		// a book added a while later is found by the rescan
		Thread.sleep(1100);
		book("Dog.txt");
		GlobalUtils.launchBookscannerServiceForce(RuntimeEnvironment.getApplication());
		assertTrue(host.pumpUntil(() -> complete.get() == 2, 20000));

		// The binding only works after the scans; mIds is still empty until the first titles call
		// below.
		mBooks = BooksRequest.Stub.asInterface(ScanTest.bind(host, ReaderDataService.ACTION_BIND_BOOK_REQUEST));
		mBooks.openDb(mErr);
		// Titles are the file names without their extensions, "Cat.epub" giving "Cat".
		assertEquals("[Ant, Bee, Cat, Dog]", titles(sort(SortType.TITLE, SortDirection.ASC)));
		assertEquals("[Dog, Cat, Bee, Ant]", titles(sort(SortType.TITLE, SortDirection.DES)));
		// The authors invert the title order, so the author sorts differ from it: ascending gives
		// Ada (Cat), Kim (Dog), Max (Bee), Zoe (Ant).
		String[][] authors = { { "Ant", "Zoe" }, { "Bee", "Max" }, { "Cat", "Ada" }, { "Dog", "Kim" } };
		for (String[] a : authors) {
			mBooks.setTag(mIds.get(a[0]), BookTags.TAG_AUTHORS.getNativeOrdinal(), a[1], true, mErr);
		}
		assertEquals("[Cat, Dog, Bee, Ant]", titles(sort(SortType.AUTHOR, SortDirection.ASC)));
		assertEquals("[Ant, Bee, Dog, Cat]", titles(sort(SortType.AUTHOR, SortDirection.DES)));
		// sortings apply in order: time added, then title
		assertEquals("[Ant, Bee, Cat, Dog]", titles(sort(SortType.TIME_ADDED, SortDirection.ASC).add(new SortingSetting(SortType.TITLE, SortDirection.ASC))));
		assertEquals("[Dog, Ant, Bee, Cat]", titles(sort(SortType.TIME_ADDED, SortDirection.DES).add(new SortingSetting(SortType.TITLE, SortDirection.ASC))));

		// The same state object is queried before and after tagging, so only the tags change
		// between the two results.
		SortFilterState favorites = sort(SortType.TITLE, SortDirection.ASC).add(new FilterSetting(FilterType.FAVORITE, FilterOp.MATCHES, ""));
		assertEquals("[]", titles(favorites));
		mBooks.setTag(mIds.get("Bee"), BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), Boolean.toString(true), true, mErr);
		mBooks.setTag(mIds.get("Dog"), BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), Boolean.toString(true), true, mErr);
		assertEquals("[Bee, Dog]", titles(favorites));
		assertEquals(2, mBooks.getCountBooks(favorites, true, mErr));

		// "ee" matches only the title Bee; "kim" finds Dog through its author Kim, so search also
		// covers authors and ignores case.
		assertEquals("[Bee]", titles(sort(SortType.TITLE, SortDirection.ASC).setSearchCriteria("ee")));
		assertEquals("[Dog]", titles(sort(SortType.TITLE, SortDirection.ASC).setSearchCriteria("kim")));

		File cat = new File(Host.storage(), "Books/Cat.epub");
		// The file is removed from disk before the service is told, which is why fileWasDeleted
		// returns true.
		assertTrue(cat.delete());
		assertTrue(mBooks.fileWasDeleted(cat.getAbsolutePath(), true, mErr));
		assertEquals("[Ant, Bee, Dog]", titles(sort(SortType.TITLE, SortDirection.ASC)));
		assertEquals(0, mErr.err);
	}

	private static void book(String name) throws Exception {
		// Each file's text is its own name, so every file differs.
		Host.put("Books/" + name, name);
	}

	private static SortFilterState sort(SortType type, SortDirection direction) {
		// add returns the state, which lets callers chain further sortings or filters.
		return new SortFilterState().add(new SortingSetting(type, direction));
	}

	private String titles(SortFilterState state) throws Exception {
		List<String> titles = new ArrayList<>();
		// The first 100 ids from offset 0, which covers every book here.
		long[] ids = mBooks.getBooks(0, 100, state, true, mErr);
		for (BookT b : mBooks.getRealBooks(ids, true, mErr)) {
			titles.add(b.getTitle());
			mIds.put(b.getTitle(), b.getId());
		}
		return titles.toString();
	}
}
