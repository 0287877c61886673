/*
 * Dialog fragment for entering or editing an OPDS catalog's URL and title. newInstance stores the
 * dialog title, entry id, old URL and old title in the arguments, and onCreateView fills the
 * fields from them. Every text change reruns afterTextChanged, which enables OK only for an http
 * or https URL with something after the scheme and turns that URL into the title hint. Pressing OK
 * copies the id, URL and title into resultData and sets action before the dialog dismisses.
 */
package com.cyvevo.bookstall.simpleandroid.opds;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;

public class OpdsEditDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher, View.OnFocusChangeListener {

	/**
	 * Only the dialog-title key is private; the other keys are public so callers can read the
	 * values back from the result.
	 */
	private static final String DLG_TITLE_KEY = "dlgTitle";
	public static final String TITLE_KEY = "title";
	public static final String URL_KEY = "url";
	public static final String ID_KEY = "id";
	private Button mOkButton;
	private EditText mTitleEdit;
	private EditText mUrlEdit;

	public OpdsEditDialog() {
	}

	/**
	 * oldId is returned unchanged in the result, so the result refers to the same entry that was
	 * opened.
	 */
	public static OpdsEditDialog newInstance(int dialogId, String title, long oldId, String oldUrl, String oldTitle) {
		OpdsEditDialog dlg = new OpdsEditDialog();
		Bundle args = new Bundle();

		args.putInt("dlgId", dialogId);
		args.putString(DLG_TITLE_KEY, title);
		args.putLong(ID_KEY, oldId);
		args.putString(URL_KEY, oldUrl);
		args.putString(TITLE_KEY, oldTitle);

		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.sa_dlg_opds_edit, null);
		((TextView) v.findViewById(android.R.id.title)).setText(this.getArguments().getString(DLG_TITLE_KEY));
		// In this layout button1 is cancel and button2 is OK, matching the cases in onClick.
		View tmpButton = v.findViewById(android.R.id.button1);
		tmpButton.setOnClickListener(this);
		this.mOkButton = (Button) v.findViewById(android.R.id.button2);
		this.mOkButton.setOnClickListener(this);
		this.mUrlEdit = (EditText) v.findViewById(R.id.opds_edit_url);
		this.mTitleEdit = (EditText) v.findViewById(R.id.opds_edit_title);
		this.mUrlEdit.addTextChangedListener(this);
		this.mTitleEdit.addTextChangedListener(this);
		// An absent key leaves the field empty.
		String data = "";
		if (this.getArguments().containsKey(URL_KEY)) {
			data = this.getArguments().getString(URL_KEY);
		}
		this.mUrlEdit.setText(data);

		data = "";
		if (this.getArguments().containsKey(TITLE_KEY)) {
			data = this.getArguments().getString(TITLE_KEY);
		}
		this.mTitleEdit.setText(data);
		// Puts the cursor at the end of the prefilled URL.
		this.mUrlEdit.setSelection(this.mUrlEdit.getText().length());
		// Registered before requestFocus, so gaining focus can reach onFocusChange and force the
		// keyboard visible when the dialog opens.
		this.mUrlEdit.setOnFocusChangeListener(this);
		this.mUrlEdit.requestFocus();
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			// action records the string id of the pressed button.
			this.action = android.R.string.cancel;
			break;
		case android.R.id.button2:
			this.action = android.R.string.ok;
			this.resultData.putLong(ID_KEY, this.getArguments().getLong(ID_KEY));
			String url = this.mUrlEdit.getText().toString();
			this.resultData.putString(URL_KEY, url);
			GA_TrackerCommands.saveUserEntry(GA_TrackerName.Library_OpdsUrl, "{" + url + "}");
			GA_TrackerCommands.applicationEvent(GA_TrackerName.Library_OPDSAdd,
					"success", null);
			String titleText = this.mTitleEdit.getText().toString();
			if (TextUtils.isEmpty(titleText)) {
				titleText = this.mTitleEdit.getHint().toString();
			}
			this.resultData.putString(TITLE_KEY, titleText);
			break;
		}
		this.dismiss();
	}

	@Override
	public void afterTextChanged(Editable s) {
		boolean isUrlCorrect = false;
		final String urlText = this.mUrlEdit.getText().toString();
		if (!TextUtils.isEmpty(urlText)) {
			if (urlText.startsWith("http://") || urlText.startsWith("https://")) {
				if (!urlText.equalsIgnoreCase("http://") && !urlText.equalsIgnoreCase("https://")) {
					isUrlCorrect = true;
				}
			}
		}
		// A valid URL becomes the title hint; otherwise the hint is the default title string.
		final String hint = isUrlCorrect ? urlText : this.getString(R.string.opds_dlg_title_title);
		this.mTitleEdit.setHint(hint);
		this.mOkButton.setEnabled(isUrlCorrect);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			this.getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
}
