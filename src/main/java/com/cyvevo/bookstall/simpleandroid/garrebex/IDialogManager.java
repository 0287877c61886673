/*
 * Contract for showing the open-book confirmation and the download progress dialog; extending the
 * callback lets an implementer receive the confirmation's outcome.
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

import com.cyvevo.bookstall.simpleandroid.garrebex.MessageDialog.OnMessageDialogCallback;

public interface IDialogManager extends OnMessageDialogCallback {

	void showDownloadProgressDialog(String title, String summary);

	void showOpenBookDialog(String bookPath, BookType bookType, OnMessageDialogCallback callback);

	void updateDownloadProgressDialog(int current, int total);

	void hideDownloadProgressDialog();
}
