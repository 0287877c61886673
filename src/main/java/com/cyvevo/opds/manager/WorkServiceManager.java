/*
 * Starts and cancels download and unzip jobs on WorkService from the OPDS activity, and turns the
 * results the service sends back into dialogs, toasts or a reader launch. startDownload looks up a
 * link row for its href and mime type, then sends them with the catalog's credentials and a
 * PendingIntent from createPendingResult, so progress and results return through the activity's
 * result path into handleRequestResult. A finished download that really is a zip is unzipped at
 * once or after a confirm dialog. A finished file or unzip either opens the book or offers to open
 * it. The activity and SettingsManager references are shared by all instance methods until release
 * clears them.
 */
package com.cyvevo.opds.manager;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.WorkService;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.util.StreamUtil;
import com.cyvevo.opds.util.Util;
import com.cyvevo.util.Utils;

import java.io.File;

public class WorkServiceManager {

    private OpdsActivity mActivity;
    private SettingsManager mSettingsManager;

    public WorkServiceManager(OpdsActivity activity, SettingsManager settingsManager) {
        mActivity = activity;
        mSettingsManager = settingsManager;
    }

    /**
     * Drops both references, so no instance method may be called afterwards, since each one
     * dereferences mActivity or mSettingsManager.
     */
    public void release() {
        mActivity = null;
        mSettingsManager = null;
    }

