/*
 * Marks the button as activated when the reader property named by "property-name" currently equals
 * the configured "property-value". Both settings default to empty strings.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.widget.IconButton;

public class PropertyButton extends ButtonWidget {

	@Override
	public void update() {
		super.update();

		if (getContentView().getVisibility() != View.GONE) {
			BaseConfig cfg = getConfig();

			String prop = cfg.getString("property-name", "");
			String pval = cfg.getString("property-value", "");
			String value = ReaderContext.getJniWrapper().getPropertyValue(prop);
			// equals returns false when value is null.
			activate(pval.equals(value));
		}
	}

	@SuppressLint("NewApi")
	private void activate(boolean activated) {
		View view = getContentView();
		if (view != null) {
			// IconButton has its own setActivated. Other views use View.setActivated only on API
			// 11 and above; older versions are left unchanged.
			if (view instanceof IconButton) {
				((IconButton)view).setActivated(activated);
			} else if (Build.VERSION.SDK_INT >= 11) {
				view.setActivated(activated);
			}
		}
	}

}
