/*
 * Base widget that can show progress messages as a short toast. Reporting is turned on by the
 * "toast" config flag, which defaults to false.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookviewer.R;

public class ProgressReportWidget extends BaseWidget {
	private boolean do_report;
	private Toast toast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.do_report = getConfig().getBoolean("toast", false);
	}

	protected boolean isReportEnabled() {
		return this.do_report;
	}

	protected void reportProgress(CharSequence text) {
		if (isReportEnabled()) {
			// The toast is built once and reused, so repeated reports replace the text of a single
			// toast. It is placed six cells above the centre.
			if (this.toast == null) {
				this.toast = new Toast(getActivity());
				this.toast.setView(getActivity().getLayoutInflater().inflate(R.layout.fontsize_widget_toast, null, false));
				this.toast.setDuration(Toast.LENGTH_SHORT);
				this.toast.setGravity(Gravity.CENTER, 0, -6 * getDlgMgr().CELL_SIZE);
			}
			// Strings are parsed as HTML, so markup such as <b> is rendered. Other CharSequences
			// are shown as they are.
			if (text instanceof String)
				text = Html.fromHtml((String)text);
			TextView tv = (TextView) this.toast.getView().findViewById(android.R.id.message);
			tv.setText(text);
			this.toast.show();
		}
	}
}
