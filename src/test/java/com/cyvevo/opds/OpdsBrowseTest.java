/*
 * Opens the root feed and checks that the first book and its author show, then clicks the
 * navigation entry and waits for its sub-feed's book. The root's book must be gone from the
 * screen. Back must bring it back while the OPDS activity stays in front.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.garrebex.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A catalog's feed lists its entries; a navigation entry opens its sub-feed, and Back returns. */
@RunWith(RobolectricTestRunner.class)
public class OpdsBrowseTest {
	@Test
	public void feedAndSubFeed() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		OpdsServer.openCatalog(host, server.base + "/root.atom");
		assertTrue(OpdsServer.shows(host, "Book One"));
		assertTrue(host.screen().contains("Ann Author"));
		OpdsServer.clickEntry(host, "Fiction");
		assertTrue(OpdsServer.shows(host, "Book Three"));
		assertFalse(host.screen().contains("Book One"));
		host.front().onBackPressed();
		assertTrue(OpdsServer.shows(host, "Book One"));
		assertEquals(OpdsActivity.class, host.front().getClass());
		server.stop();
	}
}
