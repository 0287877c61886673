/*
 * Uses the test OPDS server to add a catalog from its root feed, which opens OpdsActivity on the
 * feed's entries. The catalog's stored search template and icon are read back through
 * catalogColumn. Back then returns to the library's catalogs page, where the added catalog, the
 * third row, is renamed and then deleted. Both actions hand synthetic context-menu items to the
 * page fragment.
 */
package com.cyvevo.bookstall.simpleandroid.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.R;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.OpdsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The library's catalogs page: a catalog added there gets its search template from the feed's
 * OpenSearch description and its inline (data URI) icon, opens in OpdsActivity, and is edited and
 * deleted from its context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogTest {
	@Test
	public void addOpenEditDelete() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		Activity opds = OpdsServer.openCatalog(host, server.base + "/root.atom");
		assertEquals(OpdsActivity.class, opds.getClass());
		assertTrue(OpdsServer.shows(host, "Book One"));
		assertTrue(host.screen().contains("Fiction"));
		String[] search = { null };
		// The search template is stored only after the feed's description is fetched, so the
		// column is polled; the one-element array lets the lambda hand back the value it read.
		assertTrue(host.pumpUntil(() -> (search[0] = OpdsServer.catalogColumn(opds, "openSearch")) != null, 10000));
		assertEquals(server.base + "/search.atom?q={searchTerms}", search[0]);
		// The length of the icon column is compared as the text catalogColumn returns.
		assertEquals("67", OpdsServer.catalogColumn(opds, "length(icon)"));

		opds.onBackPressed();
		host.pump();
		FragmentActivity library = (FragmentActivity) host.front();
		ListFragment page = (ListFragment) library.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":6");
		// Item id 2 is edit, per the helper below; the pump lets the edit dialog fragment be added
		// before it is looked up.
		page.onContextItemSelected(item(2, page));
		host.pump();
		View dialog = library.getSupportFragmentManager().findFragmentByTag("opds_edit").getView();
		((EditText) dialog.findViewById(R.id.opds_edit_title)).setText("My shelf");
		// Clicking this dialog button saves the title typed above, as the next assertion shows.
		dialog.findViewById(android.R.id.button2).performClick();
		assertTrue(OpdsServer.shows(host, "My shelf"));
		page.onContextItemSelected(item(3, page));
		// Deletion is polled for up to five seconds until the renamed title is gone; then the
		// server's address must not appear on screen either.
		assertTrue(host.pumpUntil(() -> !host.screen().contains("My shelf"), 5000));
		assertFalse(host.screen().contains(server.base));
		server.stop();
	}

	/** The context menu's item (2 edit, 3 delete) for the third catalog, the one added. */
	private static RoboMenuItem item(int id, ListFragment page) {
		// The row id of position 2 is read when the item is built, so the rename and the delete
		// both target the catalog in that row.
		long rowId = page.getListAdapter().getItemId(2);
		// getMenuInfo is overridden so the fragment receives adapter position 2 and its row id as
		// the menu info, with a null target view.
		RoboMenuItem item = new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 2, rowId);
			}
		};
		item.setGroupId(7);
		return item;
	}
}
