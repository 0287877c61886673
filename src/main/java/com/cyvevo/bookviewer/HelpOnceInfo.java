/*
 * One-shot help screens, each tied to a persisted "prf.help." property and a layout. getHelpInfo
 * returns one of the entries in the static table, loads its shown flag through the JNI property
 * store until it is true, and remembers the last requested id for the no-argument overload. show
 * decides whether to display the translucent dialog; dismissing it calls setShown(true), which
 * stores the flag so the screen is not offered again.
 */
package com.cyvevo.bookviewer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.cyvevo.books.GlobalUtils;

public class HelpOnceInfo implements DialogInterface.OnDismissListener {
	public static final int HELP_SHOW_MENU = 1, HELP_SHOW_NAV = 2;
	/**
	 * Indexed by help id; slot 0 is empty, so valid ids are HELP_SHOW_MENU and HELP_SHOW_NAV.
	 */
	private static HelpOnceInfo[] allHelpInfos = {null, new HelpOnceInfo("show_menu", R.layout.help_show_menu),
			new HelpOnceInfo("show_nav", R.layout.help_show_nav)};
	private static int last_help_request = 0;
	
	public static HelpOnceInfo getHelpInfo() {
		return getHelpInfo(last_help_request);
	}
	
	public static HelpOnceInfo getHelpInfo(int help_id) {
		last_help_request = help_id;
		HelpOnceInfo info = allHelpInfos[help_id];
		if (!info.shown)
			info.shown = ReaderContext.getJniWrapper().getPropertyBool(info.property_name, false);
		// The nav help is always reported as shown. This is set only in memory and is not written
		// to the property.
		if (help_id == HELP_SHOW_NAV)
			info.shown = true;
		return info;
	}

	private boolean shown;
	private final String property_name;
	private final String message_name;
	private final int layout_id; 
	public boolean isShown() {
		return shown;
	}
	public void setShown(boolean shown) {
		this.shown = shown;
		// Persists the flag as the string "true" or "false".
		ReaderContext.getJniWrapper().setPropertyValue(property_name, Boolean.toString(shown), true);
	}
	private HelpOnceInfo(String id, int layoutId) {
		property_name = "prf.help."+id;
		message_name = "msg.help."+id;
		layout_id = layoutId;
	}
	
	public String getHelpMessage() {
		return GlobalUtils.getTranslation(message_name);
	}
	
	public void show(final ReaderActivity ract) {
		// Dont show help when:
		// 1. show_menu (and active dialogs)
		// 2. nav (jump_back_dialog)
		if (layout_id == R.layout.help_show_menu) {
			if (ract.frame.dialogs.hasActiveDialogs()) {
				return;
			}
		} else if (layout_id == R.layout.help_show_nav) {
			if (ract.frame.dialogs.hasActiveDialog("jump_back_dialog")) {
				return;
			}
			if (!ract.frame.dialogs.hasActiveDialog("bottom_toolbar")) {
				ract.frame.dialogs.showToolbars();
				ract.frame.dialogs.showDiskbar();
				ract.showHelpOnce(HELP_SHOW_NAV);
				return;
			}
		}
		int style = android.R.style.Theme_Translucent_NoTitleBar;
		if (ReaderContext.isFullscreen()) {
			style = android.R.style.Theme_Translucent_NoTitleBar_Fullscreen;
		}
		final Dialog dialog = new Dialog(ract, style);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(this);
		LayoutInflater inflater = ract.getLayoutInflater();
		View contentView = inflater.inflate(layout_id, null);
		dialog.setContentView(contentView);
		View close = contentView.findViewById(R.id.btn_close);
		// Layouts without a close button dismiss on a tap anywhere in the content.
		if (close == null) {
			close = contentView;
		}
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		setShown(true);
	}

}
