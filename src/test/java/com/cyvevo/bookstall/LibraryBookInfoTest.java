/*
 * Opens the library with alpha and beta and uses the info dialog of the first book on page 3.
 * Marking it favorite makes it the only title on page 4. The shortcut button broadcasts an
 * install-shortcut intent that points at the book's file. Finally a second info dialog deletes the
 * book after the confirm dialog's positive button, leaving only beta and removing the file.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A long press opens the book's info: it marks the book favorite, makes a launcher shortcut and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryBookInfoTest {
	@Test
	public void bookInfo() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta"));
		DialogFragment info = shelf.bookInfo(all);
		info.getView().findViewById(R.id.favorite_btn).performClick();
		info.getView().findViewById(R.id.shortcut_btn).performClick();
		// The result of pumpUntil is ignored; assertNotNull below reports a missing shortcut
		// instead.
		shelf.host.pumpUntil(() -> shortcut(shelf) != null, 10000);
		Intent shortcut = shortcut(shelf);
		assertNotNull(shortcut);
		assertEquals("alpha", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		File alpha = new File(Host.storage(), "Books/alpha.txt");
		// The shortcut's launch intent carries the book's file as its data path.
		assertEquals(alpha.getPath(), ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getData().getPath());
		info.dismiss();
		assertEquals(Collections.singletonList("alpha"), shelf.waitTitles(shelf.page(4), Collections.singletonList("alpha")));

		all = shelf.page(3);
		// A fresh dialog is opened for the page's first book, still alpha.
		shelf.bookInfo(all).getView().findViewById(R.id.recycle_btn).performClick();
		shelf.host.pump();
		DialogFragment confirm = (DialogFragment) shelf.activity.getSupportFragmentManager().findFragmentByTag("del_dialog");
		// button1 is the confirm dialog's positive button.
		confirm.getView().findViewById(android.R.id.button1).performClick();
		assertEquals(Collections.singletonList("beta"), shelf.waitTitles(all, Collections.singletonList("beta")));
		assertFalse(alpha.exists());
	}

	private static Intent shortcut(Shelf shelf) {
		// Searches every broadcast the application has sent and returns the first shortcut
		// install, or null.
		for (Intent i : shadowOf(shelf.activity.getApplication()).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) return i;
		}
		return null;
	}
}
