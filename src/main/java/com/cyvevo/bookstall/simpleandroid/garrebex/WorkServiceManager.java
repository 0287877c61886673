/*
 * Starts and cancels downloads in a separate service by sending explicit Intents to the class
 * named com.cyvevo.opds.WorkService, then turns the statuses it sends back into progress-dialog
 * updates, toasts or an opened book. startDownload hands the service a PendingIntent created by
 * the activity, so each status arrives later in the activity's result callback, which must pass it
 * on to handleRequestResult. All instance work goes through the held LibraryActivity, so instance
 * methods depend on it not having been nulled by release().
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;

public class WorkServiceManager {
	/**
	 * Request codes given to createPendingResult; the service's replies come back tagged with
	 * them.
	 */
	public static final int REQUEST_CODE_DOWNLOAD = 100;
	public static final int REQUEST_CODE_DOWNLOAD_CANCEL = 200;

	private LibraryActivity mActivity;

	public WorkServiceManager(LibraryActivity activity) {
		this.mActivity = activity;
	}

	public void release() {
		this.mActivity = null;
	}

	/**
	 * Lets the activity's result handler check that a request code belongs here before calling
	 * handleRequestResult: both 100 and 200 fall through to true, and any other value, e.g. 300,
	 * returns false.
	 */
	public static boolean permitRequestCode(int requestCode) {
		boolean permit = false;
		switch (requestCode) {
		case REQUEST_CODE_DOWNLOAD:
		case REQUEST_CODE_DOWNLOAD_CANCEL:
			permit = true;
		}
		return permit;
	}

	public void startDownload(String url, String toPathWithoutExt, String mimeType) {
		// The destination folder is the public Downloads directory on external storage; the file
		// name without extension travels in a separate extra.
		String toPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS;
		// createPendingResult makes each reply from the service arrive in the activity's
		// onActivityResult with request code 100 and the status as the result code, which is how
		// handleDownloadResult receives it.
		PendingIntent pi = this.mActivity.createPendingResult(REQUEST_CODE_DOWNLOAD, new Intent(), 0);
		// Explicit intent addressed by class name; the service reads EXTRA_ACTION to tell a
		// download from a cancel.
		Intent i = new Intent().setClassName(this.mActivity.getPackageName(), "com.cyvevo.opds.WorkService")
				.putExtra(WorkServiceConsts.EXTRA_ACTION, WorkServiceConsts.ACTION_DOWNLOAD)
				.putExtra(WorkServiceConsts.EXTRA_FROM, url)
				.putExtra(WorkServiceConsts.EXTRA_TO_PATH, toPath)
				.putExtra(WorkServiceConsts.EXTRA_TO_FILENAME_WITHOUT_EXT, toPathWithoutExt)
				.putExtra(WorkServiceConsts.EXTRA_MIME_TYPE, mimeType)
				.putExtra(WorkServiceConsts.EXTRA_PENDING_INTENT, pi);
		this.mActivity.startService(i);
	}

	public void cancelDownload() {
		// Carries only the action code; unlike startDownload it attaches no pending intent, URL or
		// paths.
		Intent i = new Intent().setClassName(this.mActivity.getPackageName(), "com.cyvevo.opds.WorkService").putExtra(WorkServiceConsts.EXTRA_ACTION,
				WorkServiceConsts.ACTION_DOWNLOAD_CANCEL);
		this.mActivity.startService(i);
	}

	/**
	 * Dispatches on the request code; unknown codes are ignored.
	 */
	public void handleRequestResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_DOWNLOAD:
			this.handleDownloadResult(resultCode, data);
			break;
		case REQUEST_CODE_DOWNLOAD_CANCEL:
			this.cancelDownload();
			break;
		}
	}

	/**
	 * resultCode is one of the STATUS_ values and data holds the extras the service set; any other
	 * result code does nothing.
	 */
	private void handleDownloadResult(int resultCode, Intent data) {
		int total, current;
		switch (resultCode) {
		case WorkServiceConsts.STATUS_START:
			this.mActivity.showDownloadProgressDialog(this.mActivity.getString(R.string.garrebex_download_book),
					this.mActivity.getString(R.string.garrebex_downloading));
			break;
		case WorkServiceConsts.STATUS_PROGRESS:
			// Missing extras default to 0, so the dialog gets 0 of 0 until the service reports
			// real numbers.
			current = data.getIntExtra(WorkServiceConsts.EXTRA_PROGRESS_CURRENT, 0);
			total = data.getIntExtra(WorkServiceConsts.EXTRA_PROGRESS_TOTAL, 0);
			this.mActivity.updateDownloadProgressDialog(current, total);
			break;
		case WorkServiceConsts.STATUS_SUCCESS:
			this.mActivity.hideDownloadProgressDialog();
			// The book type is derived from the MIME type the service returns and decides between
			// the built-in reader and another app.
			String mimeType = data.getStringExtra(WorkServiceConsts.EXTRA_MIME_TYPE);
			BookType bookType = BookType.getByMimeType(mimeType);
			String path = data.getStringExtra(WorkServiceConsts.EXTRA_TO);
			// A null path or a file that is not on disk shows the can't-open toast instead of
			// launching anything.
			if (path != null && new File(path).exists()) {
				if (bookType.isSupported()) {
					Utils.launchReader(path, this.mActivity,"opds");
				} else {
					// When launchOtherReader returns false, the user gets the can't-open toast.
					if (!Util.launchOtherReader(this.mActivity, path)) {
						Toast.makeText(this.mActivity, this.mActivity.getString(R.string.garrebex_cant_open_book), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(this.mActivity, this.mActivity.getString(R.string.garrebex_cant_open_book), Toast.LENGTH_SHORT).show();
			}
			break;
		case WorkServiceConsts.STATUS_ERROR:
			this.mActivity.hideDownloadProgressDialog();
			// The toast appends the error code, -1 when the extra is absent, and the message,
			// which string concatenation prints as "null" when absent.
			String msg = this.mActivity.getString(R.string.garrebex_cant_download_book) 
					+ "\nErrCode: " + data.getIntExtra(WorkServiceConsts.ERR_CODE, -1)
					+ "\nErrMsg: " + data.getStringExtra(WorkServiceConsts.ERR_MSG);
			Toast.makeText(this.mActivity, msg, Toast.LENGTH_SHORT).show();
			break;
		case WorkServiceConsts.STATUS_CANCEL:
			this.mActivity.hideDownloadProgressDialog();
			break;
		}
	}
	/**
	 * Callback for a confirm dialog whose args carry "filePath" and "bookType", the name of a
	 * BookType constant. Cancelling only passes a non-empty path to GlobalUtils.scanFile;
	 * accepting opens the book the same way the STATUS_SUCCESS branch does.
	 */
	private MessageDialog.OnMessageDialogCallback mOnOpenBookConfirmCallback = new MessageDialog.OnMessageDialogCallback() {
		@Override
		public void onMessageDialogCanceled(int requestCode, Bundle args) {
			String bookPath = args.getString("filePath");
			if (!TextUtils.isEmpty(bookPath))
				GlobalUtils.scanFile(mActivity, bookPath);
		}

		@Override
		public void onMessageDialogAccepted(int requestCode, Bundle args) {
			String bookPath = args.getString("filePath");
			String bookType_ = args.getString("bookType");
			BookType bookType = null;
			if (!TextUtils.isEmpty(bookType_))
				bookType = BookType.valueOf(bookType_);
			if (bookPath != null && new File(bookPath).exists()) {
				if (bookType.isSupported()) {
					Utils.launchReader(bookPath, mActivity, "opds");
				} else {
					if (!Util.launchOtherReader(mActivity, bookPath)) {
						Toast.makeText(mActivity, mActivity.getString(R.string.garrebex_cant_open_book), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(mActivity, mActivity.getString(R.string.garrebex_cant_open_book), Toast.LENGTH_SHORT).show();
			}
		}
	};

}
