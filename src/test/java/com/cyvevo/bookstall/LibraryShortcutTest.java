/*
 * Opens a second, picking library on top of a running one. A CREATE_SHORTCUT intent must launch
 * ShortcutLibraryActivity, and a tap on beta must finish it with RESULT_OK. Its result must carry
 * the book's name and a VIEW intent on its file. The first library is then used again through its
 * last-added page, book info dialog, scan and cover thumbnails.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

import ch.garrebex.reader.Host;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A launcher's CREATE_SHORTCUT request opens the library for picking; a tap returns the shortcut to that book; the library that was open keeps working. */
@RunWith(RobolectricTestRunner.class)
public class LibraryShortcutTest {
	@Test
	public void createShortcut() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		shelf.waitTitles(shelf.page(3), Arrays.asList("alpha", "beta"));
		Activity picker = shelf.host.launch(new Intent(Intent.ACTION_CREATE_SHORTCUT));
		assertEquals(ShortcutLibraryActivity.class, picker.getClass());
		// The static page helper is needed because the picker is not the shelf's own activity.
		PageFragment all = Shelf.page(shelf.host, (LibraryActivity) picker, 3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta"));
		Shelf.tap(all, 1);
		// The result code and intent are read from the picker's shadow only after it has been
		// destroyed.
		shelf.host.pumpUntil(picker::isDestroyed, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		Intent shortcut = shadowOf(picker).getResultIntent();
		assertEquals("beta", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent open = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		// The shortcut's VIEW intent must point at the same file under Books that the tap chose.
		assertEquals(new File(Host.storage(), "Books/beta.txt").getPath(), open.getData().getPath());

		// the library that was open keeps its books: rows, book info, a scan and the covers
		PageFragment lastAdded = shelf.page(1);
		shelf.host.pumpUntil(() -> Shelf.titles(lastAdded).size() == 2, 10000);
		assertTrue(Shelf.titles(lastAdded).containsAll(Arrays.asList("alpha", "beta")));
		// Long-presses the first row of the original library's all-books page; the dialog must
		// exist and is dismissed before the scan.
		DialogFragment info = shelf.bookInfo(shelf.page(3));
		assertNotNull(info);
		info.dismiss();
		Shelf.addBook("gamma.txt");
		assertTrue(shadowOf(shelf.activity).clickMenuItem(R.id.menu_scan));
		all = shelf.page(3);
		assertEquals(Arrays.asList("alpha", "beta", "gamma"), shelf.waitTitles(all, Arrays.asList("alpha", "beta", "gamma")));
		UiHandler ui = shelf.activity.getUiHandler();
		// gamma is listed third, so position 2 of the all-books cache is the book the scan just
		// found.
		BookT gamma = ui.getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 2);
		// Covers are made in the background, so the new book's thumbnail is polled for up to 20
		// seconds.
		shelf.host.pumpUntil(() -> ui.isThumbnailExist(gamma), 20000);
		assertTrue(ui.isThumbnailExist(gamma));
	}
}
