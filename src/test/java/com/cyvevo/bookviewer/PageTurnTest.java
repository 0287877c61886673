/*
 * Opens a long book and turns pages by DPAD and volume keys, and by taps and flings sent to
 * reader.frame. Each turn is checked by the reader's location string changing and by the screen
 * number reached. The host and reader fields are set at the start of each test before the helpers
 * use them. turned runs an action, waits up to 5000 ms for the move and returns the current screen
 * number.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import ch.garrebex.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DPAD and volume keys, a tap on the right side and a right-to-left fling turn the page, with the page animation as shipped. */
@RunWith(RobolectricTestRunner.class)
public class PageTurnTest {
	private Host host;
	private ReaderActivity reader;

	private void key(int code) {
		// A key press is a down followed by an up of the same code.
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		reader.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private void touch(int action, long down, float x, float y) {
		MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		reader.frame.dispatchTouchEvent(ev);
		ev.recycle();
	}

	private void tap(float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		touch(MotionEvent.ACTION_UP, down, x, y);
	}

	/**
	 * Eight moves 10 ms apart from x0 to x1 give the gesture a speed, and the up at x1 ends it. An
	 * x0 greater than x1 makes a right-to-left fling.
	 */
	private void fling(float x0, float x1, float y) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x0, y);
		for (int i = 1; i <= 8; i++) {
			SystemClock.sleep(10);
			touch(MotionEvent.ACTION_MOVE, down, x0 + (x1 - x0) * i / 8, y);
		}
		touch(MotionEvent.ACTION_UP, down, x1, y);
	}

	/** The screen shown after the action, once the reader moved to another place. */
	private int turned(Runnable action) {
		String before = ReaderOpenTest.location(reader);
		action.run();
		assertTrue("the page turns", host.pumpUntil(() -> !before.equals(ReaderOpenTest.location(reader)), 5000));
		assertNotEquals(before, ReaderOpenTest.location(reader));
		return reader.frame.getPrimaryReader().smgr.getCurrPos().getScreNo();
	}

	@Test
	public void keysTapsAndFlingsTurnPages() throws Exception {
		java.io.File file = ReaderOpenTest.book("Long.txt");
		host = Host.start();
		reader = ReaderOpenTest.open(host, file);
		assertEquals("slide", ReaderContext.getJniWrapper().getPropertyValue("prf.gui.anim.type"));
		int w = reader.frame.getWidth(), h = reader.frame.getHeight();

		// Right and volume up go forward and left goes back, giving screens 1, 2, then 1.
		assertEquals(1, turned(() -> key(KeyEvent.KEYCODE_DPAD_RIGHT)));
		assertEquals(2, turned(() -> key(KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(1, turned(() -> key(KeyEvent.KEYCODE_DPAD_LEFT)));
		// the first tap closes the toolbars that came up with the book
		assertTrue(reader.frame.dialogs.hasActiveDialogs());
		tap(w * 0.9f, h * 0.5f);
		// Waits for the toolbars to close without asserting it; the next turn depends on it.
		host.pumpUntil(() -> !reader.frame.dialogs.hasActiveDialogs(), 3000);
		// A tap at 90% of the width goes forward and one at 10% goes back; a fling from 80% to 20%
		// goes forward and the reverse goes back.
		assertEquals(2, turned(() -> tap(w * 0.9f, h * 0.5f)));
		assertEquals(1, turned(() -> tap(w * 0.1f, h * 0.5f)));
		assertEquals(2, turned(() -> fling(w * 0.8f, w * 0.2f, h * 0.5f)));
		assertEquals(1, turned(() -> fling(w * 0.2f, w * 0.8f, h * 0.5f)));
	}

	@Test
	public void aTapAndASecondTapElsewhereSoonAfterBothTurn() throws Exception {
		host = Host.start();
		reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Long.txt"));
		int w = reader.frame.getWidth(), h = reader.frame.getHeight();
		// The toolbars are closed first so the first tap turns the page instead of closing them.
		reader.frame.dialogs.closeAll();
		host.pump();
		// the second tap comes within the double-tap time but far from the first: two single taps
		int at = reader.frame.getPrimaryReader().smgr.getCurrPos().getScreNo();
		tap(w * 0.9f, h * 0.2f);
		tap(w * 0.9f, h * 0.8f);
		assertTrue("both taps turn", host.pumpUntil(
				() -> reader.frame.getPrimaryReader().smgr.getCurrPos().getScreNo() == at + 2, 5000));
	}

	@Test
	public void anInputModeSwitchedOffIsSavedForTheDisplayMode() throws Exception {
		host = Host.start();
		reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Long.txt"));
		// The action is named by a plain string. It switches selecting off, and false must be
		// stored for screen input.
		reader.onAction("InputSelectingOff");
		host.pump();
		assertEquals("false", ReaderContext.getJniWrapper().getPropertyValue("prf.gui.input.scrn.selecting"));
	}
}
