/*
 * Builds an HTML book with an internal link, a footnote link, a plain-text web address and a link
 * to another HTML file of the book, opens it, and taps each link in turn on the drawn page. The
 * helper link picks the first screen link of a kind from the primary reader's screen manager, and
 * tap sends a down and an up at its centre. offs reads the text offset out of a location string.
 * Each step waits with pumpUntil on a visible effect: the location changing, a footnote view
 * appearing, an alert dialog, or the HTML view coming to the front.
 */
package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.WebViewActivity;
import com.cyvevo.bookviewer.lib.DisplayLink;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A tap on a link of the page: an internal link goes to its target (and offers the way back), a
 * footnote opens in a pane below the page, an external link goes to the browser once confirmed.
 * Links are found on the drawn page, so this test has the device's display.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {
	private OpenBook book;

	/**
	 * Returns the first non-null link of the given kind among those the primary reader found on
	 * the shown page. When none is there, the test fails with the kind as its message, so a tap
	 * never goes to a missing link.
	 */
	private ScrLink link(DisplayLink kind) {
		for (ScrLink l : book.reader.frame.getPrimaryReader().smgr.getAllScrLinks())
			if (l != null && l.dlink == kind)
				return l;
		throw new AssertionError(kind);
	}

	private void tap(ScrLink l) {
		// The tap point adds half of coords[4] to coords[2] and half of coords[5] to coords[3];
		// with 10, 20, 100 and 30 it is x 60, y 35.
		float x = l.coords[2] + l.coords[4] / 2f, y = l.coords[3] + l.coords[5] / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up come at the same point 50 ms apart, so the frame gets a short tap with no
		// movement.
		book.reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		book.reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void internalFootnoteAndExternal() throws Exception {
		// The plain-text web address in the first paragraph is what the external link is found on.
		// The hundred lines of each chapter put chapter two and the note well past the first page,
		// so following a link changes the location.
		StringBuilder sb = new StringBuilder("<html><body><p>http://ex.org/a</p><p>Read <a href=\"#ch2\">the second chapter</a>"
				+ " or the note<a type=\"note\" href=\"#n1\">[1]</a> or <a href=\"pages/quiz.html\">the quiz</a>.</p>");
		for (int i = 1; i <= 100; i++)
			sb.append("<p>Line ").append(i).append(" of the first chapter, told plainly and at some length.</p>");
		sb.append("<p id=\"ch2\">Chapter two begins here.</p>");
		for (int i = 1; i <= 100; i++)
			sb.append("<p>Line ").append(i).append(" of the second chapter.</p>");
		sb.append("<p id=\"n1\">Note one, told plainly.</p></body></html>");
		book = OpenBook.open(Host.put("Books/Links.html", sb.toString()));
		Host.put("Books/pages/quiz.html", "<html><body>Two and two?</body></html>");
		// Waits until the links of the first page are found; four kinds are tapped below, and
		// link() fails for any kind still missing.
		assertTrue(book.host.pumpUntil(() -> book.reader.frame.getPrimaryReader().smgr.getAllScrLinks().length >= 4, 5000));

		// the internal link: to chapter two, with the jump back bar, whose back button returns
		String start = book.location();
		ScrLink chapter = link(DisplayLink.INTERNAL);
		tap(chapter);
		assertTrue(book.host.pumpUntil(() -> !start.equals(book.location()), 5000));
		// A jump lands on the page holding the target, so the shown offset may sit before the
		// target but within 1024 of it. With target 5000, shown 4200 passes; 3900 and 5100 fail.
		int target = offs(chapter.uri), shown = offs(book.location());
		assertTrue(shown + " " + target, shown <= target && target - shown < 1024);
		// The jump back bar comes after an internal jump, and its NavBackStealth button must bring
		// back exactly the starting location.
		ReaderDialog back = book.shown("jump_back_dialog");
		assertNotNull(back);
		book.widget(back, "cmd", "NavBackStealth").performClick();
		assertTrue(book.host.pumpUntil(() -> start.equals(book.location()), 5000));

		// the footnote opens in a pane of its own, at the note
		ReaderContext.getJniWrapper().setPropertyValue("lib.gui.footnote-popup", "true", true);
		ScrLink note = link(DisplayLink.FOOTNOTE);
		tap(note);
		// The footnote view can exist before it has a position, so both are awaited before its
		// location is read.
		assertTrue(book.host.pumpUntil(() -> footnote() != null && footnote().smgr.getCurrPos() != null, 5000));
		shown = offs(footnote().smgr.getCurrentLocation(false));
		assertTrue(shown <= offs(note.uri) && offs(note.uri) - shown < 1024);
		// Opening the note in its pane must leave the main page where it was.
		assertEquals(start, book.location());

		// the external link asks first, then goes to the browser
		book.reader.frame.dialogs.closeAll();
		tap(link(DisplayLink.EXTERNAL));
		assertTrue(book.host.pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		// No activity is started until the confirmation is accepted.
		assertNull(shadowOf(book.reader).peekNextStartedActivity());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the positive button posted, so the browser intent is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent browse = shadowOf(book.reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals("http://ex.org/a", browse.getDataString());

		// a link to an HTML file of the book opens the HTML view on the book's local address, which serves that file
		tap(link(DisplayLink.WEBVIEW));
		assertTrue(book.host.pumpUntil(() -> book.host.front() instanceof WebViewActivity, 5000));
		String page = book.host.front().getIntent().getDataString();
		// The HTML view gets the book's local address plus the file's path relative to the book.
		// Fetching that address returns the stored file, and an unknown path answers 404.
		assertEquals("http://127.0.0.1:45068/book/pages/quiz.html", page);
		HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
		assertEquals("<html><body>Two and two?</body></html>", new String(get.getInputStream().readAllBytes(), "UTF-8"));
		assertEquals(404, ((HttpURLConnection) new URL("http://127.0.0.1:45068/book/none.html").openConnection()).getResponseCode());
	}

	/**
	 * Returns the view in the footnote role that is not exiting, or null while none is shown. It
	 * is called on every poll because the pane only appears after the tap.
	 */
	private ReaderView footnote() {
		for (ScrView sv : book.reader.frame.jdev.getAllScrViews())
			if (sv.smgr.drole == DisplayRole.FOOTNOTE && !sv.smgr.isExitingNow())
				return (ReaderView) sv;
		return null;
	}

	/**
	 * Parses everything after the first offs= to the end of the string, so the number must come
	 * last; a location ending in offs=5123 gives 5123.
	 */
	private static int offs(String uri) {
		return Integer.parseInt(uri.substring(uri.indexOf("offs=") + 5));
	}
}
