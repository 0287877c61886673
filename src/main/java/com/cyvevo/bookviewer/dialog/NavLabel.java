/*
 * Shows a navigation label in a single horizontal cell layout. For the page back and page forward
 * functions, it hides and disables itself whenever the resolved text is "?".
 */
package com.cyvevo.bookviewer.dialog;

import android.view.View;

import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.CellLayout.Info;

public class NavLabel extends Label {

	private static final Info[] BUTTON_MODES = {
		new Info(CellLayout.Mode.HORZ, 2, 2, 6, 2, false, 0),
	};

	@Override
	public Info[] getModes() {
		return BUTTON_MODES;
	}

	@Override
	protected String resolveFunc(String func) {
		String res = super.resolveFunc(func);
		if ("pageback".equals(func) || "pageback?".equals(func) || "pageforw".equals(func) || "pageforw?".equals(func)) {
			View view = getContentView();
			// INVISIBLE keeps the label's space in the layout rather than collapsing it. Removing
			// the click listener stops the hidden label from reacting to taps.
			if("?".equals(res)) {
				view.setVisibility(View.INVISIBLE);
				view.setEnabled(false);
				view.setOnClickListener(null);
			} else {
				view.setVisibility(View.VISIBLE);
				view.setEnabled(true);
				view.setOnClickListener(this);
			}
		}
		return res;
	}
}
