/*
 * Shows a progress dialog whose message is the string resource passed to newInstance.
 */
package com.cyvevo.bookstall.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

public class ProgressDialog extends BaseDialogFragment {
	
	public static ProgressDialog newInstance(int dlgId, int msgRes) {
		ProgressDialog dlg = new ProgressDialog();
		Bundle args = new Bundle();
		args.putInt("dlgId", dlgId);
		args.putInt("msgRes", msgRes);
		dlg.setArguments(args);
		return dlg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.adrm_dlg_progress, null);
		int msgRes = getArguments().getInt("msgRes"); 
		// Zero, which is also what getInt returns when the argument is absent, keeps whatever text
		// the layout defines.
		if (msgRes > 0)
			((TextView)v.findViewById(android.R.id.text1)).setText(msgRes);
		return v;
	}
}
