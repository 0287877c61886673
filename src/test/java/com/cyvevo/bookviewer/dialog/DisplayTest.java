/*
 * Checks three ways of changing how the book is shown: the dashbar's font size wheel, the display
 * mode dialog and the font list. Results are read from the primary reader's ScrManager and from
 * document properties. Location strings from OpenBook are the measure, since a mode change must
 * keep the place read. Each step therefore waits until both the mode and the location match. The
 * wheel gets slow synthetic drags so the render thread draws between moves.
 */
package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.widget.Seeker;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The font size wheel of the dashbar, the display modes dialog and the font list change how the
 * book is shown. The wheel scales the page on the screen, so this test has the device's display.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	private OpenBook book;

	private ScrManager smgr() {
		// Read afresh on each call, through the frame's primary reader.
		return book.reader.frame.getPrimaryReader().smgr;
	}

	/**
	 * Drags across v from x0 to x1 in pixels, in four equal moves, then pumps.
	 */
	private void drag(View v, float x0, float x1) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i = 1; i <= 4; i++) {
			// the render thread draws the frame between two moves, as on a device
			Thread.sleep(100);
			// With x0 = 0 and x1 = 400, the moves land at 100, 200, 300 and 400.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
		book.host.pump();
	}

	/** Turns a screen and returns the place then read. */
	private String turn() {
		String from = book.location();
		book.cmd("GoPageDn");
		// Turning happens later, so the test waits up to 5000 ms for the location to change.
		assertTrue(book.host.pumpUntil(() -> !from.equals(book.location()), 5000));
		return book.location();
	}

	@Test
	public void fontSizeModeAndFont() throws Exception {
		book = OpenBook.open("Display.txt");

		// the font size wheel: dragged to the right, the text grows and the book has more screens
		book.cmd("ShowDashbar");
		ReaderDialog dash = book.shown("center_dashbar");
		assertNotNull(dash);
		View wheel = book.widget(dash, "class", "FontSizeWidget").findViewById(R.id.sb_scale);
		assertTrue(wheel instanceof Seeker);
		// The starting size is read only once the transition is stable, so it is not a size in
		// mid-change.
		assertTrue(book.host.pumpUntil(() -> book.reader.frame.hasStableTransion(), 5000));
		float size = smgr().getFontSize();
		drag(wheel, wheel.getWidth() * 0.5f, wheel.getWidth() * 0.9f);
		// A drag from the middle to 90% of the wheel must make the font more than 20% larger.
		assertTrue(book.host.pumpUntil(() -> smgr().getFontSize() > size * 1.2f, 5000));
		// dragged on to the far right: the largest size, whose lines stay inside the screen
		drag(wheel, 0, wheel.getWidth());
		// Dragging from the very left to the full width must reach the maximum scale factor.
		assertTrue(book.host.pumpUntil(() -> smgr().getFontSize() >= smgr().getMaxScaleFactor(true), 5000));
		// Screen elements are updated before the page bitmaps are read.
		smgr().updateScrElements();
		for (ScrImage si : smgr().getAllScrImages()) {
			// Null images and images without a bitmap are skipped.
			Bitmap page = si == null ? null : (Bitmap) si.getSurfaceData();
			if (page == null) continue;
			for (int y = 0; y < page.getHeight(); y++)
				assertEquals("right edge, row " + y, page.getPixel(page.getWidth() - 1, 0), page.getPixel(page.getWidth() - 1, y));
		}

		// display modes: scroll, then screens again, each at the place read; then fit width, also
		String at = turn();
		book.cmd("DlgDisplayModes");
		book.widget(book.shown("display_mode_dialog"), "cmd", "DmodeScroll").performClick();
		assertTrue(book.host.pumpUntil(() -> smgr().dmode == DisplayMode.SCROLL && at.equals(book.location()), 5000));
		book.cmd("DlgDisplayModes");
		book.widget(book.shown("display_mode_dialog"), "cmd", "DmodeScreen").performClick();
		assertTrue(book.host.pumpUntil(() -> smgr().dmode == DisplayMode.SCREEN && at.equals(book.location()), 5000));
		// A second turn in screen mode gives a fresh place for the fit-width check.
		String next = turn();
		book.cmd("DlgDisplayModes");
		book.widget(book.shown("display_mode_dialog"), "cmd", "DscaleFitWidth").performClick();
		assertTrue(book.host.pumpUntil(() -> smgr().dscale == DisplayScale.FIT_WIDTH && next.equals(book.location()), 5000));

		// a font from the user's font list is forced for the book's language
		File fonts = new File(GlobalUtils.getExternalResourcesDir(), "fonts.json");
		// The one-font list is written before the dialog opens so that the dialog lists it.
		Files.write(fonts.toPath(), "{\"fonts\":[{\"family\":\"Serif\",\"name\":\"Plain Serif\",\"typefaces\":[]}]}".getBytes("UTF-8"));
		book.cmd("DlgSelectFont");
		ReaderDialog fontDlg = book.shown("select_font_dialog");
		ListView list = (ListView) fontDlg.getContentView().findViewById(android.R.id.list);
		// The user's font is the second of the two entries.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Plain Serif", list.getAdapter().getItem(1).toString());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		book.click(fontDlg, R.id.cmd_ok);
		// The forced-font key ends with the default language read from the document's properties.
		String lang = ReaderContext.getJniWrapper().getPropertyValue("lib.default-language");
		assertEquals("Plain Serif", ReaderContext.getJniWrapper().getPropertyValue("lib.force-font." + lang));
	}
}
