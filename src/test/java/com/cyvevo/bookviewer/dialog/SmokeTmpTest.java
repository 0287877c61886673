package com.cyvevo.bookviewer.dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
	@Test
	public void smoke() throws Exception {
		OpenBook book = OpenBook.open("Smoke.txt");
		book.cmd("ShowToolbars");
		book.cmd("ShowDashbar");
		for (String id : new String[] {"top_toolbar", "bottom_toolbar", "center_dashbar"}) {
			ReaderDialog d = book.dialogs.getDialog(id);
			int[] loc = new int[2];
			d.getContentView().getLocationOnScreen(loc);
			System.out.println("DBG " + id + " " + loc[0] + "," + loc[1] + " " + d.getContentView().getWidth() + "x" + d.getContentView().getHeight() + " vis=" + d.isVisible());
		}
		System.out.println("DBG frame " + book.reader.frame.getWidth() + "x" + book.reader.frame.getHeight());
	}
}
