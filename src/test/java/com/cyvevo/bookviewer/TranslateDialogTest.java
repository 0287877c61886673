/*
 * Drives the translate dialog end to end on a running Host, with a ReaderActivity opened on a test
 * book. The reader's dialog registry shows the dialog, and the test edits its text and clicks its
 * translate command. Robolectric's shadows stand in for the device's activity resolution, started
 * activities and toasts. Host.pump runs pending work between steps, so each check on the shown
 * dialog comes after a pump.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.dialog.TranslateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The translate panel, as the context menu's "translate" opens it for the selected text: the text
 * is shown selected and editable; "translate" hands the edited text to the device's translator
 * app, or says that there is none.
 */
@RunWith(RobolectricTestRunner.class)
public class TranslateDialogTest {
	@Test
	public void handsTheTextToATranslator() throws Exception {
		Host host = Host.start();
		ReaderActivity reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Translate.txt"));

		reader.frame.dialogs.showTranslateDialog("story");
		// The pump lets the dialog be added before it is looked up by its tag.
		host.pump();
		// The cast goes through Object so the compiler accepts it whatever type getDialog
		// declares.
		TranslateDialog translate = (TranslateDialog) (Object) reader.frame.dialogs.getDialog("translate_dialog");
		EditText text = (EditText) translate.getContentView().findViewById(R.id.translate_text);
		assertEquals("story", text.getText().toString());
		// A selection length of 5 is "story".length(), so the whole text passed in is selected.
		assertEquals(5, text.getSelectionEnd() - text.getSelectionStart());

		// no translator app on the host
		shadowOf(GlobalUtils.getApplication()).checkActivities(true);
		// Checking activities makes nothing resolve the translate intent, so the click takes the
		// no-translator path and the panel must stay added.
		text.setText("told plainly");
		translate.getContentView().findViewById(R.id.cmd_translate).performClick();
		host.pump();
		assertEquals(reader.getString(R.string.msg_no_translator), ShadowToast.getTextOfLatestToast());
		assertTrue(translate.isAdded());

		// with one: the text goes to it and the panel closes
		shadowOf(GlobalUtils.getApplication()).checkActivities(false);
		// With the check off, startActivity records the intent, and it is read before the next
		// pump.
		translate.getContentView().findViewById(R.id.cmd_translate).performClick();
		Intent sent = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_TRANSLATE, sent.getAction());
		assertEquals("told plainly", sent.getStringExtra(Intent.EXTRA_TEXT));
		// The pump applies the dialog's dismissal, so isAdded is checked only after it.
		host.pump();
		assertFalse(translate.isAdded());

		// a second word: the panel shows it, not the first
		reader.frame.dialogs.showTranslateDialog("night");
		host.pump();
		// Looked up again because the earlier reference belongs to the panel that was closed.
		translate = (TranslateDialog) (Object) reader.frame.dialogs.getDialog("translate_dialog");
		assertEquals("night", ((EditText) translate.getContentView().findViewById(R.id.translate_text)).getText().toString());
	}
}
