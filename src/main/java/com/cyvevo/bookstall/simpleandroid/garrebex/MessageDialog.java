/*
 * A two-button confirmation dialog whose id, title, message and opaque data bundle live in its
 * fragment arguments, so they survive recreation. Each outcome goes to the host activity, which
 * must implement OnMessageDialogCallback. The callback gets the id and the same bundle, so the
 * receiver can tell dialogs apart.
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;

public class MessageDialog extends SherlockDialogFragment implements View.OnClickListener {

	public interface OnMessageDialogCallback {

		void onMessageDialogAccepted(int dialogId, Bundle data);

		void onMessageDialogCanceled(int dialogId, Bundle data);
	}

	public static final String ARG_TITLE = "args.title";
	public static final String ARG_MESSAGE = "args.msg";
	public static final String ARG_DATA = "args.data";
	public static final String ARG_DIALOG_ID = "args.dlgId";

	private Button mCancelButton;

	private Button mOkButton;

	private OnMessageDialogCallback mCallback;

	public static MessageDialog newInstance(int dialogId, String title, CharSequence msg, Bundle data) {
		MessageDialog fragment = new MessageDialog();
		Bundle b = new Bundle();
		b.putInt(ARG_DIALOG_ID, dialogId);
		b.putString(ARG_TITLE, title);
		b.putCharSequence(ARG_MESSAGE, msg);
		b.putBundle(ARG_DATA, data);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the activity does not implement the callback. It
		// runs again on each attach, so a recreated dialog reports to the new activity.
		mCallback = (OnMessageDialogCallback) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.garrebex_message_dialog, null);
		// button1 is the cancel button and button2 the OK button, matching the cases in onClick.
		mCancelButton = (Button) v.findViewById(android.R.id.button1);
		mOkButton = (Button) v.findViewById(android.R.id.button2);
		((TextView) v.findViewById(android.R.id.title)).setText(getArguments().getString(ARG_TITLE));
		((TextView) v.findViewById(android.R.id.message)).setText(getArguments().getCharSequence(ARG_MESSAGE));
		mCancelButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		// A touch outside cancels the dialog, which reports through onCancel as a cancel.
		getDialog().setCanceledOnTouchOutside(true);
		return v;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			mCallback.onMessageDialogCanceled(getArguments().getInt(ARG_DIALOG_ID),
					getArguments().getBundle(ARG_DATA));
			break;
		case android.R.id.button2:
			mCallback.onMessageDialogAccepted(getArguments().getInt(ARG_DIALOG_ID), getArguments().getBundle(ARG_DATA));
			break;
		}
		// dismiss does not go through onCancel, so a button press yields exactly one callback.
		dismiss();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// Covers back presses and outside touches, which cancel without any button.
		mCallback.onMessageDialogCanceled(getArguments().getInt(ARG_DIALOG_ID), getArguments().getBundle(ARG_DATA));
	}
}
