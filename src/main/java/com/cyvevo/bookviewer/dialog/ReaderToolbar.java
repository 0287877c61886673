/*
 * Contract for a config-driven toolbar whose layout is edited between startEditLayout and
 * stopEditLayout, with widget insert, remove, move and hide.
 */
package com.cyvevo.bookviewer.dialog;

public interface ReaderToolbar {
	public BaseConfig getConfig();
	public void loadLayout();
	public boolean startEditLayout();
	public boolean stopEditLayout(boolean save);
	// Widget manipulation
	public BaseConfig insertWidget(BaseConfig wlayout, int x, int y);
	public BaseConfig removeWidget(BaseConfig wlayout);
	public BaseConfig moveWidget(BaseConfig wlayout, int dx, int dy);
	public BaseConfig hideWidget(BaseConfig wlayout);
}
