/*
 * Shows the text to translate in an editable field of a centered dialog. setTranslationText may be
 * called before or after the view exists: the text is always stored, and it reaches the field
 * either at once or in onStart. Pressing translate reads the field again and sends it with
 * ACTION_TRANSLATE as EXTRA_TEXT. Cancel and a successful start both hide the dialog.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.cyvevo.bookviewer.R;

/**
 * Panel holding the selected text to translate; "translate" hands the (possibly edited) text to
 * the translator app of the device.
 */
public class TranslateDialog extends ReaderDialog implements View.OnClickListener {

	/**
	 * Also receives the edited text when translate is pressed, so the next onStart shows that
	 * edited version.
	 */
	private String text = "";
	private boolean select_all;

	public TranslateDialog() {
		super(R.layout.translate_dialog);
	}

	/**
	 * Puts text into the field; with select_all it is selected, so typing replaces it.
	 */
	public void setTranslationText(String text, boolean select_all) {
		this.text = text;
		this.select_all = select_all;
		// Without a view only the fields change, and onStart writes them into the field later.
		if (getContentView() != null)
			showText();
	}

	private void showText() {
		EditText edit = (EditText) getContentView().findViewById(R.id.translate_text);
		edit.setText(text);
		if (select_all)
			edit.selectAll();
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		view.findViewById(R.id.cmd_translate).setOnClickListener(this);
		view.findViewById(R.id.cmd_cancel).setOnClickListener(this);
	}

	@Override
	public void onStart() {
		// The text is set here: the support library restores the earlier view state after onViewCreated.
		showText();
		super.onStart();
	}

	@Override
	public int getGravity() {
		return Gravity.CENTER;
	}

	@SuppressLint("InlinedApi")
	public void onClick(View v) {
		if (v.getId() == R.id.cmd_translate) {
			text = ((EditText) getContentView().findViewById(R.id.translate_text)).getText().toString();
			// An empty field does nothing, and the dialog stays open.
			if (text.length() == 0)
				return;
			Intent intent = new Intent(Intent.ACTION_TRANSLATE);
			intent.putExtra(Intent.EXTRA_TEXT, text);
			try {
				ract.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				ract.showText(ract.getString(R.string.msg_no_translator));
				return;
			}
		}
		// Reached by cancel and after the translator was started.
		hide();
	}
}
