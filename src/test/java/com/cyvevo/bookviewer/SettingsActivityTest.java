/*
 * Opens the tap-areas editor from the start screen and selects the Pages plain and the area under
 * a press at one eighth of the width. It assigns that area GoScreenDn through the command picker,
 * then opens a book and checks that a tap at the same spot turns forward. pick walks the picker's
 * groups and children to find the command, expanding its group first so the child has a flat list
 * position. The assignment is saved through ReaderAreas into the pb_areas_prefs shared preferences
 * before the reader opens.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import ch.garrebex.reader.Host;


import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tap-areas editor, reached from the viewer's start screen: the left area of the "Pages" plain
 * gets "GoScreenDn" for a tap instead of "GoScreenUp", and a tap there in the reader then turns to
 * the next page. The change is kept in the areas' preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Test
	public void assignedTapCommandRuns() throws Exception {
		File book = ReaderOpenTest.book("Areas.txt");
		Host host = Host.start();
		Activity start = host.launch(ViewerStartTest.action(StartActivity.ACTION_OPEN));
		start.findViewById(R.id.btn_settings).performClick();
		host.pump();
		SettingsActivity settings = (SettingsActivity) host.front();

		ListView plains = (ListView) settings.findViewById(R.id.list_areas_plains);
		// The first plain in the list is Pages.
		plains.performItemClick(null, 0, 0);
		host.pump();
		assertEquals("Pages", settings.getSelectedPlain().toString());

		// press on the left third of the editor: the left area is selected
		View editor = settings.findViewById(R.id.edit_areas);
		long t = SystemClock.uptimeMillis();
		// Only a down is sent, and it selects the area under it; one eighth of the width lies
		// within the left third.
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, editor.getWidth() / 8f, editor.getHeight() / 2f, 0));
		host.pump();
		ReaderAreas.Area area = settings.getSelectedArea();
		assertEquals("GoScreenUp", area.tap);

		Button tap = (Button) settings.findViewById(R.id.cmd_area_set_tap);
		// The button shows the label of the area's tap command.
		assertEquals(settings.getString(R.string.cmd_GoScreenUp), tap.getText().toString());
		// The click opens the command picker, which pick reads from the latest dialog.
		tap.performClick();
		host.pump();
		pick(host, Cmd.GoScreenDn);
		host.pump();
		assertEquals("GoScreenDn", area.tap);
		assertEquals(settings.getString(R.string.cmd_GoScreenDn), tap.getText().toString());
		ReaderAreas.getInstance(settings).saveAreas();
		// The areas are stored as JSON text under the key areas, so the new tap command shows up
		// as "tap":"GoScreenDn".
		assertTrue(settings.getSharedPreferences("pb_areas_prefs", 0).getString("areas", "").contains("\"tap\":\"GoScreenDn\""));

		settings.finish();
		host.pump();
		((EditText) host.front().findViewById(R.id.title)).setText(book.getPath());
		host.front().findViewById(R.id.btn_open).performClick();
		// Waits up to 10 s for a reader on its first page.
		assertTrue(host.pumpUntil(() -> host.front() instanceof ReaderActivity
				&& ((ReaderActivity) host.front()).frame.getCurrVPage() == 0, 10000));
		ReaderActivity reader = (ReaderActivity) host.front();
		ReaderFrame frame = reader.frame;
		// the toolbars that came up with the book are closed
		frame.dialogs.closeAll();
		host.pump();
		String before = ReaderOpenTest.location(reader);
		tap(frame);
		assertTrue("a tap on the left turns forward", host.pumpUntil(() -> !before.equals(ReaderOpenTest.location(reader)), 5000));
	}

	private static void tap(ReaderFrame frame) {
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time and the spot, one eighth across and halfway down, so the
		// reader sees a tap in its left area.
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.getWidth() / 8f, frame.getHeight() / 2f, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, frame.getWidth() / 8f, frame.getHeight() / 2f, 0));
	}

	/** Picks the command in the command picker shown, opening its group first, as a user does. */
	static void pick(Host host, Cmd cmd) {
		ExpandableListView cmds = (ExpandableListView) Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				ExpandableListView.class::isInstance);
		CmdListAdapter adapter = (CmdListAdapter) cmds.getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c) == cmd) {
					// A child has a flat position only while its group is expanded, so the group
					// is opened and pumped first.
					cmds.expandGroup(g);
					host.pump();
					int flat = cmds.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					cmds.performItemClick(null, flat, adapter.getChildId(g, c));
					return;
				}
		throw new AssertionError(cmd + " is not offered");
	}
}
