/*
 * Exercises the HTML view opened from a book link and its JavaScript storage bridge. The test
 * calls the "bookStorage" interface in place of page script and parses the document property
 * "doc.webview" as JSON to see what was saved. Closing the view and following the link again
 * checks that the saved keys come back, together with the best result recorded on close.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.lib.DisplayLink;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A web-view link of the book opens the HTML view on the book's local address; the page's
 * localStorage ("bookStorage") is kept in the book's properties, and a quiz result is recorded as
 * the best one when the view closes; a key the page sets later is listed too.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	@Test
	public void storageIsKeptWithTheBook() throws Exception {
		Host host = Host.start();
		ReaderActivity reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Quiz.txt"));

		reader.frame.getPrimaryReader().selectLinkAt("quiz.html", DisplayLink.WEBVIEW);
		host.pump();
		WebViewActivity html = (WebViewActivity) host.front();
		// The WebView is the first child of the activity's content frame.
		WebView web = (WebView) ((ViewGroup) html.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1:45068/book/quiz.html", shadowOf(web).getLastLoadedUrl());

		// Robolectric's WebView shadow keeps the objects registered as JavaScript interfaces, so
		// the bridge can be called directly.
		WebViewActivity.BookStorage storage = (WebViewActivity.BookStorage) shadowOf(web).getJavascriptInterface("bookStorage");
		assertEquals(0, storage.getLength());
		storage.setItem("quiz-1-total", "4");
		storage.setItem("quiz-1-pass", "3");
		assertEquals(2, storage.getLength());
		// Each setItem reaches the book's properties at once, before the view closes.
		assertEquals("3", new JSONObject(ReaderContext.getJniWrapper().getPropertyValue("doc.webview")).getString("quiz-1-pass"));

		html.finish();
		host.pump();
		assertTrue(host.front() instanceof ReaderActivity);
		// The best result recorded on close equals the pass count of 3 set above.
		assertEquals("3", new JSONObject(ReaderContext.getJniWrapper().getPropertyValue("doc.webview")).getString("quiz-1-best"));

		((ReaderActivity) host.front()).frame.getPrimaryReader().selectLinkAt("quiz.html", DisplayLink.WEBVIEW);
		host.pump();
		web = (WebView) ((ViewGroup) host.front().findViewById(android.R.id.content)).getChildAt(0);
		storage = (WebViewActivity.BookStorage) shadowOf(web).getJavascriptInterface("bookStorage");
		// Three keys: the two set earlier plus quiz-1-best.
		assertEquals(3, storage.getLength());
		assertEquals("3", storage.getItem("quiz-1-best"));
		storage.setItem("quiz-2-total", "5");
		assertEquals(4, storage.getLength());
		// Key order is not fixed here, so the test only checks that the new key is among indices 0
		// to 3.
		assertTrue(Arrays.asList(storage.key(0), storage.key(1), storage.key(2), storage.key(3)).contains("quiz-2-total"));
	}
}
