/*
 * Prompts for a login and password for one catalog and reports the outcome to the host activity
 * through OnLoginDialogCallback. The catalog id and starting credentials travel in the fragment
 * arguments; after recreation, the typed text is restored from saved state instead. Accepting
 * passes both the original credentials from the arguments and the edited ones, so the host can
 * compare them. Cancelling by button, back or an outside touch passes only the catalog id.
 */
package com.cyvevo.opds.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.opds.R;

public class LoginDialog extends SherlockDialogFragment implements View.OnClickListener, TextWatcher{
	private static final String ARG_CATALOG_ID = "arg.catalogId";
	private static final String ARG_LOGIN = "arg.login";
	private static final String ARG_PASSWORD = "arg.password";
	
	
	private EditText mLoginView;
	private EditText mPasswordView;
	private Button mCancelButton;
	private Button mOnButton;
	
	private OnLoginDialogCallback mCallback;
	
	/**
	 * The values go into the arguments Bundle, which the framework restores when it recreates the
	 * fragment. The login and password may be null.
	 */
	public static final LoginDialog newInstance(long catalogId, String login, String password){
		LoginDialog ld = new LoginDialog();
		Bundle args = new Bundle();
		args.putLong(ARG_CATALOG_ID, catalogId);
		args.putString(ARG_LOGIN, login);
		args.putString(ARG_PASSWORD, password);
		ld.setArguments(args);
		return ld;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement OnLoginDialogCallback; otherwise this cast throws
		// ClassCastException on attach.
		mCallback = (OnLoginDialogCallback)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v;
		String login;
		String password;
		if(savedInstanceState != null){
			login = savedInstanceState.getString(ARG_LOGIN);
			password = savedInstanceState.getString(ARG_PASSWORD);
		}else{
			login = getArguments().getString(ARG_LOGIN);
			password = getArguments().getString(ARG_PASSWORD);
		}
		v = inflater.inflate(R.layout.opds_login_dialog, null);
		mLoginView = (EditText) v.findViewById(R.id.opds_edit_login);
		mPasswordView = (EditText) v.findViewById(R.id.opds_edit_password);
		mCancelButton = (Button) v.findViewById(android.R.id.button1);
		mOnButton = (Button) v.findViewById(android.R.id.button2);
		mCancelButton.setOnClickListener(this);
		mOnButton.setOnClickListener(this);
		// The watchers are added before setText, so the setText calls below trigger
		// afterTextChanged and set the OK button's initial enabled state. A null or empty login
		// leaves the button disabled.
		mLoginView.addTextChangedListener(this);
		mPasswordView.addTextChangedListener(this);
		mLoginView.setText(login);
		mPasswordView.setText(password);
		getDialog().setCanceledOnTouchOutside(true);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current field text under the same keys onCreateView reads, so edits survive
		// rotation without altering the arguments.
		outState.putString(ARG_LOGIN, mLoginView.getText().toString());
		outState.putString(ARG_PASSWORD, mPasswordView.getText().toString());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			mCallback.onLoginDialogCanceled(getArguments().getLong(ARG_CATALOG_ID));
			break;
		case android.R.id.button2:
			// The old login and password come from the arguments, not from saved state, so they
			// remain the values the dialog was opened with even after recreation.
			mCallback.onLoginDialogAccepted(getArguments().getLong(ARG_CATALOG_ID), 
					getArguments().getString(ARG_LOGIN), getArguments().getString(ARG_PASSWORD),
					mLoginView.getText().toString(),
					mPasswordView.getText().toString());
			break;

		default:
			break;
		}
		// dismiss does not fire onCancel, so each button press produces exactly one callback.
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mCallback.onLoginDialogCanceled(getArguments().getLong(ARG_CATALOG_ID));
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The OK button is enabled only when both fields are non-empty. For example, a filled
		// login with an empty password keeps it disabled.
		mOnButton.setEnabled(!(mLoginView.getText().toString().isEmpty() ||
				mPasswordView.getText().toString().isEmpty()));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}
	
	public interface OnLoginDialogCallback{
		void onLoginDialogCanceled(long catalogId);
		void onLoginDialogAccepted(long catalogId, String oldLogin, String oldPassword, 
				String newLogin, String newPassword);
	}

}
