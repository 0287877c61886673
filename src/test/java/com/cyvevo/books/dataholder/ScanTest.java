/*
 * Writes four files, starts Host so the app's first scan runs, and waits for one completion
 * broadcast. It then checks the scanner's counters through IScanInfoClient and the stored books
 * through BooksRequest. countBroadcasts and bind are package-level helpers that BookQueryTest uses
 * as well; countBroadcasts must be called before Host.start, and bind depends on the Host's pump
 * to complete the binding.
 */
package com.cyvevo.books.dataholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import ch.garrebex.reader.Host;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scan the app's first start launches (ReaderDataService, BookScannerService, JniBookScanner)
 * finds the books in the storage and puts them into the books database.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	@Test
	public void firstStartScansTheStorage() throws Exception {
		// notes.xyz has an extension the scanner skips, which is why the totals below are three
		// files in two folders, Books and Books/sub.
		for (String name : new String[] { "Books/Alpha.epub", "Books/sub/Beta.fb2", "Books/sub/Gamma.txt", "Books/notes.xyz" })
			Host.put(name, "some text");
		AtomicInteger complete = countBroadcasts("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE");
		Host host = Host.start();
		// The counter only moves while the Host pumps the main looper, so the wait runs through
		// pumpUntil.
		assertTrue("scan completes", host.pumpUntil(() -> complete.get() == 1, 20000));

		IScanInfoClient info = IScanInfoClient.Stub.asInterface(bind(host, ReaderDataService.ACTION_BIND_SCANNER_CLIENT_CALLBACK));
		// NO_WORK shows the scanner is idle again after completing.
		assertEquals("NO_WORK", info.getScannerState());
		assertEquals(3, info.getTotalFiles());
		assertEquals(2, info.getTotalDirs());
		assertEquals(3, info.getScannedFilesCount());

		BooksRequest books = BooksRequest.Stub.asInterface(bind(host, ReaderDataService.ACTION_BIND_BOOK_REQUEST));
		RpcErrorState err = new RpcErrorState();
		books.openDb(err);
		assertEquals(0, err.err);
		SortFilterState byTitle = new SortFilterState().add(new SortingSetting(SortType.TITLE, SortDirection.ASC));
		long[] ids = books.getBooks(0, 10, byTitle, true, err);
		List<String> found = new ArrayList<>();
		for (BookT b : books.getRealBooks(ids, true, err)) {
			// Only the first of a book's paths is checked.
			found.add(b.getTitle() + " " + b.getMimeType() + " " + b.getPaths()[0]);
		}
		String root = Host.storage().getAbsolutePath();
		// Sorted by title, with each mime type following from the file's extension.
		assertEquals("[Alpha application/epub+zip " + root + "/Books/Alpha.epub, "
				+ "Beta application/x-fictionbook+xml " + root + "/Books/sub/Beta.fb2, "
				+ "Gamma text/plain " + root + "/Books/sub/Gamma.txt]", found.toString());
		assertEquals(0, err.err);
	}

	/** Counts the app's broadcasts of the action. */
	static AtomicInteger countBroadcasts(String action) {
		final AtomicInteger n = new AtomicInteger();
		// The receiver is never unregistered, so the count covers every broadcast until the test
		// ends.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				n.incrementAndGet();
			}
		}, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
		return n;
	}

	/** Binds ReaderDataService with the action, as the app's clients do. */
	static IBinder bind(Host host, String action) {
		// A one-element array lets the anonymous connection hand the binder out; it stays null if
		// the connection has not happened by the end of the pump.
		final IBinder[] binder = new IBinder[1];
		Application app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, ReaderDataService.class).setAction(action), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				binder[0] = service;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// The pump runs the bind and delivers onServiceConnected before the binder is read.
		host.pump();
		return binder[0];
	}
}
