/*
 * Covers the toolbar and dashbar widgets with synthetic touches, along with the theme layout that
 * places them on a grid of CELL_SIZE squares. A widget's layout-rect is stored in cells, so a drag
 * in pixels is checked as new cell coordinates, and after reopening as pixel offsets. The theme
 * file in app storage is the shared state. Edit mode writes it on save, and the last part rewrites
 * it by hand, so each new layout is read only after a reopen.
 */
package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;

import java.io.FileOutputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The page seeker of the bottom toolbar jumps into the book; the dashbar's brightness wheel and
 * lock buttons act on the window; a long press on one of its buttons starts editing the on-screen
 * controls, the button is dragged to a free place and the changed theme is saved; a theme with
 * a group of widgets in the dashbar shows each of them.
 */
@RunWith(RobolectricTestRunner.class)
public class DashbarTest {
	/**
	 * Down time of the current gesture; every later event of that gesture carries it.
	 */
	private long down;
	private OpenBook book;

	/**
	 * Sends one event to the dialog's window; a down starts a new gesture time.
	 */
	private void touch(Dialog window, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN)
			down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Swipes across the middle of v between two fractions of its width in three events, then
	 * pumps.
	 */
	private void drag(View v, float from, float to) {
		long t = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * from, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, v.getWidth() * to, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, v.getWidth() * to, y, 0));
		book.host.pump();
	}

	@Test
	public void seekerBrightnessLocksAndEditing() throws Exception {
		book = OpenBook.open("Widgets.txt");
		// the seeker dragged to the middle: the middle page of the book
		book.cmd("ShowToolbars");
		drag(book.widget(book.shown("bottom_toolbar"), "class", "NavSeekWidget").findViewById(R.id.sb_navigate), 0.1f, 0.5f);
		int pages = ReaderContext.getJniWrapper().getDocument().getPageCount();
		// Half the seeker should give pages / 2; the test allows one page either side for
		// rounding.
		assertTrue(book.host.pumpUntil(() -> Math.abs(book.reader.frame.getCurrVPage() - pages / 2) <= 1, 5000));

		book.cmd("ShowDashbar");
		ReaderDialog dash = book.shown("center_dashbar");
		// Config of the ColorPresetDay button, whose layout-rect is read before and after the
		// move.
		BaseConfig day = OpenBook.config(dash, "cmd", "ColorPresetDay");

		// the brightness wheel set to three quarters makes the window that bright, "auto" gives it back to the system
		View brightness = book.widget(dash, "class", "BrightnessWidget");
		drag(brightness.findViewById(R.id.sb_brightness), 0.5f, 0.75f);
		// Three quarters of the wheel gives a window brightness of 0.75, within 0.02.
		assertEquals(0.75f, book.reader.getWindow().getAttributes().screenBrightness, 0.02f);
		brightness.findViewById(R.id.btn_brightness_auto).performClick();
		// -1 is the window's "no override" value, which leaves brightness to the system.
		assertEquals(-1f, book.reader.getWindow().getAttributes().screenBrightness, 0f);
		// the orientation lock keeps the reader upright
		book.widget(dash, "class", "OrientationLockButton").performClick();
		book.host.pump();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, book.reader.getRequestedOrientation());
		// The lock is also stored as the preference "prf.display.orientation-lock".
		assertEquals("true", ReaderContext.getJniWrapper().getPropertyValue("prf.display.orientation-lock"));

		book.cmd("ShowDashbar");
		dash = book.shown("center_dashbar");
		// The button starts in cell (0, 4).
		assertEquals(0, day.getRect("layout-rect", null).x);
		assertEquals(4, day.getRect("layout-rect", null).y);
		int cell = book.dialogs.CELL_SIZE;

		// held on the button: edit mode, with the panel of the editor
		Dialog window = dash.getDialog();
		// The press is held without moving, and the pump waits until it turns into edit mode.
		touch(window, MotionEvent.ACTION_DOWN, cell, 5 * cell);
		assertTrue(book.host.pumpUntil(() -> book.dialogs.isInEditMode(), 5000));
		// dragged to the free cells right of the font size wheel (column 6, row 2), and dropped;
		// the shadow follows the finger from where the drag started
		touch(window, MotionEvent.ACTION_MOVE, cell + 20, 5 * cell);
		book.host.pump();
		// The x is 6.5 cells less the 20 px of the first move; the checks below expect column 6,
		// row 2.
		touch(window, MotionEvent.ACTION_MOVE, 6.5f * cell - 20, 2.5f * cell);
		touch(window, MotionEvent.ACTION_UP, 6.5f * cell - 20, 2.5f * cell);
		book.host.pump();
		assertEquals(6, day.getRect("layout-rect", null).x);
		assertEquals(2, day.getRect("layout-rect", null).y);
		// The dashbar still holds 6 widgets, so the button was moved, not added again.
		assertEquals(6, dash.getConfig().getList("widgets").size());

		// "save" ends editing and writes the theme, which the reader opened again reads
		EditUIDialog editor = (EditUIDialog) book.reader.getSupportFragmentManager().findFragmentByTag("EditUIDialog");
		assertNotNull(editor);
		book.click(editor, R.id.btn_save);
		assertTrue(!book.dialogs.isInEditMode());
		// Saving writes the theme to the app's private file named by getAppTheme.
		assertTrue(book.reader.getFileStreamPath(ReaderContext.getAppTheme()).exists());
		book = book.reopen();
		book.cmd("ShowDashbar");
		View moved = book.widget(book.shown("center_dashbar"), "cmd", "ColorPresetDay");
		// After reopening, cell (6, 2) appears as a pixel offset of 6 and 2 cells.
		assertEquals(6 * cell, moved.getLeft());
		assertEquals(2 * cell, moved.getTop());

		// a theme whose dashbar holds a group laid out as a rectangle: a button, the page seeker
		// on a row of its own, and another button
		JSONObject theme = new JSONObject(new Scanner(book.reader.getAssets().open("default-theme.json"), "UTF-8").useDelimiter("\\A").next());
		// Widgets 1 and 4 of the top toolbar serve as the two buttons around the seeker.
		JSONArray items = new JSONArray()
				.put(theme.getJSONObject("top_toolbar").getJSONArray("widgets").getJSONObject(1))
				.put(new JSONObject().put("class", "NavSeekWidget"))
				.put(theme.getJSONObject("top_toolbar").getJSONArray("widgets").getJSONObject(4));
		JSONObject group = new JSONObject().put("class", "GroupWidget").put("widgets", items)
				.put("layout-rect", new JSONObject().put("mode", "rect").put("x", 0).put("y", 0).put("w", 4).put("h", 6));
		theme.getJSONObject("center_dashbar").put("widgets", new JSONArray().put(group));
		// Overwrites the theme saved by edit mode, so the reopened reader reads this layout.
		try (FileOutputStream out = new FileOutputStream(book.reader.getFileStreamPath(ReaderContext.getAppTheme()))) {
			out.write(theme.toString().getBytes("UTF-8"));
		}
		book = book.reopen();
		book.cmd("ShowDashbar");
		// each button in a row of its own, the seeker between them
		ViewGroup shown = (ViewGroup) book.widget(book.shown("center_dashbar"), "class", "GroupWidget");
		// Three children: each button in its own row, with the seeker row between them.
		assertEquals(3, shown.getChildCount());
		assertEquals(1, ((ViewGroup) shown.getChildAt(0)).getChildCount());
		assertNotNull(shown.getChildAt(1).findViewById(R.id.sb_navigate));
		assertEquals(1, ((ViewGroup) shown.getChildAt(2)).getChildCount());
	}
}
