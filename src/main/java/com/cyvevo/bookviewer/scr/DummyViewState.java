/*
 * An AbstractViewState that adds nothing, built from either a screen position or a manager.
 */
package com.cyvevo.bookviewer.scr;

import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrPos;

public class DummyViewState extends AbstractViewState {

	public DummyViewState(ScrPos spos) {
		super(spos);
	}

	public DummyViewState(ScrManager smgr) {
		super(smgr);
	}
}
