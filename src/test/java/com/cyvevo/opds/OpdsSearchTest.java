/*
 * Opens the catalog once so that it fetches its OpenSearch description and stores it in the
 * catalog row, then goes back and opens the catalog again from the library list. On the second
 * opening the search menu item is visible. A query there and a tap on the first book's author both
 * land on the search feed, whose one book is titled "Found " plus the decoded query.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import ch.garrebex.reader.Host;

import com.actionbarsherlock.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Search, with the template the catalog's OpenSearch description gave: from the action bar's
 * search view, and by tapping a book's author link.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsSearchTest {
	@Test
	public void search() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		Activity opds = OpdsServer.openCatalog(host, server.base + "/root.atom");
		// The openSearch column is filled only after the description has loaded.
		assertTrue(host.pumpUntil(() -> OpdsServer.catalogColumn(opds, "openSearch") != null, 10000));
		opds.onBackPressed();
		host.pump();
		Activity again = OpdsServer.openListed(host);
		assertTrue(OpdsServer.shows(host, "Book One"));
		RoboMenu menu = new RoboMenu(again);
		// The options menu is built by hand on a RoboMenu, so the search item can be found and its
		// action view used.
		again.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		MenuItem item = menu.findItem(R.id.opds_menu_search);
		assertTrue(item.isVisible());
		((SearchView) ((ViewGroup) item.getActionView()).getChildAt(0)).setQuery("dune", true);
		assertTrue(OpdsServer.shows(host, "Found dune"));
		again.onBackPressed();
		assertTrue(OpdsServer.shows(host, "Book One"));
		OpdsServer.clickEntry(host, "Book One");
		assertTrue(OpdsServer.shows(host, "EPUB"));
		TextView authors = (TextView) again.findViewById(R.id.opds_authors);
		// Points just right of the first character and one pixel above the first line's baseline,
		// so the touch falls on the author text.
		float x = authors.getTotalPaddingLeft() + authors.getLayout().getPrimaryHorizontal(1);
		float y = authors.getTotalPaddingTop() + authors.getLayout().getLineBaseline(0) - 1;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Down and up at the same point make a click on the text there.
			authors.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
		assertTrue(OpdsServer.shows(host, "Found Ann Author"));
		server.stop();
	}
}
