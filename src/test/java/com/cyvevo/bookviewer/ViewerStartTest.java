/*
 * Checks the start screen's first-run path and its open/close round trip on a fresh Host. The
 * "app.gui.initialized" property must go from "false" to "true" on the first launch, and the
 * probed orientation is mirrored into "app.gui.reverse_portrait". Both the OPEN and CLOSE intents
 * must land on StartActivity.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewer's start screen, reached by its OPEN and CLOSE actions: on the first start it runs the
 * orientation probe (HiddenActivity) and stores the result; "Open" opens the typed book in the
 * reader, CLOSE closes it and the book is listed among the last books.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerStartTest {
	@Test
	public void probeOpenAndClose() throws Exception {
		File book = ReaderOpenTest.book("Start.txt");
		Host host = Host.start();
		// Read before the first launch; after the launch the probe has run and the flag is set.
		assertEquals("false", GlobalUtils.getAppPropertyValue("app.gui.initialized"));

		Activity start = host.launch(action(StartActivity.ACTION_OPEN));
		assertTrue(start instanceof StartActivity);
		assertTrue(ReaderContext.first_start_initialized);
		assertEquals("true", GlobalUtils.getAppPropertyValue("app.gui.initialized"));
		assertEquals(Boolean.toString(ReaderContext.reverse_portrait_orientation), GlobalUtils.getAppPropertyValue("app.gui.reverse_portrait"));

		((EditText) start.findViewById(R.id.title)).setText(book.getPath());
		start.findViewById(R.id.btn_open).performClick();
		// Opening passes through other activities, so the test pumps until the reader is in front,
		// for up to 10000 ms.
		assertTrue(host.pumpUntil(() -> host.front() instanceof ReaderActivity, 10000));
		assertEquals(book.getPath(), ReaderContext.getDocPath());

		Activity again = host.launch(action(StartActivity.ACTION_CLOSE));
		assertTrue(again instanceof StartActivity);
		// CLOSE releases the document, so the native wrapper holds none.
		assertNull(ReaderContext.getJniWrapper().getDocument());
		assertTrue(again.findViewById(R.id.btn_open).isEnabled());
		// host.screen() is also the failure message, so a failing run shows the screen's text.
		assertTrue(host.screen(), host.screen().contains(book.getPath()));
	}

	/**
	 * setPackage limits resolution to this app, so the action reaches the app's own StartActivity.
	 */
	static Intent action(String action) {
		return new Intent(action).setPackage(GlobalUtils.getApplication().getPackageName());
	}
}
