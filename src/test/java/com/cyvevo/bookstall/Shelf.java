/*
 * Test helper shared by the library tests. open writes each book into the host's storage before
 * starting the host and launching the library with a null intent, so the books exist before the
 * library first reads the folder. The page helpers turn the ViewPager and find a page fragment by
 * the tag FragmentPagerAdapter gives it. The row helpers build row views straight from the adapter
 * instead of using laid-out children. waitTitles pumps the host until the shown titles equal the
 * expected list.
 */
package com.cyvevo.bookstall;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The library as the start opens it, with the given books in the storage's Books folder. */
public final class Shelf {
	final Host host;
	final LibraryActivity activity;

	private Shelf(Host host) {
		this.host = host;
		this.activity = (LibraryActivity) host.launch(null);
	}

	static Shelf open(String... books) throws IOException {
		for (String b : books) addBook(b);
		return new Shelf(Host.start());
	}

	static File addBook(String name) throws IOException {
		// Each book is a one-line text naming its file, put under Books relative to the storage
		// root; the file written is returned.
		return Host.put("Books/" + name, "The text of " + name + "\n");
	}

	/** Turns the pager to the page (1 last added, 2 recent, 3 all, 4 favorites, 5 folders) and returns it. */
	<T extends Fragment> T page(int index) {
		return page(host, activity, index);
	}

	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T page(Host host, LibraryActivity activity, int index) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		// The pump lets the pager create and attach the fragment before it is looked up by tag.
		host.pump();
		return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index);
	}

	/** Taps the row at the position. */
	static void tap(PageFragment page, int position) {
		AbsListView list = list(page);
		// Passes a freshly built row view instead of a child of the list, so rows that are not
		// laid out can still be tapped.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
	}

	/** Long-presses the first row and returns the book info dialog it opens. */
	DialogFragment bookInfo(PageFragment page) {
		AbsListView list = list(page);
		// Calls the page's long-click handler directly instead of sending a touch, then pumps so
		// the dialog fragment is added before the lookup.
		page.onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		host.pump();
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("book_info_tag");
	}

	static AbsListView list(PageFragment page) {
		// The list or grid is the first child of the page's content container, so after a switch
		// of view type this returns the new widget.
		return (AbsListView) ((ViewGroup) page.getView().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The titles the page's rows show, in order (empty for a grid, which shows covers only). */
	public static List<String> titles(PageFragment page) {
		List<String> titles = new ArrayList<>();
		AbsListView list = list(page);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.book_title);
			// Rows without a title view, such as grid cells, are skipped rather than counted.
			if (title != null) titles.add(title.getText().toString());
		}
		return titles;
	}

	List<String> waitTitles(PageFragment page, List<String> expected) {
		// The poll's result is ignored; callers assert on the titles returned, which after a
		// 20-second timeout are simply the last state seen.
		host.pumpUntil(() -> titles(page).equals(expected), 20000);
		return titles(page);
	}
}