    /**
     * Request codes that tie results to a job. The two non-cancel codes are given to
     * createPendingResult here, and the cancel codes make handleRequestResult send the matching
     * cancel action to the service.
     */
    public static final int REQUEST_CODE_DOWNLOAD = 100;
    public static final int REQUEST_CODE_DOWNLOAD_CANCEL = 200;
    public static final int REQUEST_CODE_UNZIP = 300;
    public static final int REQUEST_CODE_UNZIP_CANCEL = 400;
    /**
     * True only for the four request codes above, the same set handleRequestResult dispatches; for
     * example 100 gives true and 150 gives false.
     */
    public static boolean permitRequestCode(int requestCode) {
        boolean permit = false;
        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD:
            case REQUEST_CODE_DOWNLOAD_CANCEL:
            case REQUEST_CODE_UNZIP:
            case REQUEST_CODE_UNZIP_CANCEL:
                permit = true;
                break;
        }
        return permit;
    }

    /**
     * Reads the href and dataType columns of the link row with id linkId. If the row is missing or
     * either value is empty, no download starts and nothing is shown. Otherwise the file goes to
     * the configured download directory under a name built from title and authors, and the
     * catalog's login and password travel with the request.
     */
    public void startDownload(long catalogId, long linkId, String title, String authors) {
        String from = null;
        String mimeType = null;
        Uri linkUri = ContentUris.withAppendedId(DataTables.Link.CONTENT_URI, linkId);

        String[] linkProjection = { "href", "dataType" };
        Cursor linkCursor = mActivity.query(linkUri, linkProjection, null, null, null, -1);
        if (linkCursor != null) {
            // The cursor is closed in finally even if reading a column throws.
            try {
                if (linkCursor.moveToFirst()) {
                    from = linkCursor.getString(0);
                    mimeType = linkCursor.getString(1);
                }
            } finally {
                linkCursor.close();
            }
        }

        if (!TextUtils.isEmpty(from) && !TextUtils.isEmpty(mimeType)) {
            String toPath = mSettingsManager.getDownloadDirectory();
            String toFileNameWithoutExt = Util.generateDownloadFileNameWithoutExt(title, authors);
            // Replies the service sends through this PendingIntent reach the activity's result
            // callback with REQUEST_CODE_DOWNLOAD, so they can be routed to handleRequestResult.
            PendingIntent pendingIntent =
                    mActivity.createPendingResult(
                            WorkServiceManager.REQUEST_CODE_DOWNLOAD,
                            new Intent(),
                            0);
            // Action 100 carries the download request; cancelDownload, startUnzip and cancelUnzip
            // send 101, 200 and 201 to the same service.
            Intent intent = new Intent(mActivity, WorkService.class)
                    .putExtra("action", 100)
                    .putExtra("from", from)
                    .putExtra("toPath", toPath)
                    .putExtra("toFileNameWithoutExt", toFileNameWithoutExt)
                    .putExtra("mimeType", mimeType)
                    .putExtra("pendingIntent", pendingIntent)
                    .putExtra("login", mActivity.getLogin(catalogId))
                    .putExtra("password", mActivity.getPassword(catalogId));
            mActivity.startService(intent);
        }
    }

    public void cancelDownload() {
        Intent intent = new Intent(mActivity, WorkService.class)
                .putExtra("action", 101);
        mActivity.startService(intent);
    }

    /**
     * Sends the archive at from to the service for extraction, with replies returned under
     * REQUEST_CODE_UNZIP. archiveRemove carries the setting for deleting the archive once
     * unzipped. It is called directly when auto-unzip is on, or from the unzip confirm dialog.
     */
    public void startUnzip(String from, String mimeType) {
        PendingIntent pendingIntent =
                mActivity.createPendingResult(
                        WorkServiceManager.REQUEST_CODE_UNZIP,
                        new Intent(),
                        0);
        Intent intent = new Intent(mActivity, WorkService.class)
                .putExtra("action", 200)
                .putExtra("from", from)
                .putExtra("mimeType", mimeType)
                .putExtra("pendingIntent", pendingIntent)
                .putExtra("archiveRemove", mSettingsManager.isDeleteArchiveAfterUnzip());
        mActivity.startService(intent);
    }

    public void cancelUnzip() {
        Intent intent = new Intent(mActivity, WorkService.class)
                .putExtra("action", 201);
        mActivity.startService(intent);
    }

    /**
     * Routes a result by request code. The two job codes go to their result handlers, the cancel
     * codes send the cancel action to the service, and any other code is ignored.
     */
    public void handleRequestResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_DOWNLOAD:
                handleDownloadResult(resultCode, data);
                break;
            case REQUEST_CODE_DOWNLOAD_CANCEL:
                cancelDownload();
                break;
            case REQUEST_CODE_UNZIP:
                handleUnzipResult(resultCode, data);
                break;
            case REQUEST_CODE_UNZIP_CANCEL:
                cancelUnzip();
                break;
        }
    }

    /**
     * resultCode 0 opens the progress dialog, 1 updates it from the current and total extras, 2
     * means the file was saved, 3 reports an error and 4 only closes the dialog; other codes do
     * nothing. The data intent is read for codes 1, 2 and 3.
     */
    private void handleDownloadResult(int resultCode, Intent data) {
        switch (resultCode) {
            case 0:
                mActivity.showDownloadProgressDialog(
                        mActivity.getString(R.string.opds_download_book),
                        mActivity.getString(R.string.opds_downloading));
                break;
            case 1:
                // Missing extras default to 0, so a reply without total passes a total of 0 to the
                // dialog.
                int current = data.getIntExtra("current", 0);
                int total = data.getIntExtra("total", 0);
                mActivity.updateDownloadProgressDialog(current, total);
                break;
            case 2:
                mActivity.hideDownloadProgressDialog();
                String filePath = data.getStringExtra("to");
                String mimeType = data.getStringExtra("mimeType");
                BookType bookType = BookType.getByMimeType(mimeType);
                // A ".fb2.zip" is left for the reader to open directly, and only files that really
                // open as a zip are extracted. If bookType is null, because the mime type is
                // unknown, the file is not extracted.
                if (filePath.endsWith(".zip") && !filePath.endsWith(".fb2.zip") && bookType != null && bookType.isZippedFile(filePath)) {
                    // With auto-unzip the archive is extracted at once; otherwise the user
                    // confirms through the dialog, whose accept callback starts the same unzip.
                    if (mSettingsManager.isUnzipAfterDownload()) {
                        startUnzip(filePath, mimeType);
                    } else {
                        mActivity.showUnzipDialog(filePath, mimeType, mOnUnzipConfirmCallback);
                    }
                } else {
                    // Non-zip results, .fb2.zip files and files that fail to open as a zip all
                    // come here. A supported type opens in the built-in reader straight away only
                    // when the open-after-download setting is on. A supported type without that
                    // setting, an unsupported type such as DOC, or an unknown mime type (bookType
                    // null) all get the open-book dialog, whose callback picks the reader.
                    String path = data.getStringExtra("to");
                    if (bookType != null && bookType.isSupported()) {
                        if (mSettingsManager.isOpenBookAfterDownload()) {
                            Utils.launchReader(path, mActivity, "opds");
                        } else {
                            mActivity.showOpenBookDialog(path, bookType, mOnOpenBookConfirmCallback);
                        }
                    } else {
                        mActivity.showOpenBookDialog(path, bookType, mOnOpenBookConfirmCallback);
                    }
                }
                break;
            case 3:
                mActivity.hideDownloadProgressDialog();
                // An HTML content type in the error hands the URL to the activity instead of
                // showing the toast, and the break skips the toast.
                String ct = data.getStringExtra("err_contentType");
                if (StreamUtil.containsHtmlContentType(ct)) {
                    mActivity.onHtmlContentType(data.getStringExtra("err_url"));
                    break;
                }
                // err_code shows as -1 when the service sent no code.
                Toast.makeText(
                        mActivity,
                        mActivity.getString(R.string.opds_cant_download_book) +
                                "\nErrCode: " + data.getIntExtra("err_code", -1) +
                                "\nErrMsg: " + data.getStringExtra("err_msg"),
                        Toast.LENGTH_SHORT)
                        .show();
                break;
            case 4:
                mActivity.hideDownloadProgressDialog();
                break;
        }
    }

    /**
     * Mirrors the download handler for the unzip job: 0 shows the progress dialog, 2 delivers the
     * extracted paths, 3 shows an error toast and then closes the dialog, and 4 only closes it.
     * Any other code is ignored.
     */
    private void handleUnzipResult(int resultCode, Intent data) {
        switch (resultCode) {
            case 0:
                mActivity.showUnzipProgressDialog(
                        mActivity.getString(R.string.opds_unzip),
                        mActivity.getString(R.string.opds_unzipping));
                break;
            case 2:
                mActivity.hideUnzipProgressDialog();
                String[] toPaths = data.getStringArrayExtra("to");
                // Only the first extracted path is opened or offered, and the job's mime type
                // picks the reader as in the download case. With no paths a cannot-open toast is
                // shown instead.
                if (toPaths != null && toPaths.length > 0) {
                    String mimeType = data.getStringExtra("mimeType");
                    BookType bookType = BookType.getByMimeType(mimeType);
                    if (bookType != null && bookType.isSupported()) {
                        if (mSettingsManager.isOpenBookAfterDownload()) {
                            Utils.launchReader(toPaths[0], mActivity);
                        } else {
                            mActivity.showOpenBookDialog(toPaths[0], bookType, mOnOpenBookConfirmCallback);
                        }
                    } else {
                        mActivity.showOpenBookDialog(toPaths[0], bookType, mOnOpenBookConfirmCallback);
                    }
                } else {
                    Toast.makeText(
                            mActivity,
                            mActivity.getString(R.string.opds_cant_open_book) + "\n" + (toPaths != null && toPaths.length > 0 ? toPaths[0] : ""),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                Toast.makeText(
                        mActivity,
                        mActivity.getString(R.string.opds_cant_unzip_file),
                        Toast.LENGTH_SHORT)
                        .show();
                // falls through to hide the progress dialog
            case 4:
                mActivity.hideUnzipProgressDialog();
                break;
        }
    }

    /**
     * Accept callback for the unzip question. It reads filePath and mimeType from the dialog's
     * bundle and starts the unzip only if the file still exists; otherwise it shows the
     * cannot-unzip toast. Cancel leaves the archive in place.
     */
    private MessageDialog.OnMessageDialogCallback mOnUnzipConfirmCallback =
            new MessageDialog.OnMessageDialogCallback() {
        @Override
        public void onMessageDialogCanceled(int dialogId, Bundle data) {}
        @Override
        public void onMessageDialogAccepted(int dialogId, Bundle data) {
            String filePath = data.getString("filePath");
            String mimeType = data.getString("mimeType");
            if (filePath != null && new File(filePath).exists()) {
                startUnzip(filePath, mimeType);
            } else {
                Toast.makeText(
                        mActivity, mActivity.getString(R.string.opds_cant_unzip_file), Toast.LENGTH_SHORT)
                    .show();
            }
        }
    };

    /**
     * Callback for the open-book question. Cancel passes a non-empty path to GlobalUtils.scanFile
     * and opens nothing.
     */
    private MessageDialog.OnMessageDialogCallback mOnOpenBookConfirmCallback =
            new MessageDialog.OnMessageDialogCallback() {
        @Override
        public void onMessageDialogCanceled(int dialogId, Bundle data) {
            String path = data.getString("filePath");
            if (!TextUtils.isEmpty(path)) {
                GlobalUtils.scanFile(mActivity, path);
            }
        }
        @Override
        public void onMessageDialogAccepted(int dialogId, Bundle data) {
            // The bookType key holds an enum constant name such as "FB2". An empty or missing
            // value gives null, and a name that is not a constant makes valueOf throw
            // IllegalArgumentException.
            String filePath = data.getString("filePath");
            String bookTypeStr = data.getString("bookType");
            BookType bookType;
            if (!TextUtils.isEmpty(bookTypeStr)) {
                bookType = BookType.valueOf(bookTypeStr);
            } else {
                bookType = null;
            }
            if (filePath != null && new File(filePath).exists()) {
                // A supported type opens in the built-in reader. An unknown or unsupported one is
                // handed to Util.launchOtherReader, and the toast appears only when that returns
                // false.
                if (bookType != null && bookType.isSupported()) {
                    Utils.launchReader(filePath, mActivity, "opds");
                } else if (!Util.launchOtherReader(mActivity, filePath)) {
                    Toast.makeText(
                            mActivity, mActivity.getString(R.string.opds_cant_open_book), Toast.LENGTH_SHORT)
                        .show();
                }
            } else {
                Toast.makeText(
                        mActivity,
                        mActivity.getString(R.string.opds_cant_open_book),
                        Toast.LENGTH_SHORT)
                    .show();
            }
        }
    };

}
