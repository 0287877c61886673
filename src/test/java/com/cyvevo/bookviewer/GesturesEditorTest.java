/*
 * Draws a V-shaped stroke on an open book through the frame's touch dispatch and binds it to
 * GoScreenDn through the gesture dialog and the command picker from SettingsActivityTest. Page
 * turns are detected by comparing ReaderOpenTest.location before and after each step. The saved
 * gestures file is reloaded to check what was stored. The test then walks the settings menus to
 * the gestures editor, selects the command and deletes its gesture.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.Spinner;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.dialog.GestureDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A "V" drawn on an open book that no gesture matches brings up the gesture dialog; "add" binds it
 * to GoScreenDn, which is saved to the "gestures" file and runs. Drawn again, it turns the page at
 * once. The gestures editor (reader settings, "Areas", "Gestures" menus) lists it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class GesturesEditorTest {
	private static void drawV(ReaderFrame frame) {
		int w = frame.getWidth(), h = frame.getHeight();
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i <= 20; i++) {
			// Twenty-one points move x from 30% to 70% of the width while y goes from 30% down to
			// 70% of the height at i 10 and back up; i 0, 10 and 20 give y 0.3h, 0.7h and 0.3h.
			float x = w * (0.3f + 0.02f * i), y = h * (0.3f + 0.04f * (10 - Math.abs(10 - i)));
			// The first point is a down, the last an up and the rest are moves, all sharing the
			// same down time.
			MotionEvent ev = MotionEvent.obtain(down, SystemClock.uptimeMillis(), i == 0 ? MotionEvent.ACTION_DOWN
					: i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0);
			frame.dispatchTouchEvent(ev);
			// Each event is recycled after dispatch, as obtain takes it from a shared pool.
			ev.recycle();
			// A 10 ms pause after each point spreads the event times, about 200 ms from down to
			// up.
			SystemClock.sleep(10);
		}
	}

	@Test
	public void drawnGestureIsAssignedKeptAndRuns() throws Exception {
		java.io.File file = ReaderOpenTest.book("Gestures.txt");
		Host host = Host.start();
		ReaderActivity reader = ReaderOpenTest.open(host, file);
		ReaderFrame frame = reader.frame;

		drawV(frame);
		assertTrue("the gesture dialog comes up", host.pumpUntil(() -> frame.dialogs.hasActiveDialog("gesture_dialog"), 3000));
		((GestureDialog) frame.dialogs.getDialog("gesture_dialog")).getContentView().findViewById(R.id.cmd_gesture_add).performClick();
		host.pump();
		// The position is recorded before the command is picked, so the page turn made by the
		// newly bound command can be seen.
		String first = ReaderOpenTest.location(reader);
		SettingsActivityTest.pick(host, Cmd.GoScreenDn);
		assertTrue("the assigned command runs", host.pumpUntil(() -> !first.equals(ReaderOpenTest.location(reader)), 5000));
		GestureLibrary saved = GestureLibraries.fromFile(reader.getFileStreamPath("gestures"));
		assertTrue(saved.load());
		assertEquals(1, saved.getGestures("GoScreenDn").size());

		String second = ReaderOpenTest.location(reader);
		drawV(frame);
		assertTrue("the stored gesture turns the page", host.pumpUntil(() -> !second.equals(ReaderOpenTest.location(reader)), 5000));
		// A stroke that now matches runs its command without bringing the dialog up again.
		assertFalse(frame.dialogs.hasActiveDialog("gesture_dialog"));

		reader.onAction(Cmd.ConfigApplication.name());
		host.pump();
		shadowOf(host.front()).clickMenuItem(R.id.edit_areas);
		host.pump();
		SettingsActivity settings = (SettingsActivity) host.front();
		shadowOf(settings).clickMenuItem(R.id.edit_gestures);
		host.pump();
		Spinner spinner = (Spinner) settings.findViewById(R.id.gedt_commands);
		// Selection is by the enum ordinal, so the spinner's entries must follow Cmd's declaration
		// order.
		spinner.setSelection(Cmd.GoScreenDn.ordinal());
		host.pump();
		GridView grid = (GridView) settings.findViewById(R.id.gedt_gestures_list);
		assertEquals(2, grid.getAdapter().getCount()); // the gesture and the "add" cell
		// Selects the first cell, the stored gesture, with no view and id 0.
		grid.performItemClick(null, 0, 0);
		settings.findViewById(R.id.btn_delete_gestures).performClick();
		// The file is loaded again so the check sees what the delete wrote.
		saved = GestureLibraries.fromFile(reader.getFileStreamPath("gestures"));
		assertTrue(saved.load());
		// With its only gesture removed, the command has no entry at all: null rather than an
		// empty list.
		assertEquals(null, saved.getGestures("GoScreenDn"));
	}
}
