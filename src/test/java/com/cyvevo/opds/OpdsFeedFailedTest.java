/*
 * Adds a catalog whose address the server answers with 404, then waits for the library activity to
 * come back to the front with the failure toast.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.garrebex.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The page state rule: once every URL of a page has failed and it holds no entry, the page says it
 * cannot open the feed and goes back (here to the library) instead of showing progress forever.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsFeedFailedTest {
	@Test
	public void failedFeedGoesBack() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		OpdsServer.openCatalog(host, server.base + "/missing.atom");
		// Waits up to 10 seconds; a page that kept showing progress would fail here.
		assertTrue(host.pumpUntil(() -> "com.cyvevo.bookstall.LibraryActivity".equals(host.front().getClass().getName()), 10000));
		assertEquals("Cannot open feed", ShadowToast.getTextOfLatestToast());
		// At least one request must have reached the path, so the failure came from the server's
		// answer and not from a request never made.
		assertTrue(server.hits.get("/missing.atom") >= 1);
		server.stop();
	}
}
