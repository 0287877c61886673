/*
 * Runs the whole app start once through Host: Host.start brings the app up, launch starts the
 * first screen and its screen is printed. A null intent leaves the choice of activity to
 * Host.launch. A -Dreader.book path instead gives an explicit VIEW aimed at StartActivity.
 */
package com.cyvevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, as the README's start command runs it: the app is created, the launcher
 * activity starts and the screen in front is printed. -Dreader.book opens that book through a
 * VIEW intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void start() {
		// A failure while the app initialized shows up here, before anything is launched.
		assertNull(GlobalUtils.getInitializationError());
		Host host = Host.start();
		String book = System.getProperty("reader.book", "");
		Intent intent = null;
		if (book.length() > 0) {
			// Making the path absolute turns a relative -Dreader.book into a full file URI.
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(book).getAbsoluteFile()));
			intent.setClass(GlobalUtils.getApplication(), StartActivity.class);
		}
		Activity front = host.launch(intent);
		System.out.println(host.screen());
		// a fresh device is calibrated first, then the start routes on to the library (or the book)
		assertEquals("true", GlobalUtils.getAppPropertyValue("app.gui.initialized"));
		// Only a plain start has a known front screen; with a book, only the calibration flag is
		// checked.
		if (book.length() == 0) assertEquals("com.cyvevo.bookstall.LibraryActivity", front.getClass().getName());
	}
}
