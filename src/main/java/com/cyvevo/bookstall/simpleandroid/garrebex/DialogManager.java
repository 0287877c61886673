/*
 * Shows and tracks the dialogs of the book download flow for one LibraryActivity. An open-book
 * confirmation routes its answer back to the caller that asked for it, and a single download
 * progress dialog is found again by its fragment tag. Callbacks wait in a map keyed by book path
 * until the matching result arrives through this class's own OnMessageDialogCallback methods.
 * release must be the last call, since it drops the activity and the map.
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.simpleandroid.garrebex.MessageDialog.OnMessageDialogCallback;

import java.util.HashMap;

public class DialogManager implements IDialogManager {

	public static final String ARG_FILE_PATH = "filePath";
	public static final String ARG_MIME_TYPE = "mimeType";
	public static final String ARG_BOOK_TYPE = "bookType";

	private LibraryActivity mActivity;
	private HashMap<String, OnMessageDialogCallback> mOpenBookCallbackMap;

	public DialogManager(LibraryActivity activity) {
		mActivity = activity;
		mOpenBookCallbackMap = new HashMap<String, MessageDialog.OnMessageDialogCallback>();
	}

	public void release() {
		mActivity = null;
		mOpenBookCallbackMap.clear();
		mOpenBookCallbackMap = null;
	}

	/** {@inheritDoc} */
	@Override
	public void showOpenBookDialog(String bookPath, BookType bookType, OnMessageDialogCallback callback) {
		// Only one callback is kept per path, so showing the dialog again for the same path
		// replaces the earlier callback.
		mOpenBookCallbackMap.put(bookPath, callback);
		Bundle bundle = new Bundle();
		bundle.putString(ARG_FILE_PATH, bookPath);
		bundle.putString(ARG_BOOK_TYPE, bookType.name());
		MessageDialog dialog = MessageDialog.newInstance(DLG_OPEN_BOOK, mActivity.getString(R.string.garrebex_open_book),
				bookPath, bundle);
		dialog.show(mActivity.getSupportFragmentManager(), DLG_TAG_OPEN_BOOK_CONFIRM);
	}

	private static final int DLG_OPEN_BOOK = 101;
	private static final String DLG_TAG_OPEN_BOOK_CONFIRM = "open_book_confirm";
	private static final String DLG_TAG_DOWNLOAD_PROGRESS = "download_progress";

	/** {@inheritDoc} */
	@Override
	public void onMessageDialogAccepted(int dialogId, Bundle data) {
		switch (dialogId) {
		case DLG_OPEN_BOOK: {
			String bookPath = data.getString(ARG_FILE_PATH);
			// Removing the entry means each callback is told at most once; results for a path with
			// no waiting callback are dropped.
			OnMessageDialogCallback callback = mOpenBookCallbackMap.remove(bookPath);
			if (callback != null) {
				callback.onMessageDialogAccepted(dialogId, data);
			}
		}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onMessageDialogCanceled(int dialogId, Bundle data) {
		switch (dialogId) {
		case DLG_OPEN_BOOK: {
			String bookPath = data.getString(ARG_FILE_PATH);
			OnMessageDialogCallback callback = mOpenBookCallbackMap.remove(bookPath);
			if (callback != null) {
				callback.onMessageDialogCanceled(dialogId, data);
			}
		}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void showDownloadProgressDialog(String title, String summary) {
		// Dismissing any earlier dialog first keeps at most one dialog under the progress tag.
		hideDownloadProgressDialog();
		// The dialog's cancel button sends this PendingIntent, which reaches the activity as a
		// result for request code 200.
		PendingIntent pi = mActivity.createPendingResult(200, new Intent(), 0);
		ProgressDialog dialog = ProgressDialog.newInstance(title, summary, pi);
		dialog.setCancelable(false);
		dialog.show(mActivity.getSupportFragmentManager(), DLG_TAG_DOWNLOAD_PROGRESS);
	}

	/** {@inheritDoc} */
	@Override
	public void updateDownloadProgressDialog(int current, int total) {
		ProgressDialog dialog = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(
				DLG_TAG_DOWNLOAD_PROGRESS);
		// The cast assumes the tagged fragment is a ProgressDialog. Updates are skipped while it
		// is missing or not visible, when its views may not exist yet.
		if (dialog != null && dialog.isVisible()) {
			dialog.updateProgress(current, total);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void hideDownloadProgressDialog() {
		ProgressDialog dialog = (ProgressDialog) mActivity.getSupportFragmentManager().findFragmentByTag(
				DLG_TAG_DOWNLOAD_PROGRESS);
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
