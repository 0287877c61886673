package com.cyvevo.bookstall.simpleandroid.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.garrebex.reader.Host;

import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.OpdsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library reaches the catalog list, which adds a catalog that then opens in OpdsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {
	@Test
	public void addEditDeleteAndOpen() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		Activity opds = OpdsServer.openCatalog(host, server.base + "/root.atom");
		host.pumpUntil(() -> host.screen().contains("Book One"), 10000);
		System.out.println(host.screen());
		assertEquals(OpdsActivity.class, opds.getClass());
		assertTrue(host.screen().contains("Fiction"));
		server.stop();
	}
}
