/*
 * Checks both ways to rescan: the Scan menu item and a pull-down on the refresh layout. Before
 * each rescan a book is added to the Books folder. The fabric's scan panel must then show, and the
 * all-books page must come to list the new title; after the menu scan the panel must also close
 * again.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyvevo.bookstall.fabric.SimpleAndroidLibraryFabric;
import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.bookstall.widget.refresh.RefreshLayout;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A rescan from the menu, and one from pulling the list down, show the progress panel and find new files. */
@RunWith(RobolectricTestRunner.class)
public class LibraryRescanTest {
	@Test
	public void rescan() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha"));
		SimpleAndroidLibraryFabric fabric = (SimpleAndroidLibraryFabric) shelf.activity.getUiHandler().getFabric();

		Shelf.addBook("beta.txt");
		assertTrue(shadowOf(shelf.activity).clickMenuItem(R.id.menu_scan));
		assertTrue(fabric.isScanPanelShown());
		assertEquals(Arrays.asList("alpha", "beta"), shelf.waitTitles(all, Arrays.asList("alpha", "beta")));
		shelf.host.pumpUntil(() -> !fabric.isScanPanelShown(), 10000);
		assertFalse(fabric.isScanPanelShown());

		Shelf.addBook("gamma.txt");
		RefreshLayout refresh = (RefreshLayout) shelf.activity.findViewById(R.id.sa_refresher);
		long t = SystemClock.uptimeMillis();
		// A drag at x 100 goes down at y 100, makes small moves to 150 and 160, then jumps to 1000
		// and is released there, a pull of 900 pixels that the assertions below require to start a
		// refresh.
		for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 150}, {MotionEvent.ACTION_MOVE, 160},
				{MotionEvent.ACTION_MOVE, 1000}, {MotionEvent.ACTION_UP, 1000}}) {
			// Every event uses the same time t as both its down time and its event time, and meta
			// state 0.
			refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		// The pull starts the scan later, so the panel is polled for up to five seconds instead of
		// asserted at once.
		shelf.host.pumpUntil(fabric::isScanPanelShown, 5000);
		assertTrue(fabric.isScanPanelShown());
		assertEquals(3, shelf.waitTitles(all, Arrays.asList("alpha", "beta", "gamma")).size());
	}
}
