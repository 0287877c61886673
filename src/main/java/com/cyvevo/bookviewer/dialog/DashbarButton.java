/*
 * Acts on a button press: with no reader frame it closes every dialog; with no "dialog" sub-config
 * it may close its own dialog; otherwise it toggles the target dialog.
 */
package com.cyvevo.bookviewer.dialog;

public class DashbarButton extends ButtonWidget
{
	@Override
	protected void applay()
	{
		BaseConfig cfg = getConfig();
		DialogManager dmgr = getDlgMgr();
		if (dmgr.ract.frame==null) {
			dmgr.closeAll();
		} else {
			BaseConfig dcfg = getConfig().getSubConfig("dialog");
			if (dcfg==null) {
				if (cfg.getBoolean("close", false))
					dmgr.closeDialog(getReaderDialog());
			} else {

				ReaderDialog dlg = (ReaderDialog)dmgr.getWidgetOf(dcfg);
				// The target is shown only if it is absent or hidden, after "close" decides
				// whether all dialogs or just the others are closed.
				if (dlg==null || !dlg.isVisible()) {
					if (cfg.getBoolean("close", false)) {
						dmgr.closeAll();
					} else {
						dmgr.closeOthers(getReaderDialog());
					}
					dmgr.showDialog(getDlgMgr().makeDialog(dcfg));
				} else {
					if (cfg.getBoolean("close", false))
						dmgr.closeDialog(getReaderDialog());
					dlg.hide();
				}
			}
		}
	}
}
