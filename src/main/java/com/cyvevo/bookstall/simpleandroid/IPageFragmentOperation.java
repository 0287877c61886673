/*
 * Operations a library page fragment provides: sizing for a content context, a refresh controller,
 * filter or sort handling and back-press handling.
 */
package com.cyvevo.bookstall.simpleandroid;

import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;

public interface IPageFragmentOperation {
	void setSize(int size, ContentContext contentContext, boolean invalidate);

	IRefreshController getRefreshController();

	void handleFilterOrSorting(boolean aSuperForce);

	boolean onBackPressed();
}
