/*
 * Shows a percentage progress bar with an optional title, a summary, a message and up to two
 * buttons. Arguments from newInstance are copied into fields in onCreate, onCreateView builds the
 * views from them, and callers then push progress through updateProgress. A button press records
 * that button's string resource id in action before the dialog is dismissed.
 */
package com.cyvevo.bookstall.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

public class ProgressHorizontalDialog extends BaseDialogFragment implements View.OnClickListener {
	/**
	 * Bar maximum, so progress values are percentages: updateProgress(42) shows "42%" and fills
	 * the bar to 42 of 100.
	 */
	public final static int MAX = 100;
	private final String PERCENT = "%";
	private String mTitle;
	private CharSequence mMessage;
	private CharSequence mSummary;
	private int mBtnRes1;
	private int mBtnRes2;
	private TextView mProgressPercentView;
	private ProgressBar mProgressBar;

	public static ProgressHorizontalDialog newInstance(int dlgId, String title, CharSequence summary, CharSequence message,
			int btnRes1, int btnRes2) {
		ProgressHorizontalDialog dlg = new ProgressHorizontalDialog();
		Bundle args = new Bundle();
		args.putInt("dlgId", dlgId);
		args.putString("title", title);
		args.putCharSequence("summary", summary);
		args.putCharSequence("message", message);
		args.putInt("btnRes1", btnRes1);
		args.putInt("btnRes2", btnRes2);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mTitle = args.getString("title");
		mMessage = args.containsKey("message") ? args.getCharSequence("message") : "";
		mSummary = args.containsKey("summary") ? args.getCharSequence("summary") : "";
		mBtnRes1 = args.getInt("btnRes1");
		mBtnRes2 = args.getInt("btnRes2");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.adrm_dlg_download_progress, null);
		v.findViewById(android.R.id.button1).setOnClickListener(this);
		// A null title hides the whole title row.
		if (mTitle != null) {
			((TextView) v.findViewById(android.R.id.title)).setText(mTitle);
		} else {
			v.findViewById(R.id.title_layout).setVisibility(View.GONE);
		}
		((TextView) v.findViewById(android.R.id.summary)).setText(mSummary);
		((TextView) v.findViewById(android.R.id.message)).setText(mMessage);
		mProgressPercentView = (TextView) v.findViewById(android.R.id.text1);
		mProgressBar = (ProgressBar) v.findViewById(android.R.id.progress);
		// The maximum is set before the first update so the initial 0 is measured against 100.
		mProgressBar.setMax(MAX);
		updateProgress(0);

		// A resource id of 0 means no button: that button and the button divider are hidden, and
		// when both ids are 0 the horizontal divider is hidden too.
		if (mBtnRes1 > 0) {
			Button b = (Button) v.findViewById(android.R.id.button1);
			b.setText(mBtnRes1);
			b.setOnClickListener(this);
		} else {
			v.findViewById(android.R.id.button1).setVisibility(View.GONE);
			v.findViewById(R.id.button_divider).setVisibility(View.GONE);
		}
		if (mBtnRes2 > 0) {
			Button b = (Button) v.findViewById(android.R.id.button2);
			b.setText(mBtnRes2);
			b.setOnClickListener(this);
		} else {
			v.findViewById(android.R.id.button2).setVisibility(View.GONE);
			v.findViewById(R.id.button_divider).setVisibility(View.GONE);
		}
		if (mBtnRes1 == 0 && mBtnRes2 == 0)
			v.findViewById(R.id.horizontal_divider).setVisibility(View.GONE);
		
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			// action is set to the pressed button's string resource id, the same value that
			// labelled it.
			action = mBtnRes1;
			break;

		case android.R.id.button2:
			action = mBtnRes2;
			break;
		}

		dismiss();
	}

	/**
	 * Valid only after onCreateView has run, since both views are assigned there and are null
	 * before.
	 */
	public void updateProgress(int progress) {
		mProgressPercentView.setText(progress + PERCENT);
		mProgressBar.setProgress(progress);
	}
	
}
