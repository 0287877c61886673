package com.cyvevo.bookstall;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.AbsListView;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.simpleandroid.PageFragment;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a book starts the reader with that book's file. */
@RunWith(RobolectricTestRunner.class)
public class LibraryOpenBookTest {
	@Test
	public void open() throws Exception {
		Shelf shelf = Shelf.open("alpha.txt", "beta.txt");
		PageFragment all = shelf.page(3);
		shelf.waitTitles(all, Arrays.asList("alpha", "beta"));
		AbsListView list = Shelf.list(all);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		shelf.host.pumpUntil(() -> shelf.host.front() != shelf.activity, 10000);
		Activity reader = shelf.host.front();
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getClass().getName());
		assertEquals(new File(Host.storage(), "Books/beta.txt").getAbsolutePath(), reader.getIntent().getData().getPath());
	}
}
