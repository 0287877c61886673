/*
 * Plants an old catalog database before the app starts, then opens the catalogs page at pager
 * index 6. The page must come to list two catalogs, and the old database file must still be on
 * disk afterwards.
 */
package com.cyvevo.bookstall.simpleandroid.opds;

import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The catalogs page's first opening copies an older version's catalog database; one that cannot
 * be copied (its table lacks columns) is kept, so its catalogs are not lost (a class of its own:
 * the app starts once a JVM).
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsCatalogMigrationTest {
	@Test
	public void oldCatalogsKeptWhenCopyFails() throws Exception {
		// The old database sits at the app's database path under the name opds; its parent folder
		// is created because nothing has opened a database yet.
		File old = RuntimeEnvironment.getApplication().getDatabasePath("opds");
		old.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
		// The table has only url and title columns, which the javadoc names as the case where the
		// copy cannot be made.
		db.execSQL("create table opds (url text, title text)");
		db.execSQL("insert into opds values ('http://old.example/opds', 'Old shelf')");
		db.close();
		Host host = Host.start();
		FragmentActivity library = (FragmentActivity) host.launch(null);
		((ViewPager) library.findViewById(R.id.pager)).setCurrentItem(6);
		host.pump();
		ListFragment page = (ListFragment) library.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":6");
		// Polls up to five seconds for the page's adapter to exist and hold two rows.
		assertTrue(host.pumpUntil(() -> page.getListAdapter() != null && page.getListAdapter().getCount() == 2, 5000));
		// The old file must survive the failed copy.
		assertTrue(old.exists());
	}
}
