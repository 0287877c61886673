package com.cyvevo.bookviewer.dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTmpTest {
	@Test
	public void smoke() throws Exception {
		OpenBook book = OpenBook.open("Smoke.txt");
		for (String c : new String[] {"ShowToolbars", "ShowDiskbar", "ShowDashbar", "DlgDisplayModes", "DlgSelectFont", "ShowCropEditor", "ShowBookInfo"}) {
			System.out.println("DBG === " + c);
			try {
				book.cmd(c);
				System.out.println("DBG shown " + book.dialogs.hasActiveDialogs());
				System.out.println(book.host.screen());
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			book.dialogs.closeAll();
			book.host.pump();
		}
	}
}
