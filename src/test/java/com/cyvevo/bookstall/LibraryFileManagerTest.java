/*
 * Opens the folders page, enters Books and checks its files. Clicking alpha must queue the reader
 * activity for that file. Deleting beta is tried twice: the undo panel's button keeps it, while
 * dismissing the panel deletes the file and removes the book from the library page.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.simpleandroid.FileManagerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The folders page browses the storage, opens a book, and deletes a chosen file unless undone. */
@RunWith(RobolectricTestRunner.class)
public class LibraryFileManagerTest {
	@Test
	public void files() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		shelf.waitTitles(shelf.page(3), Arrays.asList("alpha", "beta"));
		FileManagerFragment fm = shelf.page(5);
		// The storage's top level is listed first, so Books is found by its name.
		click(fm, names(fm).indexOf("Books"), false);
		assertEquals(Arrays.asList("alpha.txt", "beta.txt"), names(fm));

		click(fm, 0, false);
		// The start is read from the queue before any pump, which would otherwise let Host open
		// the reader.
		Intent open = shadowOf(shelf.activity.getApplication()).getNextStartedActivity();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", open.getComponent().getClassName());
		assertEquals(new File(Host.storage(), "Books/alpha.txt").getPath(), open.getData().getPath());

		File beta = new File(Host.storage(), "Books/beta.txt");
		deleteSecond(shelf, fm).getContentView().findViewById(android.R.id.button1).performClick(); // undo
		shelf.host.pump();
		assertTrue(beta.exists());
		assertEquals(Arrays.asList("alpha.txt", "beta.txt"), names(fm));

		// Dismissing the panel without undo lets the deletion go ahead.
		deleteSecond(shelf, fm).dismiss();
		shelf.host.pump();
		assertFalse(beta.exists());
		assertEquals(Arrays.asList("alpha.txt"), names(fm));
		// The library page drops the deleted book as well.
		assertEquals(Arrays.asList("alpha"), shelf.waitTitles(shelf.page(3), Arrays.asList("alpha")));
	}

	/** Long-presses the second file, picks Delete from the action bar and returns the undo panel. */
	private static PopupWindow deleteSecond(Shelf shelf, FileManagerFragment fm) {
		click(fm, 1, true);
		shelf.host.pump();
		// find returns null if no shown view has that description, and performClick then throws.
		Host.find(shelf.activity.getWindow().getDecorView(), v -> v.isShown() && "Delete".equals(v.getContentDescription())).performClick();
		shelf.host.pump();
		return shadowOf(shelf.activity.getApplication()).getLatestPopupWindow();
	}

	private static void click(FileManagerFragment fm, int position, boolean longPress) {
		ListView list = fm.getListView();
		// The row comes from the adapter with no convertView; the listener is called directly,
		// with the position also used as the id.
		View row = list.getAdapter().getView(position, null, list);
		if (longPress) fm.onItemLongClick(list, row, position, position);
		else fm.onItemClick(list, row, position, position);
	}

	private static List<String> names(FileManagerFragment fm) {
		List<String> names = new ArrayList<>();
		ListView list = fm.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row's name is read from its android.R.id.title view.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(android.R.id.title)).getText().toString());
		}
		return names;
	}
}
