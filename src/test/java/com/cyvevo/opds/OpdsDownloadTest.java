/*
 * Opens the catalog, opens the first book's details and clicks its first format button, which
 * starts a download service request. OpdsServer.relayWork starts that request and passes its
 * statuses back. The test then checks the saved file and accepts the open prompt, which brings the
 * book up in the reader.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.ReaderContext;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A book's format button downloads it through WorkService into the download folder; confirmed,
 * the book opens in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsDownloadTest {
	@Test
	public void downloadAndOpen() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		FragmentActivity opds = (FragmentActivity) OpdsServer.openCatalog(host, server.base + "/root.atom");
		assertTrue(OpdsServer.shows(host, "Book One"));
		OpdsServer.clickEntry(host, "Book One");
		assertTrue(OpdsServer.shows(host, "EPUB"));
		((ViewGroup) opds.findViewById(R.id.opds_buttons)).getChildAt(0).performClick();
		// Must come right after the click, since it takes the service request the click started.
		OpdsServer.relayWork(opds);
		// The confirm dialog only comes after the download has finished, so the file is read after
		// it.
		assertTrue(host.pumpUntil(() -> opds.getSupportFragmentManager().findFragmentByTag("open_book_confirm") != null, 10000));
		File book = new File(Host.storage(), "Download/book1.epub");
		// The server sends the text "PK epub bytes of " plus the path as the file's content.
		assertEquals("PK epub bytes of /book1.epub", new String(Files.readAllBytes(book.toPath()), "UTF-8"));
		// button2 opens the book; the reader then takes the front, and its document path becomes
		// the downloaded file.
		opds.getSupportFragmentManager().findFragmentByTag("open_book_confirm").getView().findViewById(android.R.id.button2).performClick();
		assertTrue(host.pumpUntil(() -> host.front() != opds, 10000));
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", host.front().getClass().getName());
		assertTrue(host.pumpUntil(() -> book.getPath().equals(ReaderContext.getDocPath()), 10000));
		server.stop();
	}
}
