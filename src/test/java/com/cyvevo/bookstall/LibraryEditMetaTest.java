/*
 * Edits the first book's title, author, description and publisher through the editor opened from
 * its info dialog, reloads the page and checks the cache for the new values. The second pass
 * reopens the editor and applies it without waiting, and the description and publisher must
 * survive.
 */
package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Editing a book's details from its info dialog changes what the shelf and the database hold. */
@RunWith(RobolectricTestRunner.class)
public class LibraryEditMetaTest {
	@Test
	public void edit() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta"));
		DialogFragment info = shelf.bookInfo(all);
		info.getView().findViewById(R.id.book_data_content).performClick();
		shelf.host.pump();
		View edit = shelf.activity.getSupportFragmentManager().findFragmentByTag("BookStall").getView(); // the editor
		((EditText) edit.findViewById(R.id.title_meta_edit)).setText("zulu");
		((EditText) edit.findViewById(R.id.author_meta_edit)).setText("Jane Roe");
		((EditText) edit.findViewById(R.id.description_meta_edit)).setText("A short book.");
		((EditText) edit.findViewById(R.id.publisher_meta_edit)).setText("Acme");
		edit.findViewById(R.id.apply_btn).performClick();
		info.dismiss();

		// Titles sort ascending, so the renamed book moves behind beta to position 1.
		all.handleFilterOrSorting(true); // reload the page from the database
		assertEquals(Arrays.asList("beta", "zulu"), shelf.waitTitles(all, Arrays.asList("beta", "zulu")));
		// Position 1 on the all page is now the edited book.
		BookT book = shelf.activity.getUiHandler().getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 1);
		assertEquals("Jane Roe", book.getAuthor());
		assertEquals("A short book.", book.getAnnotation());
		assertEquals("Acme", book.getPublisher());

		// applied at once, before the editor has read the description and publisher back: both stay
		AbsListView list = Shelf.list(all);
		// The listener is called directly with a row built from the adapter; the position doubles
		// as the id.
		all.onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		shelf.host.pump();
		info = (DialogFragment) shelf.activity.getSupportFragmentManager().findFragmentByTag("book_info_tag");
		info.getView().findViewById(R.id.book_data_content).performClick();
		// Committing the fragment without pumping means the editor's posted work has not run when
		// apply is clicked.
		shelf.activity.getSupportFragmentManager().executePendingTransactions();
		edit = shelf.activity.getSupportFragmentManager().findFragmentByTag("BookStall").getView();
		edit.findViewById(R.id.apply_btn).performClick();
		shelf.host.pump();
		book = shelf.activity.getUiHandler().getBookFromCache(ContentContext.SIMPLE_PAGE_ALL, 1);
		assertEquals("A short book.", book.getAnnotation());
		assertEquals("Acme", book.getPublisher());
	}
}
