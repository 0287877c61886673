package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crop editor: "this page" chosen, the left edge of the crop frame dragged inwards and "done"
 * pressed, the page keeps that crop; "interlaced" then keeps it for the pages of that page's parity.
 * The frame's handles are placed as the page is drawn, so this test has the device's display.
 */
@RunWith(RobolectricTestRunner.class)
public class CropTest {
	private OpenBook book;

	private void press(ReaderDialog dlg, String cmd) {
		book.widget(dlg, "cmd", cmd).performClick();
		book.host.pump();
	}

	private static ScrControl leftHandle() {
		for (ScrControl sc : ScrContext.get().getScrControls())
			if (sc.stk == ScrControl.KIND_LEFT)
				return sc;
		return null;
	}

	@Test
	public void leftEdgeCropKeptForThePage() throws Exception {
		book = OpenBook.open("Crop.txt");
		book.cmd("ShowCropEditor");
		ReaderDialog editor = book.shown("crop_editor");
		assertNotNull(editor);
		assertTrue(book.host.pumpUntil(() -> ScrContext.get().getState() == ScrContext.SCR_CTX_CROP_EDITOR
				&& ScrContext.get().scrn_crop_rect != null, 5000));
		press(editor, "CropTargetCurrPage");
		assertEquals("curr", ScrContext.get().cmd);

		// the handle on the middle of the left edge, dragged 60 pixels to the right
		// (its place is set when the frame is drawn, on the render thread)
		assertTrue(book.host.pumpUntil(() -> leftHandle() != null && !leftHandle().bounds.isEmpty(), 5000));
		ScrControl left = leftHandle();
		float x = left.bounds.centerX(), y = left.bounds.centerY();
		long t = SystemClock.uptimeMillis();
		book.reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 6; i++) {
			// the render thread draws the frame between two moves, as on a device
			Thread.sleep(100);
			book.reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + 10 * i, y, 0));
		}
		book.reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, x + 60, y, 0));
		assertTrue("left " + ScrContext.get().orig_crop_rect.left,
				book.host.pumpUntil(() -> ScrContext.get().orig_crop_rect.left > 0.05f, 5000));
		float cut = ScrContext.get().orig_crop_rect.left;

		int page = book.reader.frame.getCurrVPage();
		press(editor, "DialogDone");
		assertFalse(editor.isVisible());
		assertTrue(book.host.pumpUntil(() -> book.reader.frame.getCropEditor() == null && book.reader.frame.getCurrVPage() == page, 5000));
		Document doc = ReaderContext.getJniWrapper().getDocument();
		assertTrue(doc.hasPageCrop(page));
		RectF crop = doc.getPageCrop(page);
		assertEquals(cut, crop.left, 0.01f);
		assertEquals(0f, crop.right, 0.01f);
		assertEquals("true", ReaderContext.getJniWrapper().getPropertyValue("doc.cropping_enable"));

		// the same crop for the pages of this page's parity: kept in the slot the editor reads back
		book.cmd("ShowCropEditor");
		assertTrue(book.host.pumpUntil(() -> ScrContext.get().getState() == ScrContext.SCR_CTX_CROP_EDITOR
				&& ScrContext.get().scrn_crop_rect != null, 5000));
		book.cmd("CropTargetInterlaced");
		press(book.shown("crop_editor"), "DialogDone");
		assertTrue(book.host.pumpUntil(() -> book.reader.frame.getCropEditor() == null, 5000));
		assertEquals(cut, doc.getPageCrop((page & 1) == 0 ? -2 : -1).left, 0.01f);
	}
}
