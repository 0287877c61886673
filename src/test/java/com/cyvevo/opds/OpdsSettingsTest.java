/*
 * Opens the catalog, clicks the settings menu item and checks the preference screen that comes up.
 * The book-after-download list starts on Ask, which SettingsManager reads as not opening the book.
 * Setting the value to open changes the summary, and a SettingsManager made before the change then
 * returns true. The download folder's default is shown on the screen.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import ch.garrebex.reader.Host;

import com.cyvevo.opds.manager.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The OPDS settings open from the catalog's menu; a choice made there shows and is read back. */
@RunWith(RobolectricTestRunner.class)
public class OpdsSettingsTest {
	@Test
	public void settings() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		shadowOf(OpdsServer.openCatalog(host, server.base + "/root.atom")).clickMenuItem(R.id.opds_menu_settings);
		host.pump();
		PreferenceActivity prefs = (PreferenceActivity) host.front();
		assertEquals(OpdsPreferenceActivity.class, prefs.getClass());
		ListPreference open = (ListPreference) prefs.findPreference(SettingsManager.PREF_BOOK_AFTER_DOWNLOAD);
		assertEquals("Ask", open.getSummary());
		// Made before the change, so the check after setValue shows that the new value is read
		// from the stored preference.
		SettingsManager settings = new SettingsManager(prefs, null);
		assertFalse(settings.isOpenBookAfterDownload());
		open.setValue("open");
		assertEquals("Open", open.getSummary());
		assertTrue(settings.isOpenBookAfterDownload());
		// The download folder preference shows its default value on screen.
		assertTrue(host.screen().contains(SettingsManager.PREF_DOWNLOAD_DIRECTORY_DEFAULT));
		server.stop();
	}
}
