/*
 * Adds the local catalog, opens its root feed and clicks a book entry. It then checks that the
 * details screen shows the book's author, category and contributor, and that the navigation entry
 * of the feed is gone.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertTrue;

import ch.garrebex.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book entry opens its details: title, authors, categories, contributor and a download button per format. */
@RunWith(RobolectricTestRunner.class)
public class OpdsBookTest {
	@Test
	public void bookDetails() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		OpdsServer.openCatalog(host, server.base + "/root.atom");
		assertTrue(OpdsServer.shows(host, "Book One"));
		OpdsServer.clickEntry(host, "Book One");
		assertTrue(OpdsServer.shows(host, "EPUB"));
		String screen = host.screen();
		assertTrue(screen.contains("Ann Author"));
		assertTrue(screen.contains("Adventure"));
		assertTrue(screen.contains("Cora Editor"));
		// That navigation entry appears only in the root feed, so its absence shows the details
		// screen replaced the feed.
		assertTrue(!screen.contains("Fiction"));
		server.stop();
	}
}
