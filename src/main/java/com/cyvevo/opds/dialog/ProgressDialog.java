/*
 * Shows a progress dialog whose mode depends on whether a PendingIntent is supplied. Without one,
 * the bar is indeterminate and the cancel button is hidden. With one, the bar runs from 0 to 100
 * and the cancel button sends the intent. The caller pushes counts through updateProgress, which
 * turns them into a percentage and a size message; an outside touch does not close the dialog.
 */
package com.cyvevo.opds.dialog;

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
import com.cyvevo.opds.R;
import com.cyvevo.opds.util.Util;

public class ProgressDialog extends SherlockDialogFragment implements
		View.OnClickListener {
	
	private static final String ARG_TITLE = "arg.title";
	private static final String ARG_SUMMARY = "arg.summary";
	private static final String ARG_PI = "arg.pi";
	
	private TextView mMessageView;
	private ProgressBar mProgressView;
	private Button mCancelButton;
	
	
	public static ProgressDialog newInstance(String title, CharSequence summary, PendingIntent pi){
		ProgressDialog pd = new ProgressDialog();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putCharSequence(ARG_SUMMARY, summary);
		args.putParcelable(ARG_PI, pi);
		pd.setArguments(args);
		return pd;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(SherlockDialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.opds_progress_dialog, null);
		((TextView)v.findViewById(android.R.id.title)).setText(
				(CharSequence)getArguments().getString(ARG_TITLE));
		((TextView)v.findViewById(android.R.id.summary)).setText(
				getArguments().getCharSequence(ARG_SUMMARY));
		mMessageView = (TextView)v.findViewById(android.R.id.message);
		mProgressView = (ProgressBar)v.findViewById(android.R.id.progress);
		mCancelButton = (Button)v.findViewById(android.R.id.button1);
		mMessageView.setText(null);
		PendingIntent pi;
		pi = getArguments().getParcelable(ARG_PI);
		if(pi == null){
			mProgressView.setIndeterminate(true);
			mCancelButton.setVisibility(View.GONE);
		}else
        {
            mProgressView.setMax(100);
            mCancelButton.setOnClickListener(this);
		}
		getDialog().setCanceledOnTouchOutside(false);
		return v;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			// Sends the PendingIntent with request code 4 and an empty Intent. This method does
			// not dismiss the dialog, so it stays on screen after the send.
			PendingIntent pi = getArguments().getParcelable(ARG_PI);
			if(pi != null)
				try {
					pi.send(getSherlockActivity(), 4,
							new Intent());
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Call this only after onCreateView, because it uses the views set there. The percentage is
	 * truncated: current 512 of total 2048 gives 0.25 * 100 = 25. A total of 0 makes the double
	 * division infinite, or NaN when current is also 0, and the int cast turns those into
	 * Integer.MAX_VALUE or 0.
	 */
	public void updateProgress(int current, int total){
		int progress = (int)((double) current / total * 100d);
		mProgressView.setProgress(progress);
		String msg = Util.formateDownloadSize(getSherlockActivity(), current, total);
		mMessageView.setText(msg);
	}

}
