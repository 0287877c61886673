/*
 * Loads the root feed, whose next link points to a second page holding one more book.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.garrebex.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scrolled to its end, a feed loads its rel="next" page once, below the first page's entries. */
@RunWith(RobolectricTestRunner.class)
public class OpdsNextPageTest {
	@Test
	public void nextPageOnce() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		OpdsServer.openCatalog(host, server.base + "/root.atom");
		assertTrue(OpdsServer.shows(host, "Book Two"));
		// Pumps a full 3 seconds with a condition that never holds, leaving time for any second
		// load of the next page.
		host.pumpUntil(() -> false, 3000);
		String screen = host.screen();
		// The first page's book comes before the next page's, and the next page's book appears
		// only once.
		assertTrue(screen.indexOf("Book One") < screen.indexOf("Book Two"));
		assertEquals(screen.indexOf("Book Two"), screen.lastIndexOf("Book Two"));
		// The server saw exactly one request for the next page.
		assertEquals(Integer.valueOf(1), server.hits.get("/root2.atom"));
		server.stop();
	}
}
