/*
 * Locks or unlocks screen orientation through the reader activity. It either toggles the lock or
 * sets it to the configured "property-value" (default true). update reads the lock back from the
 * activity, so the icon stays in step with changes made elsewhere.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

public class OrientationLockButton extends ButtonWidget {

	private boolean has_value;
	private boolean locked;
	private boolean toggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.has_value = getConfig().has("property-value");
		// Toggling applies only when the config has neither a value nor a dialog. With a dialog
		// and no value, applay leaves the lock unchanged.
		this.toggle = !this.has_value && !getConfig().has("dialog");
	}

	@Override
	protected void applay() {
		BaseConfig cfg = getConfig();
		if (this.toggle) {
			locked = !locked;
			getDlgMgr().ract.setOrientationLocked(locked);
			update();
		} else if (this.has_value) {
			locked = cfg.getBoolean("property-value", true);
			getDlgMgr().ract.setOrientationLocked(locked);
			update();
		}
		super.applay();
	}

	@Override
	public void update() {
		super.update();
		if (getContentView().getVisibility() != View.GONE) {
			BaseConfig cfg = getConfig();
			// Re-read on every update rather than trusting the field, which only applay sets.
			locked = getDlgMgr().ract.isOrientationLocked();

			if (!this.has_value) {
				// The lock icon is shown only in toggle or dialog use. With a fixed value, only
				// activation reflects the configured value.
				if (locked)
					setImageByStyleAttr(92);
				else
					setImageByStyleAttr(93);
				activate(locked);
			} else
				activate(cfg.getBoolean("property-value", true));
		}
	}

	@SuppressLint("NewApi")
	private void activate(boolean activated) {
	}

}
