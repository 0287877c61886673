package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;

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
		Activity start = host.launch(new Intent(StartActivity.ACTION_OPEN).setPackage(GlobalUtils.getApplication().getPackageName()));
		start.findViewById(R.id.btn_settings).performClick();
		host.pump();
		SettingsActivity settings = (SettingsActivity) host.front();

		ListView plains = (ListView) settings.findViewById(R.id.list_areas_plains);
		plains.performItemClick(null, 0, 0);
		host.pump();
		assertEquals("Pages", settings.getSelectedPlain().toString());

		// press on the left third of the editor: the left area is selected
		View editor = settings.findViewById(R.id.edit_areas);
		long t = SystemClock.uptimeMillis();
		editor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, editor.getWidth() / 8f, editor.getHeight() / 2f, 0));
		host.pump();
		ReaderAreas.Area area = settings.getSelectedArea();
		assertEquals("GoScreenUp", area.tap);

		Button tap = (Button) settings.findViewById(R.id.cmd_area_set_tap);
		assertEquals(settings.getString(R.string.cmd_GoScreenUp), tap.getText().toString());
		tap.performClick();
		host.pump();
		Dialog picker = ShadowDialog.getLatestDialog();
		ExpandableListView cmds = find(picker.getWindow().getDecorView());
		CmdListAdapter adapter = (CmdListAdapter) cmds.getExpandableListAdapter();
		int[] at = position(adapter, Cmd.GoScreenDn);
		cmds.expandGroup(at[0]);
		host.pump();
		int flat = cmds.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1]));
		cmds.performItemClick(null, flat, adapter.getChildId(at[0], at[1]));
		host.pump();
		assertEquals("GoScreenDn", area.tap);
		assertEquals(settings.getString(R.string.cmd_GoScreenDn), tap.getText().toString());
		ReaderAreas.getInstance(settings).saveAreas();
		assertTrue(settings.getSharedPreferences("pb_areas_prefs", 0).getString("areas", "").contains("\"tap\":\"GoScreenDn\""));

		settings.finish();
		host.pump();
		// the host has no display surface to play page animations on
		ReaderContext.getJniWrapper().setPropertyValue("prf.gui.anim.type", "none", true);
		((EditText) host.front().findViewById(R.id.title)).setText(book.getPath());
		host.front().findViewById(R.id.btn_open).performClick();
		assertTrue(host.pumpUntil(() -> host.front() instanceof ReaderActivity
				&& ((ReaderActivity) host.front()).frame.getCurrVPage() == 0, 10000));
		ReaderFrame frame = ((ReaderActivity) host.front()).frame;
		// a first tap closes the toolbars that came up with the book
		if (frame.dialogs.hasActiveDialogs()) {
			tap(frame);
			host.pumpUntil(() -> !frame.dialogs.hasActiveDialogs(), 3000);
		}
		ReaderActivity reader = (ReaderActivity) host.front();
		String before = ReaderOpenTest.location(reader);
		tap(frame);
		assertTrue("a tap on the left turns forward", host.pumpUntil(() -> !before.equals(ReaderOpenTest.location(reader)), 5000));
	}

	private static void tap(ReaderFrame frame) {
		long t = SystemClock.uptimeMillis();
		frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, frame.getWidth() / 8f, frame.getHeight() / 2f, 0));
		frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, frame.getWidth() / 8f, frame.getHeight() / 2f, 0));
	}

	static ExpandableListView find(View v) {
		if (v instanceof ExpandableListView) return (ExpandableListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ExpandableListView found = find(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	static int[] position(CmdListAdapter adapter, Cmd cmd) {
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (adapter.getChild(g, c) == cmd) return new int[] { g, c };
		throw new AssertionError(cmd + " is not offered");
	}
}
