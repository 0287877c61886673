/*
 * Drives the library's web shop page under Robolectric against a local HttpServer that serves a
 * 13-byte text book at /gift.txt. The test sets a partner id through the menu dialog and checks
 * that the shop reloads with it. It then feeds three downloads through the shop's onDownloadStart,
 * and download hands each one to OpdsServer.relayWork. The first download is named by its header
 * and opens a reader. The second has no matching path and ends in a toast carrying the 404. The
 * third has a header with no file name.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.simpleandroid.GarrebexWebViewFragment;
import com.cyvevo.opds.OpdsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The shop page loads with the partner id; a book it offers is downloaded into Downloads and opened, named or not by the header; a failed download is reported. */
@RunWith(RobolectricTestRunner.class)
public class LibraryWebShopTest {
	@Test
	public void shop() throws Exception {
		// Port 0 lets the system pick a free port, so base can only be built after start, from the
		// bound address.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only this path has a context, so any other path gets the server's own 404. The body is
		// 12 characters plus a newline, 13 bytes, the length later passed to onDownloadStart.
		server.createContext("/gift.txt", ex -> {
			byte[] body = "A gift book.\n".getBytes("UTF-8");
			ex.getResponseHeaders().add("Content-Type", "application/txt");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Shelf shelf = Shelf.open();
			GarrebexWebViewFragment shop = shelf.page(0);
			WebView web = (WebView) shop.getView().findViewById(R.id.garrebex_wv_id);
			assertEquals("http://shop.bookstore.example/", shadowOf(web).getLastLoadedUrl());
			// The dialog fragment is added on a later main-looper pass, so pump must run before it
			// is looked up by tag.
			shadowOf(shelf.activity).clickMenuItem(R.id.menu_partnerid);
			shelf.host.pump();
			DialogFragment partner = (DialogFragment) shelf.activity.getSupportFragmentManager().findFragmentByTag("GarrebexPartnerIdDialog");
			((EditText) partner.getView().findViewById(R.id.garrebex_et)).setText("42");
			partner.getView().findViewById(R.id.garrebex_ok).performClick();
			shelf.host.pump();
			// Confirming the dialog reloads the shop with the id as the shop query parameter.
			assertEquals("http://shop.bookstore.example/?shop=42", shadowOf(web).getLastLoadedUrl());

			// The disposition names gift.txt, so the file is expected under the Downloads
			// directory of Host.storage with that name.
			shop.onDownloadStart(base + "/gift.txt", "", "attachment; filename=\"gift.txt\"", "application/txt", 13);
			download(shelf);
			File book = new File(Host.storage(), Environment.DIRECTORY_DOWNLOADS + "/gift.txt");
			// The file is only read once the front activity has left the library, which is the
			// sign that the download finished and the book was opened. The wait lasts up to 10000
			// ms.
			shelf.host.pumpUntil(() -> !(shelf.host.front() instanceof LibraryActivity), 10000);
			assertEquals("A gift book.\n", new String(Files.readAllBytes(book.toPath()), "UTF-8"));
			assertEquals("com.cyvevo.bookviewer.ReaderActivity", shelf.host.front().getClass().getName());

			// The reader is closed and the looper pumped so that the next download starts from the
			// library in front.
			shelf.host.front().finish();
			shelf.host.pump();
			shop.onDownloadStart(base + "/missing.txt", "", "attachment; filename=\"missing.txt\"", "application/txt", 13);
			download(shelf);
			// String.valueOf turns a missing toast (null) into text, so polling before any toast
			// does not throw.
			shelf.host.pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("ErrCode"), 10000);
			assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("ErrCode: 404"));

			// a header that names no file: the book is downloaded under a name of its own
			shop.onDownloadStart(base + "/gift.txt", "", "attachment", "application/txt", 13);
			// With no file name in the header there is no path to check, so only the reader
			// opening is asserted.
			download(shelf);
			assertTrue(shelf.host.pumpUntil(() -> !(shelf.host.front() instanceof LibraryActivity), 10000));
		} finally {
			// In finally, so the port is released even when an assertion fails; 0 means no wait
			// for open exchanges.
			server.stop(0);
		}
	}

	/** Hands the download the library asked for to the WorkService, its statuses relayed back. */
	private static void download(Shelf shelf) {
		// Peeking leaves the intent queued, so relayWork's getNextStartedService takes this same
		// request.
		Intent request = shadowOf(shelf.activity.getApplication()).peekNextStartedService();
		assertEquals("com.cyvevo.opds.WorkService", request.getComponent().getClassName());
		OpdsServer.relayWork(shelf.activity);
	}
}
