/*
 * Toolbar button that shows the primary reader's display scale. update enables it only for a
 * paginated document with a primary reader. It picks an icon for the reader's current scale when
 * the configured scale is DEFAULT, and marks the button active when the reader's scale matches the
 * branch taken. A configured scale other than DEFAULT keeps the custom icon (index 0), and the
 * icon is re-applied only when its index changes.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.View;

import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.Document;

public class ScaleButton extends ButtonWidget {
	/**
	 * Index of the icon applied last, so setImageByStyleAttr runs only when it changes.
	 */
	private int current_icon;
	private boolean to_be_enabled;
	private boolean to_be_active;
	
	
	
	public ScaleButton() {
		current_icon = 0;
		to_be_enabled = false;
		to_be_active = false;
	}
	
	public void update() {
		super.update();
		// A button that is GONE is not refreshed at all.
		if (getContentView().getVisibility() != View.GONE) {
			BaseConfig cfg = getConfig();
			DisplayScale config_scale = DisplayScale.DEFAULT;
			// A config value that can't be parsed falls back to DEFAULT after its stack trace is
			// printed.
			try {
				config_scale = DisplayScale.valueOfString(cfg.getString("display-scale", "DEFAULT"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// style attribute index of the icon, 0 for none
			int new_icon = 0;
			ReaderFrame frame = getDlgMgr().ract.frame;
			Document doc = frame.jdev.getDocument();
			ReaderView rv = frame.getPrimaryReader();
			to_be_enabled = false;
			to_be_active = false;
			// With no document or no primary reader, the button stays disabled with icon 0.
			if (doc != null && rv != null) {
				DisplayPagination pag = doc.getPaginationMode();
				if (pag == DisplayPagination.PAGINATED) {
					to_be_enabled = true;
					DisplayScale scale = rv.smgr.dscale;
					// When the config scale is DEFAULT the icon follows the reader's current
					// scale through the "DEFAULT &&" alternatives. Otherwise each branch
					// depends only on a fixed config scale.
					if (config_scale == DisplayScale.DEFAULT && scale == DisplayScale.DEFAULT) {
						new_icon = 78;
						to_be_active = (scale == DisplayScale.DEFAULT);
					} else if (config_scale == DisplayScale.FIT_PAGE || (config_scale == DisplayScale.DEFAULT && scale == DisplayScale.FIT_PAGE)) {
						new_icon = 82;
						to_be_active = (scale == DisplayScale.FIT_PAGE);
					} else if (config_scale == DisplayScale.ORIGINAL || (config_scale == DisplayScale.DEFAULT && scale == DisplayScale.ORIGINAL)) {
						new_icon = 79;
						to_be_active = (scale == DisplayScale.ORIGINAL);
					} else if (config_scale == DisplayScale.FIT_WIDTH || (config_scale == DisplayScale.DEFAULT && scale == DisplayScale.FIT_WIDTH)) {
						new_icon = 81;
						to_be_active = (scale == DisplayScale.FIT_WIDTH);
					} else if (config_scale == DisplayScale.FIT_HEIGHT || (config_scale == DisplayScale.DEFAULT && scale == DisplayScale.FIT_HEIGHT)) {
						new_icon = 80;
						to_be_active = (scale == DisplayScale.FIT_HEIGHT);
					}
				}
				// This also clears the icon for non-paginated documents.
				if (config_scale != DisplayScale.DEFAULT) // custom icon
					new_icon = 0;
			}
			if (current_icon != new_icon) {
				setImageByStyleAttr(new_icon);
				current_icon = new_icon;
			}
			// Enabled buttons also get their active state; otherwise the view is disabled.
			if (to_be_enabled)
				enable(getContentView(), to_be_active);
			else
				disable(getContentView());
		}
	}
}
