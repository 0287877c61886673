/*
 * Drives the themes screen from the start screen: it copies the shipped theme, applies the copy
 * with Done, reopens the screen, exports and imports, then deletes. names gives the theme spinner
 * as comma-joined text, which every step compares. Theme files are checked by name in the app's
 * file storage.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The themes screen from the viewer's start screen: the shipped theme is copied under a new name,
 * the copy is listed and, after "Done", it is the reader's theme; it is still listed when the
 * screen opens again, export and import add it once more, and delete removes a copy.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
	@Test
	public void copyApplyExportImportDelete() {
		Host host = Host.start();
		Activity start = host.launch(ViewerStartTest.action(StartActivity.ACTION_OPEN));
		start.findViewById(R.id.btn_themes).performClick();
		host.pump();
		ThemeActivity themes = (ThemeActivity) host.front();
		assertEquals("default", names(themes));

		((EditText) themes.findViewById(R.id.edit_name)).setText("Mine");
		themes.findViewById(R.id.btn_copy).performClick();
		// The copy takes the typed name Mine.
		assertEquals("default,Mine", names(themes));
		// a second copy under a name in use is refused
		themes.findViewById(R.id.btn_copy).performClick();
		assertEquals("default,Mine", names(themes));

		themes.findViewById(R.id.btn_done).performClick();
		host.pump();
		// Done stores the copy's file name as the app theme and leaves the screen.
		assertEquals("1-theme.json", ReaderContext.getAppTheme());
		assertEquals("1-theme.json", GlobalUtils.getAppPropertyValue("app.gui.theme"));
		assertFalse(host.front() == themes);

		host.front().findViewById(R.id.btn_themes).performClick();
		host.pump();
		themes = (ThemeActivity) host.front();
		// On reopening, Mine is listed before default.
		assertEquals("Mine,default", names(themes));
		themes.findViewById(R.id.btn_export).performClick();
		// Export then import adds a second Mine, stored as 2-theme.json.
		themes.findViewById(R.id.btn_import).performClick();
		assertEquals("Mine,default,Mine", names(themes));
		assertTrue(themes.getFileStreamPath("2-theme.json").exists());

		// the imported copy is the one selected: delete removes it and its file
		themes.findViewById(R.id.btn_delete).performClick();
		assertEquals("Mine,default", names(themes));
		assertFalse(themes.getFileStreamPath("2-theme.json").exists());
	}

	private static String names(ThemeActivity themes) {
		Spinner sp = (Spinner) themes.findViewById(R.id.sp_theme);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < sp.getCount(); i++)
			sb.append(i > 0 ? "," : "").append(sp.getItemAtPosition(i));
		return sb.toString();
	}
}
