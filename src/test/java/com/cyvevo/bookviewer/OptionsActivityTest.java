package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Fragment;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceScreen;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import ch.garrebex.reader.Host;

import com.cyvevo.preference.EditBoolPreference;
import com.cyvevo.preference.ReaderPrefFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Reader settings as the reader's "ConfigApplication" command opens them: the header list leads to
 * a page of preferences, a change there is written to the reader's properties, and the reader
 * comes back with it applied (fullscreen).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	@Test
	public void settingReachesTheReader() throws Exception {
		Host host = Host.start();
		ReaderActivity reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Options.txt"));
		assertFalse(ReaderContext.isFullscreen());

		reader.onAction(Cmd.ConfigApplication.name());
		host.pump();
		OptionsActivity options = (OptionsActivity) host.front();
		String screen = host.screen();
		// headers, their summaries showing the properties' values
		assertTrue(screen, screen.contains("Page margins") && screen.contains("serif, 12"));

		ListView headers = options.getListView();
		ListAdapter adapter = headers.getAdapter();
		int look = -1;
		for (int i = 0; i < adapter.getCount(); i++)
			if ("Look".equals(((Header) adapter.getItem(i)).title)) look = i;
		headers.performItemClick(null, look, adapter.getItemId(look));
		host.pump();

		// one pane: the page replaces the header list in the same screen
		assertTrue(host.screen(), host.front() == options && host.screen().contains("prf.gui.fullscreen"));
		ReaderPrefFragment fragment = null;
		for (Fragment f : options.getFragmentManager().getFragments())
			if (f instanceof ReaderPrefFragment) fragment = (ReaderPrefFragment) f;
		PreferenceScreen prefs = fragment.getPreferenceScreen();
		int index = -1;
		for (int i = 0; i < prefs.getPreferenceCount(); i++)
			if ("prf.gui.fullscreen".equals(prefs.getPreference(i).getKey())) index = i;
		EditBoolPreference fullscreen = (EditBoolPreference) prefs.getPreference(index);
		assertFalse(fullscreen.isChecked());
		prefs.onItemClick(null, null, index, 0);
		host.pump();

		assertTrue(fullscreen.isChecked());
		assertEquals("true", ReaderContext.getJniWrapper().getPropertyValue("prf.gui.fullscreen"));
		assertTrue("the reader is restarted", reader.isFinishing());

		options.finish();
		host.pump();
		Activity back = host.front();
		assertTrue(back instanceof ReaderActivity && back != reader);
		assertTrue((back.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
