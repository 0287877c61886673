/*
 * Drives the library end to end. Two books are written to the Books folder before the app starts,
 * and a tap on the second row of the all-books page must start the reader on that file. The reader
 * is then left with Back after a third book is added. The library in front must be the same
 * activity instance, and a menu scan on it must list the new book.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.bookviewer.ReaderActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a book starts the reader with that book's file; Back from the book leads to the same library. */
@RunWith(RobolectricTestRunner.class)
public class LibraryOpenBookTest {
	@Test
	public void open() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta"));
		Shelf.tap(all, 1);
		Intent started = null;
		// Polls the application shadow up to 100 times, 50 ms apart, so the start has about five
		// seconds to appear; the assignment inside the condition keeps the intent that ended the
		// loop.
		for (int i = 0; i < 100 && (started = shadowOf(shelf.activity.getApplication()).peekNextStartedActivity()) == null; i++) {
			Thread.sleep(50); // the cover thread starts the reader once it is idle
		}
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", started.getComponent().getClassName());
		// Row 1 is beta, since the page lists alpha then beta, and the reader gets that file's
		// absolute path under the storage root as the intent's data path.
		assertEquals(new File(Host.storage(), "Books/beta.txt").getAbsolutePath(), started.getData().getPath());
		shelf.host.pump();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", shelf.host.front().getClass().getName());

		// Back from the book leads to the library it was opened from, whose Scan finds a book added meanwhile
		ReaderActivity reader = (ReaderActivity) shelf.host.front();
		// Waits up to ten seconds for the frame to report a current page (a non-negative
		// getCurrVPage) before its dialogs are closed and Back is pressed.
		shelf.host.pumpUntil(() -> reader.frame.getCurrVPage() >= 0, 10000);
		reader.frame.dialogs.closeAll();
		Shelf.addBook("gamma.txt");
		reader.onBackPressed();
		shelf.host.pump();
		assertSame(shelf.activity, shelf.host.front());
		assertTrue(shadowOf(shelf.activity).clickMenuItem(R.id.menu_scan));
		assertEquals(Arrays.asList("alpha", "beta", "gamma"), shelf.waitTitles(all, Arrays.asList("alpha", "beta", "gamma")));
	}
}
