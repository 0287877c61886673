/*
 * Drives StartActivity through Robolectric with one intent at a time, then checks which screen it
 * starts next and what data it passes on. All the cases sit in one test and run in a fixed order,
 * because they share the app properties kept by GlobalUtils. The first VIEW runs before the GUI is
 * marked initialized. Later cases rely on what earlier ones recorded, such as the book reopened on
 * a plain start and opds recorded as last.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cyvevo.books.GlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** StartActivity's routing branches, each checked on the intent it starts. */
@RunWith(RobolectricTestRunner.class)
public class StartRoutingTest {
	/**
	 * Each call builds and sets up a new StartActivity, so state carries between calls only
	 * through GlobalUtils. getNextStartedActivity takes the first intent that activity started. A
	 * start that launches nothing fails here instead of returning null.
	 */
	private static Intent route(Intent intent) {
		Activity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertNotNull(next);
		return next;
	}

	private static String target(Intent intent) {
		// getComponent is null on an implicit intent, so this only works on explicit ones, which
		// is what StartActivity is expected to start.
		return intent.getComponent().getClassName();
	}

	@Test
	public void routes() {
		// not calibrated yet: the calibration screen, keeping the book to open
		Uri book = Uri.parse("file:///sdcard/Books/Story.epub");
		Intent view = new Intent(Intent.ACTION_VIEW, book);
		Intent intro = route(view);
		assertEquals(IntroductionActivity.class.getName(), target(intro));
		assertEquals(book, intro.getData());

		// Every case below runs with these three properties set, and the test expects them to take
		// the start past the calibration screen.
		GlobalUtils.setAppPropertyValue("app.gui.initialized", "true");
		GlobalUtils.setAppPropertyValue("app.gui.scr_width_portrait", "320");
		GlobalUtils.setAppPropertyValue("app.gui.scr_width_landscape", "470");

		// a plain start with nothing recorded: the library, recorded as the start screen
		assertEquals("com.cyvevo.bookstall.LibraryActivity", target(route(new Intent(Intent.ACTION_MAIN))));
		// a book path: the reader with that book, and the next plain start reopens it
		Intent reader = route(view);
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", target(reader));
		assertEquals(book, reader.getData());
		// This plain start depends on the VIEW route just above having recorded the book.
		Intent again = route(new Intent(Intent.ACTION_MAIN));
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", target(again));
		assertEquals(book, again.getData());
		// the catalogs, when they were last
		GlobalUtils.recordStartActivity("opds", null);
		assertEquals("com.cyvevo.opds.OpdsActivity", target(route(new Intent(Intent.ACTION_MAIN))));
		// a launcher asking for a shortcut: the library's shortcut picker, for a result
		Intent shortcut = route(new Intent("android.intent.action.CREATE_SHORTCUT"));
		assertEquals("com.cyvevo.bookstall.ShortcutLibraryActivity", target(shortcut));
		// an Adobe fulfilment token: the DRM screen
		Intent acsm = route(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/Download/book.acsm")));
		// Only the end of the class name is checked, so the package of AdobeDrmActivity is not
		// pinned.
		assertTrue(target(acsm).endsWith("AdobeDrmActivity"));
	}
}
