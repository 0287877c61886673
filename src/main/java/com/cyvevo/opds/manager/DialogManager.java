/*
 * Shows the login, confirmation and progress dialogs as fragments of the activity and passes
 * dialog results back to whoever asked for them. Callers' callbacks are kept in maps, login ones
 * keyed by catalog id and unzip and open-book ones by file path. Each callback is removed when its
 * dialog is accepted or canceled, so one registration is answered at most once. Progress dialogs
 * hold no callback and are found again by fragment tag. release nulls the activity and the maps,
 * so any later call throws NullPointerException.
 */
package com.cyvevo.opds.manager;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.dialog.ProgressDialog;
import com.cyvevo.opds.model.BookType;

import java.util.HashMap;

public class DialogManager implements IDialogManager {
	public static final String ARG_MIME_TYPE = "mimeType";
	public static final String ARG_FILE_PATH = "filePath";
	public static final String ARG_BOOK_TYPE = "bookType";
	private static final String DLG_TAG_LOGIN = "login";
	private static final String DLG_TAG_UNZIP_CONFIRM = "unzip_confirm";
	private static final String DLG_TAG_OPEN_BOOK_CONFIRM = "open_book_confirm";
	private static final String DLG_TAG_DOWNLOAD_PROGRESS = "download_progress";
	private static final String DLG_TAG_UNZIP_PROGRESS = "unzip_progress";
	
	private static final int DLG_UNZIP = 100;
	private static final int DLG_OPEN_BOOK = 101;
	private OpdsActivity mActivity;
	private HashMap<Long, LoginDialog.OnLoginDialogCallback> mLoginCallbackMap;
	private HashMap<String, MessageDialog.OnMessageDialogCallback> mUnzipCallbackMap;
	private HashMap<String, MessageDialog.OnMessageDialogCallback> mOpenBookCallbackMap;

	public DialogManager(OpdsActivity activity) {
		mActivity = activity;
		mLoginCallbackMap = new HashMap<Long, LoginDialog.OnLoginDialogCallback>();
		mUnzipCallbackMap = new HashMap<String, MessageDialog.OnMessageDialogCallback>();
		mOpenBookCallbackMap = new HashMap<String, MessageDialog.OnMessageDialogCallback>();
	}

	public void release() {
		mActivity = null;
		mLoginCallbackMap.clear();
		mUnzipCallbackMap.clear();
		mOpenBookCallbackMap.clear();
		mLoginCallbackMap = null;
		mUnzipCallbackMap = null;
		mOpenBookCallbackMap = null;
	}

	@Override
	public void showLoginDialog(long catalogId, String login, String password, LoginDialog.OnLoginDialogCallback callback) {
		// A second request for the same catalog id replaces the earlier callback, which then hears
		// nothing.
		mLoginCallbackMap.put(catalogId, callback);
		LoginDialog.newInstance(catalogId, login, password).show(mActivity.getSupportFragmentManager(), DLG_TAG_LOGIN);
	}

	@Override
	public void onLoginDialogAccepted(long catalogId, String oldLogin, String oldPassword, String newLogin, String newPassword) {
		// The new credentials are stored through the activity before the caller's callback runs.
		mActivity.updateLoginPassword(catalogId, newLogin, newPassword);
		LoginDialog.OnLoginDialogCallback callback = mLoginCallbackMap.remove(catalogId);
		if (null != callback) {
			callback.onLoginDialogAccepted(catalogId, oldLogin, oldPassword, newLogin, newPassword);
		}
	}

	@Override
	public void onLoginDialogCanceled(long catalogId) {
		LoginDialog.OnLoginDialogCallback callback = mLoginCallbackMap.remove(catalogId);
		if (null != callback) {
			callback.onLoginDialogCanceled(catalogId);
		}
	}

	@Override
	public void showUnzipDialog(String filePath, String mimeType, MessageDialog.OnMessageDialogCallback callback) {
		// The path is both the map key and part of the dialog's bundle; the onMessageDialog
		// methods read it back from that bundle to find this callback again.
		mUnzipCallbackMap.put(filePath, callback);
		Bundle data = new Bundle();
		data.putString(ARG_FILE_PATH, filePath);
		data.putString(ARG_MIME_TYPE, mimeType);
		MessageDialog.newInstance(DLG_UNZIP, mActivity.getString(R.string.opds_unzip_file), filePath, data)
		.show(mActivity.getSupportFragmentManager(), DLG_TAG_UNZIP_CONFIRM);
	}

