/*
 * Shows a message dialog with an optional title and up to two buttons, which can also close itself
 * after a set time. Arguments are copied into fields in onCreate and turned into views in
 * onCreateView, while mHandler carries the timed dismiss. The timer is armed when the activity is
 * created, re-armed on each onStart, and cleared in onStop and on any button press. A press
 * records that button's string resource id in action, then dismisses.
 */
package com.cyvevo.bookstall.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

public class ToastDialog extends BaseDialogFragment implements View.OnClickListener {
	private String mTitle;
	private CharSequence mMessage;
	private int mTextRes1;
	private int mTextRes2;
	/**
	 * Display time in milliseconds, used as the Handler delay; 0 or less turns the timed dismiss
	 * off.
	 */
	private long mTime;
	private TextView mBody;

	// dismisses the dialog once the display time has elapsed
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			dismiss();
		};
	};

	/**
	 * Same as the full factory, with no input data bundle.
	 */
	public static ToastDialog newInstance(int dlgId, String title, CharSequence message, int textRes1, int textRes2,
			long time) {
		return newInstance(dlgId, title, message, textRes1, textRes2, time, null);
	}

	public static ToastDialog newInstance(int dlgId, String title, CharSequence message, int textRes1, int textRes2,
			long time, Bundle inData) {
		ToastDialog dlg = new ToastDialog();
		Bundle args = new Bundle();
		args.putInt("dlgId", dlgId);
		args.putString("title", title);
		args.putCharSequence("message", message);
		args.putInt("textRes1", textRes1);
		args.putInt("textRes2", textRes2);
		args.putLong("time", time);
		args.putBundle("inputData", inData);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mTitle = args.getString("title");
		mMessage = args.containsKey("message") ? args.getCharSequence("message") : "";
		mTextRes1 = args.getInt("textRes1");
		mTextRes2 = args.getInt("textRes2");
		mTime = args.getLong("time");
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.adrm_dlg_toast, null);
		v.findViewById(android.R.id.button1).setOnClickListener(this);
		if (mTitle != null) {
			((TextView) v.findViewById(android.R.id.title)).setText(mTitle);
		} else {
			v.findViewById(R.id.title_layout).setVisibility(View.GONE);
		}
		mBody = (TextView) v.findViewById(android.R.id.message);
		mBody.setText(mMessage);
		// A resource id of 0 hides that button and the button divider; with both ids 0 the
		// horizontal divider is hidden as well.
		if (mTextRes1 > 0) {
			Button b = (Button) v.findViewById(android.R.id.button1);
			b.setText(mTextRes1);
			b.setOnClickListener(this);
		} else {
			v.findViewById(android.R.id.button1).setVisibility(View.GONE);
			v.findViewById(R.id.button_divider).setVisibility(View.GONE);
		}
		if (mTextRes2 > 0) {
			Button b = (Button) v.findViewById(android.R.id.button2);
			b.setText(mTextRes2);
			b.setOnClickListener(this);
		} else {
			v.findViewById(android.R.id.button2).setVisibility(View.GONE);
			v.findViewById(R.id.button_divider).setVisibility(View.GONE);
		}
		if (mTextRes1 == 0 && mTextRes2 == 0)
			v.findViewById(R.id.horizontal_divider).setVisibility(View.GONE);

		return v;
	}

	/**
	 * Replaces the body text after the dialog is built; mBody is null until onCreateView has run.
	 */
	public void setMessage(CharSequence msg) {
		mBody.setText(msg);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onStart runs after this and clears the message before scheduling again, so this one is
		// replaced rather than doubled.
		if (mTime > 0)
			mHandler.sendEmptyMessageDelayed(0, mTime);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The timer runs again for the full time whenever the dialog is shown again.
		mHandler.removeMessages(0);
		if (mTime > 0)
			mHandler.sendEmptyMessageDelayed(0, mTime);
	}

	@Override
	public void onStop() {
		// The timed dismiss must not fire while the dialog is not shown.
		mHandler.removeMessages(0);
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		// Cancels the pending timed dismiss so it does not fire after the button has already
		// closed the dialog.
		mHandler.removeMessages(0);
		switch (v.getId()) {
		case android.R.id.button1:
			action = mTextRes1;
			break;

		case android.R.id.button2:
			action = mTextRes2;
			break;
		}

		dismiss();
	}
}
