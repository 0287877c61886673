/*
 * Shows a title and a message with two buttons and reports the choice to the host activity through
 * OnMessageDialogCallback. The caller's dialog id and data Bundle are kept in the arguments and
 * passed back with either outcome. This lets one activity tell several dialogs apart and recover
 * the context it attached. The cancel button, back and an outside touch all lead to
 * onMessageDialogCanceled.
 */
package com.cyvevo.opds.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.opds.R;

public class MessageDialog extends SherlockDialogFragment implements View.OnClickListener{
    public static final String ARG_DIALOG_ID = "args.dlgId";
    public static final String ARG_TITLE = "args.title";
    public static final String ARG_MESSAGE = "args.msg";
    public static final String ARG_DATA = "args.data";
    
    private Button mCancelButton;
    private Button mOkButton;
    
    private OnMessageDialogCallback mCallback;
    
    /**
     * data may be null; whatever is stored under ARG_DATA is what the callback receives.
     */
    public static MessageDialog newInstance(int id, String title, CharSequence message, Bundle data){
    	MessageDialog md = new MessageDialog();
    	Bundle args = new Bundle();
    	args.putInt(ARG_DIALOG_ID, id);
    	args.putString(ARG_TITLE, title);
    	args.putCharSequence(ARG_MESSAGE, message);
    	args.putBundle(ARG_DATA, data);
    	md.setArguments(args);
    	return md;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Throws ClassCastException if the host activity does not implement
    	// OnMessageDialogCallback.
    	mCallback = (OnMessageDialogCallback)activity;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.opds_message_dialog, null);
		mCancelButton = (Button)v.findViewById(android.R.id.button1);
		mOkButton = (Button)v.findViewById(android.R.id.button2);
		((TextView)v.findViewById(android.R.id.title)).setText(
				(CharSequence)getArguments().getString(ARG_TITLE));
		((TextView)v.findViewById(android.R.id.message)).setText(
				getArguments().getCharSequence(ARG_MESSAGE));
		mCancelButton.setOnClickListener(this);
		mOkButton.setOnClickListener(this);
		getDialog().setCanceledOnTouchOutside(true);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			mCallback.onMessageDialogCanceled(getArguments().getInt(ARG_DIALOG_ID),
					getArguments().getBundle(ARG_DATA));
			break;
		case android.R.id.button2:
			mCallback.onMessageDialogAccepted(getArguments().getInt(ARG_DIALOG_ID),
					getArguments().getBundle(ARG_DATA));
			break;

		default:
			break;
		}
		// dismiss does not fire onCancel, so a button press produces only its own callback and
		// never both.
		dismiss();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		mCallback.onMessageDialogCanceled(getArguments().getInt(ARG_DIALOG_ID),
				getArguments().getBundle(ARG_DATA));
	}
	
	public interface OnMessageDialogCallback{
		void onMessageDialogAccepted(int id,Bundle data);
		void onMessageDialogCanceled(int id,Bundle data);
	}

}
