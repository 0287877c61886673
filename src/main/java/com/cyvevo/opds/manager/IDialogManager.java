/*
 * Declares the dialogs shown for logins, unzipping, download progress and opening books, with
 * show, update and hide calls for the two progress dialogs. It also extends both dialog callback
 * interfaces, so an implementation can pass itself as the callback argument.
 */
package com.cyvevo.opds.manager;

import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.model.BookType;

public interface IDialogManager
    extends LoginDialog.OnLoginDialogCallback, MessageDialog.OnMessageDialogCallback {
    public void showLoginDialog(long id, String site, String realm, LoginDialog.OnLoginDialogCallback callback);

	public void showUnzipDialog(String zipFilePath, String unzipDirectory, MessageDialog.OnMessageDialogCallback callback);
    public void showUnzipProgressDialog(String dir, CharSequence msg);
    public void hideUnzipProgressDialog();

    public void showDownloadProgressDialog(String path, String url);
    public void updateDownloadProgressDialog(int totalBytes, int downloadBytes);
    public void hideDownloadProgressDialog();

    public void showOpenBookDialog(String filePath, BookType bookType, MessageDialog.OnMessageDialogCallback callback);
}
