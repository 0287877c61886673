/*
 * Downloads the zipped text book twice from the same details screen, writing different settings
 * into the default shared preferences before each click. First, with unpack and ask, the download
 * and unzip run without a question, and the open-book prompt comes while the catalog stays in
 * front; it is answered with button1. Then, with ask and open, an unzip prompt comes. Once it is
 * accepted, the unzip request is relayed as well and the book opens in the reader.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.opds.manager.SettingsManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A zipped book is unpacked after the download, then opened or offered as the "book after
 * download" setting says: with "unpack" + "ask" the open-book dialog comes; with "ask" + "open"
 * the unpack is asked and the book opens in the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsUnzipTest {
	@Test
	public void unzipThenOpenAsSet() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		FragmentActivity opds = (FragmentActivity) OpdsServer.openCatalog(host, server.base + "/root.atom");
		FragmentManager fm = opds.getSupportFragmentManager();
		assertTrue(OpdsServer.shows(host, "Fiction"));
		OpdsServer.clickEntry(host, "Fiction");
		assertTrue(OpdsServer.shows(host, "Zipped Tale"));
		OpdsServer.clickEntry(host, "Zipped Tale");
		assertTrue(OpdsServer.shows(host, "TXT"));
		// The same button view is used in both rounds, so the details screen must stay shown
		// between them.
		View txtButton = ((ViewGroup) opds.findViewById(R.id.opds_buttons)).getChildAt(0);
		// The unpacked text lands at Download/tale.txt, the name of the entry inside the zip.
		File txt = new File(Host.storage(), "Download/tale.txt");

		settings(opds, "unpack", "ask");
		txtButton.performClick();
		// With unpack set, the relay also passes on the unzip request that the download's result
		// starts.
		OpdsServer.relayWork(opds);
		assertTrue(host.pumpUntil(() -> fm.findFragmentByTag("open_book_confirm") != null, 10000));
		assertSame(opds, host.front());
		// The file holds the text the server put into the zip entry.
		assertEquals("Text of /tale.zip", new String(Files.readAllBytes(txt.toPath()), "UTF-8"));
		fm.findFragmentByTag("open_book_confirm").getView().findViewById(android.R.id.button1).performClick();
		host.pump();

		settings(opds, "ask", "open");
		txtButton.performClick();
		OpdsServer.relayWork(opds);
		assertTrue(host.pumpUntil(() -> fm.findFragmentByTag("unzip_confirm") != null, 10000));
		// button2 accepts the unzip; the unzip request only starts on that click, so relayWork is
		// called again.
		fm.findFragmentByTag("unzip_confirm").getView().findViewById(android.R.id.button2).performClick();
		OpdsServer.relayWork(opds);
		assertTrue(host.pumpUntil(() -> host.front() != opds, 10000));
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", host.front().getClass().getName());
		assertTrue(host.pumpUntil(() -> txt.getPath().equals(ReaderContext.getDocPath()), 10000));
		server.stop();
	}

	private static void settings(FragmentActivity opds, String archive, String book) {
		// commit writes at once, so both values are stored before the next click reads them.
		PreferenceManager.getDefaultSharedPreferences(opds).edit().putString(SettingsManager.PREF_ARCHIVE_AFTER_DOWNLOAD, archive)
				.putString(SettingsManager.PREF_BOOK_AFTER_DOWNLOAD, book).commit();
	}
}
