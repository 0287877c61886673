package com.cyvevo.bookstall.eink;

import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * Host-side callbacks for TopPanel. It also receives content-context changes from the parent
 * interface.
 */
public interface TopPanelListeners extends ContentContext.IReineterContentContextChangeListener {

	/**
	 * Lets the host signal back to TopPanel.
	 */
	static interface TopPanelCallback {
		/**
		 * Notify {@link TopPanel} about search end.
		 */
		void searchEnd();
	}

	/**
	 * Called when change search string.
	 * 
	 * @param searchedStr
	 */
	public void searchStringChange(String searchedStr);

	/**
	 * Called when back is pressed in the library view.
	 */
	public void finish();

	/**
	 * Assign {@link TopPanelCallback}.
	 * 
	 * @param topPanelCallback
	 */
	public void setTopPanelCallback(TopPanelCallback topPanelCallback);
}