	@Override
	public void showOpenBookDialog(String filePath, BookType bookType, MessageDialog.OnMessageDialogCallback callback) {
		mOpenBookCallbackMap.put(filePath, callback);
		Bundle data = new Bundle();
		data.putString(ARG_FILE_PATH, filePath);
		// The book type travels as its enum name, or as null when none is given.
		data.putString(ARG_BOOK_TYPE, bookType != null ? bookType.name() : null);
		MessageDialog.newInstance(DLG_OPEN_BOOK, mActivity.getString(R.string.opds_open_book), filePath, data)
				.show(mActivity.getSupportFragmentManager(), DLG_TAG_OPEN_BOOK_CONFIRM);
	}

	@Override
	public void onMessageDialogAccepted(int dialogId, Bundle data) {
		// The dialog id picks the map: DLG_UNZIP selects the unzip callbacks and DLG_OPEN_BOOK the
		// open-book ones, and any other id is ignored. A second accept for the same path finds
		// nothing, because the first one removed the entry.
		switch (dialogId) {
		case DLG_UNZIP:
			MessageDialog.OnMessageDialogCallback callback = mUnzipCallbackMap.remove(data.getString(ARG_FILE_PATH));
			if (null != callback) {
				callback.onMessageDialogAccepted(dialogId, data);
			}
			break;
		case DLG_OPEN_BOOK:
			callback = mOpenBookCallbackMap.remove(data.getString(ARG_FILE_PATH));
			if (null != callback) {
				callback.onMessageDialogAccepted(dialogId, data);
			}
			break;
		}
	}

	@Override
	public void onMessageDialogCanceled(int dialogId, Bundle data) {
		switch (dialogId) {
		case DLG_UNZIP:
			MessageDialog.OnMessageDialogCallback callback = mUnzipCallbackMap.remove(data.getString(ARG_FILE_PATH));
			if (null != callback) {
				callback.onMessageDialogCanceled(dialogId, data);
			}
			break;
		case DLG_OPEN_BOOK:
			callback = mOpenBookCallbackMap.remove(data.getString(ARG_FILE_PATH));
			if (null != callback) {
				callback.onMessageDialogCanceled(dialogId, data);
			}
			break;
		}
	}

	@Override
	public void showDownloadProgressDialog(String title, String summary) {
		// Dismissing an earlier download dialog first keeps dialogs from stacking under this tag.
		hideDownloadProgressDialog();
		// The dialog is given a pending result for the activity with request code 200.
		PendingIntent pi = mActivity.createPendingResult(200, new Intent(), 0);
		ProgressDialog dlg = ProgressDialog.newInstance(title, summary, pi);
		// Not cancelable, so the back key or an outside tap won't close it.
		dlg.setCancelable(false);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_DOWNLOAD_PROGRESS);
	}

	@Override
	public void updateDownloadProgressDialog(int current, int total) {
		ProgressDialog dlg = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(DLG_TAG_DOWNLOAD_PROGRESS);
		// Updates are dropped while no download dialog is found or while it is not visible.
		if (null != dlg && dlg.isVisible()) {
			dlg.updateProgress(current, total);
		}
	}

	@Override
	public void hideDownloadProgressDialog() {
		ProgressDialog dlg = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(DLG_TAG_DOWNLOAD_PROGRESS);
		if (null != dlg) {
			dlg.dismiss();
		}
	}

	@Override
	public void showUnzipProgressDialog(String title, CharSequence summary) {
		hideUnzipProgressDialog();
		// Unlike the download dialog, this one gets no pending result.
		ProgressDialog dlg = ProgressDialog.newInstance(title, summary, null);
		dlg.setCancelable(false);
		dlg.show(mActivity.getSupportFragmentManager(), DLG_TAG_UNZIP_PROGRESS);
	}

	@Override
	public void hideUnzipProgressDialog() {
		ProgressDialog dlg = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(DLG_TAG_UNZIP_PROGRESS);
		if (null != dlg) {
			dlg.dismiss();
		}
	}
}
