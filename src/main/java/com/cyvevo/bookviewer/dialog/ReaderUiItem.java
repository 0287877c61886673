/*
 * Common view of reader dialogs and widgets: the manager, activity, arguments, config and content,
 * the parent chain through getGuiParent and getReaderDialog, and the lifecycle hooks.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.cyvevo.widget.CellLayout;

public interface ReaderUiItem {
	public DialogManager getDlgMgr();
	public Activity getActivity();
	public Bundle getArguments();
	public BaseConfig getConfig();
	public View getContentView();
	public ReaderUiItem getGuiParent();
	public ReaderDialog getReaderDialog();
	public CellLayout.Info[] getModes();
	public void setEditMode(boolean editMode);
	public void onStart();
	public void onStop();
	public void update();
}
