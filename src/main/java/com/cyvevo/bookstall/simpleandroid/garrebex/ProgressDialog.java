/*
 * A download progress dialog. Title, summary and an optional PendingIntent come in through its
 * arguments. With no PendingIntent the bar spins indeterminately and the cancel button is hidden;
 * otherwise the bar runs from 0 to 100 and the cancel button fires the PendingIntent.
 * updateProgress fills the bar and a size line, and relies on the views set in onCreateView.
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookstall.R;

public class ProgressDialog extends SherlockDialogFragment implements View.OnClickListener {

	private TextView mMessageView;

	private ProgressBar mProgressView;

	private Button mCancelButton;

	private static final String ARG_TITLE = "arg.title";
	private static final String ARG_SUMMARY = "arg.summary";
	private static final String ARG_PI = "arg.pi";

	public static ProgressDialog newInstance(String title, CharSequence summary, PendingIntent pi) {
		ProgressDialog fragment = new ProgressDialog();
		Bundle b = new Bundle();
		b.putString(ARG_TITLE, title);
		b.putCharSequence(ARG_SUMMARY, summary);
		b.putParcelable(ARG_PI, pi);
		fragment.setArguments(b);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.garrebex_progress_dialog, null);
		((TextView) v.findViewById(android.R.id.title)).setText(getArguments().getString(ARG_TITLE));
		((TextView) v.findViewById(android.R.id.summary)).setText(getArguments().getCharSequence(ARG_SUMMARY));
		mMessageView = (TextView) v.findViewById(android.R.id.message);
		mProgressView = (ProgressBar) v.findViewById(android.R.id.progress);
		mCancelButton = (Button) v.findViewById(android.R.id.button1);
		// The size line stays empty until the first updateProgress call.
		mMessageView.setText(null);
		if (getArguments().getParcelable(ARG_PI) == null) {
			mProgressView.setIndeterminate(true);
			mCancelButton.setVisibility(View.GONE);
		} else {
			mProgressView.setMax(100);
			mCancelButton.setOnClickListener(this);
		}
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			PendingIntent pi = (PendingIntent) getArguments().getParcelable(ARG_PI);
			if (pi != null) {
				try {
					// Sends with result code 4 and an empty fill-in intent. The dialog itself
					// stays open, so closing it is left to whoever receives the result.
					pi.send(getSherlockActivity(), 4, new Intent());
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Shows the download progress as a percentage and as formatted sizes.
	 * 
	 * @param current
	 * @param total
	 */
	public void updateProgress(int current, int total) {
		// Computed in double so a zero total cannot throw: 512 of 2048 gives 0.25 * 100 = 25.
		int value = (int) ((double) current / (double) total * 100);
		mProgressView.setProgress(value);
		// Formats both sizes for display, showing a negative total as zero.
		String sizeFormatter = Util.formateDownloadSize(getSherlockActivity(), current, total);
		mMessageView.setText(sizeFormatter);
	}
}
