package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.cyvevo.widget.IconButton;

/**
 * Button shown as active while the window overrides the system brightness.
 */
public class BrightnessButton extends ButtonWidget {

	/** True when the window sets its own brightness; a negative value means the system brightness is used */
	private boolean isBrigtnessUser() {
    	WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
    	return layout.screenBrightness >= 0;
	}

	@Override
	public void update() {
		activate(isBrigtnessUser());
	}

	@SuppressLint("NewApi")
	private void activate(boolean active) {
		View view = getContentView();
		if (view != null) {
			// IconButton has its own setActivated; plain View.setActivated needs Honeycomb or
			// later, so older systems skip it.
			if (view instanceof IconButton)
				((IconButton) view).setActivated(active);
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				view.setActivated(active);
		}
	}

}
