/*
 * Shows the display-mode button's icon and active state, based on the configured "display-mode"
 * and the primary reader's current mode. It recomputes both on every update while the view is not
 * GONE. The icon number is cached in current_icon, so the image is set again only when that number
 * changes.
 */
package com.cyvevo.bookviewer.dialog;

import android.view.View;

import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.Document;

public class ModeButton extends ButtonWidget {

	/**
	 * Icon number last passed to setImageByStyleAttr. It starts at 0, so an update that also
	 * computes 0 leaves the image untouched.
	 */
	private int current_icon = 0;

	@Override
	public void update() {
		super.update();

		if (getContentView().getVisibility() != View.GONE) {
			DisplayMode dm = DisplayMode.DEFAULT;
			try {
				// If the setting cannot be parsed, the stack trace is printed and dm stays
				// DEFAULT.
				dm = DisplayMode.valueOfString(getConfig().getString("display-mode", "DEFAULT"));
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			ReaderFrame frame = getDlgMgr().ract.frame;
			Document doc = frame.jdev.getDocument();
			ReaderView rv = frame.getPrimaryReader();
			int riid;
			boolean to_be_active;
			riid = 71;
			to_be_active = false;
			if (doc != null) {
				DisplayMode rv_dmode;
				if (rv == null)
					rv_dmode = DisplayMode.DEFAULT;
				else
					rv_dmode = rv.smgr.dmode;

				// A fixed configured mode picks its icon whatever the reader shows. DEFAULT
				// follows the reader instead: for example, DEFAULT with the reader in BOOK gives
				// 75 and active.
				if (dm == DisplayMode.SCREEN || dm == DisplayMode.PAGE || (dm == DisplayMode.DEFAULT && (rv_dmode == DisplayMode.SCREEN || rv_dmode == DisplayMode.PAGE))) {
					riid = 74;
					to_be_active = (rv_dmode == DisplayMode.PAGE) || (rv_dmode == DisplayMode.SCREEN);
				} else if (dm == DisplayMode.BOOK || (dm == DisplayMode.DEFAULT && rv_dmode == DisplayMode.BOOK)) {
					riid = 75;
					to_be_active = rv_dmode == DisplayMode.BOOK;
				} else if (dm == DisplayMode.SCROLL || (dm == DisplayMode.DEFAULT && rv_dmode == DisplayMode.SCROLL)) {
					riid = 76;
					to_be_active = rv_dmode == DisplayMode.SCROLL;
				}
			}

			// Any configured mode other than DEFAULT ends with icon 0. to_be_active still reports
			// whether the reader is already in that mode.
			if (dm != DisplayMode.DEFAULT)
				riid = 0;

			if (this.current_icon != riid) {
				setImageByStyleAttr(riid);
				this.current_icon = riid;
			}
			enable(getContentView(), to_be_active);
		}
	}

}
