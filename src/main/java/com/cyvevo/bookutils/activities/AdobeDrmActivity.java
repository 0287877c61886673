/*
 * Handles DRM account activation and deactivation, and downloads books described by ACSM links,
 * all through AdobeDrmJni. Calls into AdobeDrmJni run on a worker HandlerThread through
 * AdobeDrmHandler, while dialogs, toasts and finishing run on mUiHandler. The two handlers talk
 * only by posting message codes. onCreate starts the worker once a network connection exists, and
 * the worker's first START message picks a path. With no account it shows the login dialog. With
 * an account and no ACSM link it offers deactivation. With an account and an ACSM link it
 * downloads the book, then opens it. Buttons pressed in the dialogs come back through
 * onDialogResult, which posts activate or deactivate work to the worker. The JNI callbacks fill
 * the shared download fields, and the UI handler reads them when the download ends.
 */
package com.cyvevo.bookutils.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.dialog.ProgressHorizontalDialog;
import com.cyvevo.bookstall.dialog.ToastDialog;
import com.cyvevo.bookutils.activities.adobeDrm.LoginDrmDialog;
import com.cyvevo.util.Utils;

import java.io.File;

/**
 * ACSM handler and all Adobe DRM activation actions.
 *
 */
public class AdobeDrmActivity extends FragmentActivity implements BaseDialogFragment.OnBaseDialogCallback {

    private static final String TAG = "AdobeDrmActivity";

    /**
     * Message codes handled by AdobeDrmHandler on the worker thread.
     */
    private static final int MSG_STOP_WORK_ADOBE_DRM_HANDLER = 3000;
    private static final int MSG_START_WORK_ADOBE_DRM_HANDLER = 3001;
    private static final int MSG_DEACTIVATE_ADOBE_DRM_HANDLER = 3002;
    private static final int MSG_ACTIVATE_ADOBE_DRM_HANDLER = 3003;

    /**
     * Message codes handled by mUiHandler on the main thread.
     */
    private static final int MSG_SHOW_DIALOG_ADOBE_DRM_WAS_ACTIVE = 4001;
    private static final int MSG_SHOW_DIALOG_ADOBE_DRM_LOGIN = 4002;
    private static final int MSG_SHOW_DIALOG_WAITING_ASYNC_RESULT = 4003;
    private static final int MSG_SHOW_DIALOG_STOP_WAITING_ASYNC_RESULT = 4004;
    private static final int MSG_SHOW_DIALOG_ERROR = 4005;
    private static final int MSG_SHOW_DIALOG_INTERNET_NO_CONNECTED = 4006;
    private static final int MSG_SHOW_DIALOG_DEACTIVATION_SUCCESS = 4007;
    private static final int MSG_SHOW_DIALOG_DOWNLOAD_ACSM_PROGRESS = 4008;
    private static final int MSG_UPDATE_DIALOG_DOWNLOAD_ACSM_PROGRESS = 4009;
    private static final int MSG_DISMISS_DIALOG_DOWNLOAD_ACSM_PROGRESS = 4010;

    /**
     * Put in arg1 to tell the receiver what type of value msg.obj holds.
     */
    private static final int RESPONSE_ACTIVATE_BOOLEAN = 5001;
    private static final int RESPONSE_ERROR_STRING = 5002;

    /**
     * Dialog ids passed to each dialog's newInstance and returned as dlgId in onDialogResult.
     */
    private static final int DLG_ACTIVATION_LOGIN = 100;
    private static final int DLG_ACTIVATION_PROGRESS = 101;
    private static final int DLG_ACTIVATION_ERROR = 102;
    private static final int DLG_ACTIVATION_SUCCESS = 103;
    private static final int DLG_DEACTIVATION = 104;
    private static final int DLG_DEACTIVATION_CONFIRM = 105;
    private static final int DLG_DOWNLOAD_ACSM_PROGRESS = 106;
    private static final int DLG_ADOBE_DRM_ERROR = 107;

    // Dialogs
    private ProgressDialog mActivationProgressDrmDialog;
    /**
     * Kept so progress updates and dismissal can reach the dialog; null whenever none is showing.
     */
    private ProgressHorizontalDialog mDownloadAcsmProgressDrmDialog;

    private HandlerThread mAdobeDrmHandlerThread;
    /**
     * Assigned on the worker thread in onLooperPrepared, so it stays null until that thread has
     * started its looper.
     */
    private AdobeDrmHandler mAdobeDrmHandler;

    /**
     * Prefills the login dialog; set from the activated user name or from the last login the user
     * entered.
     */
    private String mLastLogin;
    /**
     * True when onCreate finished without starting the worker, which tells onDestroy not to wait
     * for a handler that will never be created.
     */
    private boolean mForceFinish;
    /**
     * Set by the downloadComplete callback and cleared when a new download dialog is shown.
     */
    private String mDownloadedAcsmBookPath;
    /**
     * Set by a user cancel or by an ABORTED progress state; when set, the downloaded file is not
     * opened.
     */
    private boolean mDownloadAcsmBookAborted;
    private String mAdobeDrmError;
    /**
     * Set only by a user cancel, which tells an intended stop apart from a library failure, so no
     * error dialog follows it.
     */
    private boolean mDownloadAcsmBookCancel;
    /**
     * Recorded once in onCreate and read again by the worker's START branch.
     */
    private boolean mInternetConnection;

    /**
     * Message receiver main thread UI
     */
    @SuppressLint("HandlerLeak")
    private Handler mUiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Show Deactivation Dialog view user
                case MSG_SHOW_DIALOG_ADOBE_DRM_WAS_ACTIVE:
                    // Stored so that later login dialogs can be prefilled with the active user
                    // name.
                    mLastLogin = (String) msg.obj;
                    showDeactivationDialog(mLastLogin);
                    break;
                // Show Activation Dialog with email
                case MSG_SHOW_DIALOG_ADOBE_DRM_LOGIN:
                    showActivationLoginDialog(mLastLogin);
                    break;
                // Show activation progress while waiting for the asynchronous result
                case MSG_SHOW_DIALOG_WAITING_ASYNC_RESULT:
                    showActivationProgressDialog(R.string.adrm_activation_progress_message);
                    break;
                // Show ActivationErrorDialog or SuccessToastMessage
                case MSG_SHOW_DIALOG_STOP_WAITING_ASYNC_RESULT:
                    // Stop progress bar
                    dismissActivationProgressDialog();
                    // Activation response from adobeDrm
                    if (msg.arg1 == RESPONSE_ACTIVATE_BOOLEAN) {
                        // The worker sends the activate() result autoboxed, so it is unboxed here.
                        boolean result = (Boolean) msg.obj;
                        if (result) {
                            GA_TrackerCommands.applicationEvent(GA_TrackerName.Library_AdobeDRMActivation, "success", null);
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.adrm_activation_succes_message), Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            GA_TrackerCommands.applicationEvent(GA_TrackerName.Library_AdobeDRMActivation, "fail", null);
                            showActivationErrorDialog();
                        }
                    }
                    break;
                // Show error incoming from JNI
                case MSG_SHOW_DIALOG_ERROR:
                    // The error is only logged here; the error dialog is decided later, when the
                    // download dialog is dismissed, using mAdobeDrmError.
                    if (msg.arg1 == RESPONSE_ERROR_STRING) {
                        String errString = (String) msg.obj;
                        Log.e(TAG, "MSG_SHOW_DIALOG_ERROR - errString: " + errString);
                    }
                    break;
                case MSG_SHOW_DIALOG_INTERNET_NO_CONNECTED:
                    Toast.makeText(getApplicationContext(), getString(R.string.adrm_no_active_network_message),
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case MSG_SHOW_DIALOG_DEACTIVATION_SUCCESS:
                    Toast.makeText(getApplicationContext(), getString(R.string.adrm_deactivation_succes_message),
                            Toast.LENGTH_LONG).show();
                    finish();
                    break;
                case MSG_SHOW_DIALOG_DOWNLOAD_ACSM_PROGRESS:
                    // Per-download state is reset before each download so that a previous path or
                    // abort flag cannot affect this one.
                    mDownloadedAcsmBookPath = null;
                    mDownloadAcsmBookAborted = false;
                    mDownloadAcsmBookCancel = false;

                    // The worker puts the host part of the ACSM URI here, and it is shown as the
                    // dialog message.
                    CharSequence message = (CharSequence) msg.obj;

                    showDownloadAcsmProgressDialog(null, getString(R.string.downloading), message);
                    break;
                case MSG_UPDATE_DIALOG_DOWNLOAD_ACSM_PROGRESS:
                    // arg1 is the percentage computed in stateProgressChange.
                    updateDownloadAcsmProgressDialog(msg.arg1);
                    break;
                case MSG_DISMISS_DIALOG_DOWNLOAD_ACSM_PROGRESS:
                    dismissDownloadAcsmProgressDialog();

                    // Success needs both a true result from fulfilmentAdobeDRM (arg1 1) and a path
                    // from downloadComplete. For example, a path ending in "x.epub" gives a toast
                    // starting with "x.epub" and then opens that file.
                    if (msg.arg1 > 0 && mDownloadedAcsmBookPath != null) {
                        try {
                            Uri uri = Uri.parse(mDownloadedAcsmBookPath);
                            Toast.makeText(getApplicationContext(),
                                    uri.getLastPathSegment() + "\n" + getString(R.string.adrm_download_acsm_complete),
                                    Toast.LENGTH_LONG).show();

                            // An ABORTED state can set this flag even when fulfilment returned
                            // true; then only the toast is shown.
                            if (!mDownloadAcsmBookAborted) {
                                File file = new File(uri.getPath());
                                openBook(file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.adrm_download_acsm_aborted),
                                Toast.LENGTH_LONG).show();
                        // An error dialog appears only when the library reported an error and the
                        // user did not cancel; that dialog's result then finishes the activity.
                        if (mAdobeDrmError != null && !mDownloadAcsmBookCancel) {
                            showAdobeDrmErrorDialog(mAdobeDrmError);
                        } else {
                            finish();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked once; without a connection the worker is never started and the activity closes.
        mInternetConnection = Utils.isInternetConnected(this);

        if (!mInternetConnection) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.adrm_no_active_network_message), Toast.LENGTH_LONG).show();
            mForceFinish = true;
            finish();
        } else {
            // The handler is created inside onLooperPrepared so that the looper exists first, and
            // START is then the first message the worker processes.
            mAdobeDrmHandlerThread = new HandlerThread("adobe_drm_thread") {
                protected void onLooperPrepared() {
                    mAdobeDrmHandler = new AdobeDrmHandler(getLooper());
                    mAdobeDrmHandler.sendEmptyMessage(MSG_START_WORK_ADOBE_DRM_HANDLER);
                }
            };
            mAdobeDrmHandlerThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        if (!mForceFinish) {
            // onDestroy can run before onLooperPrepared has assigned the handler, so the loop
            // polls every 100 ms until it is set.
            while (mAdobeDrmHandler == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // STOP is posted rather than quitting directly, so messages already queued ahead of it
            // are processed first.
            mAdobeDrmHandler.sendEmptyMessage(MSG_STOP_WORK_ADOBE_DRM_HANDLER);
        }

        super.onDestroy();
    }

    /**
     * Show Dialog to log in
     */
    void showActivationLoginDialog(String login) {
        LoginDrmDialog dlg = LoginDrmDialog.newInstance(DLG_ACTIVATION_LOGIN, login);
        dlg.show(getSupportFragmentManager(), "showActivationLoginDialog");
    }

    void showActivationProgressDialog(int msgRes) {
        // Dismissing first keeps at most one progress dialog showing and referenced.
        dismissActivationProgressDialog();

        mActivationProgressDrmDialog = ProgressDialog.newInstance(
                DLG_ACTIVATION_PROGRESS,
                msgRes);

        // Not cancelable, so Back cannot close the dialog while activate() is running.
        mActivationProgressDrmDialog.setCancelable(false);
        mActivationProgressDrmDialog.show(getSupportFragmentManager(), "showActivationProgressDialog");
    }

    void dismissActivationProgressDialog() {
        if (mActivationProgressDrmDialog != null) {
            mActivationProgressDrmDialog.dismiss();
            mActivationProgressDrmDialog = null;
        }
    }

    void showDownloadAcsmProgressDialog(String title, CharSequence summary, CharSequence message) {
        dismissDownloadAcsmProgressDialog();

        // The cancel button id passed here is what onDialogResult later compares against to abort
        // the download.
        mDownloadAcsmProgressDrmDialog = ProgressHorizontalDialog.newInstance(
                DLG_DOWNLOAD_ACSM_PROGRESS,
                title,
                summary,
                message,
                android.R.string.cancel,
                0);

        mDownloadAcsmProgressDrmDialog.setCancelable(false);
        mDownloadAcsmProgressDrmDialog.show(getSupportFragmentManager(), "showDownloadAcsmProgressDialog");
    }

    void updateDownloadAcsmProgressDialog(int progress) {
        // Skips updates when the dialog is not resumed, since show() attaches it later and the
        // dialog may be gone or not yet shown.
        if (mDownloadAcsmProgressDrmDialog != null && mDownloadAcsmProgressDrmDialog.isResumed()) {
            mDownloadAcsmProgressDrmDialog.updateProgress(progress);
        }
    }

    void dismissDownloadAcsmProgressDialog() {
        if (mDownloadAcsmProgressDrmDialog != null) {
            mDownloadAcsmProgressDrmDialog.dismiss();
            mDownloadAcsmProgressDrmDialog = null;
        }
    }

    void showActivationErrorDialog() {
        ToastDialog dlg = ToastDialog.newInstance(
                DLG_ACTIVATION_ERROR,
                getString(R.string.adrm_activation_error_title),
                getString(R.string.adrm_activation_error_message),
                android.R.string.cancel,
                android.R.string.ok, 0L);

        dlg.show(getSupportFragmentManager(), "showActivationErrorDialog");
    }

    void showDeactivationDialog(String login) {
        // The login is wrapped in a font tag and rendered through Html.fromHtml, so it shows in
        // black after the message.
        String message = getString(R.string.adrm_deactivation_message)
                + " <font color=\"#000000\">" + login + "</font>";
        ToastDialog dlg = ToastDialog.newInstance(
                DLG_DEACTIVATION,
                getString(R.string.adrm_deactivation_title),
                Html.fromHtml(message),
                0,
                R.string.adrm_deactivation_btn_title, 0L);

        dlg.show(getSupportFragmentManager(), "showDeactivationDialog");
    }

    void showDeactivationConfirmDialog() {
        ToastDialog dlg = ToastDialog.newInstance(
                DLG_DEACTIVATION_CONFIRM,
                getString(R.string.adrm_deactivation_confirm_title),
                getString(R.string.adrm_deactivation_confirm_message),
                android.R.string.cancel,
                android.R.string.ok, 0L);

        dlg.show(getSupportFragmentManager(), "showDeactivationConfirmDialog");
    }

    void showAdobeDrmErrorDialog(String err) {
        String message = getString(R.string.adrm_adobe_drm_error);
        ToastDialog dlg = ToastDialog.newInstance(
                DLG_ADOBE_DRM_ERROR, null, message, android.R.string.cancel, 0, 0L);

        dlg.show(getSupportFragmentManager(), "showAdobeDrmErrorDialog");
    }

    /**
     * Deactivation action to AdobeJni
     *
     */
    void deactivateAdobeDrm() {
        // The call is only posted, because AdobeDrmJni calls run on the worker thread.
        mAdobeDrmHandler.sendEmptyMessage(MSG_DEACTIVATE_ADOBE_DRM_HANDLER);
    }

    /**
     * Action to log in with AdobeJni
     */
    void activateAdobeDrm(String userName, String password) {
        // The user name and password travel to the worker together in msg.obj as an
        // AdobeUserPassword.
        Message.obtain(
                mAdobeDrmHandler,
                MSG_ACTIVATE_ADOBE_DRM_HANDLER,
                new AdobeUserPassword(userName, password)
        ).sendToTarget();
    }

    /**
     * Result from user select on Dialogs button
     */
    @Override
    public void onDialogResult(int dlgId, int action, Bundle resultData) {
        switch (dlgId) {
            case DLG_ACTIVATION_LOGIN:
                // Each action value is the string id of the button that was pressed, so comparing
                // it with android.R.string.ok detects the confirm button.
                if (android.R.string.ok == action) {
                    if (resultData.containsKey("login") &&
                            resultData.containsKey("password")) {

                        // Kept so that a retry after an activation error prefills the same login.
                        mLastLogin = resultData.getString("login");
                        String password = resultData.getString("password");
                        activateAdobeDrm(mLastLogin, password);
                    }
                } else {
                    finish();
                }
                break;
            case DLG_ACTIVATION_PROGRESS:
                break;
            case DLG_ACTIVATION_ERROR:
                if (android.R.string.ok == action) {
                    // OK retries by reopening the login dialog with the last login; any other
                    // button closes the activity.
                    showActivationLoginDialog(mLastLogin);
                } else {
                    finish();
                }
                break;
            case DLG_ACTIVATION_SUCCESS:
                // Start Adobe drm work for start download acsm files
                mAdobeDrmHandler.sendEmptyMessage(MSG_START_WORK_ADOBE_DRM_HANDLER);
                break;

            case DLG_DEACTIVATION:
                // Only the deactivate button leads on to the confirmation step; any other action
                // closes the activity.
                if (R.string.adrm_deactivation_btn_title == action) {
                    showDeactivationConfirmDialog();
                } else {
                    finish();
                }
                break;
            case DLG_DEACTIVATION_CONFIRM:
                if (android.R.string.ok == action) {
                    deactivateAdobeDrm();
                } else {
                    finish();
                }
                break;
            case DLG_DOWNLOAD_ACSM_PROGRESS:
                if (android.R.string.cancel == action) {
                    // Both flags are set before aborting, so the dismiss handling knows the user
                    // cancelled and skips the error dialog.
                    mDownloadAcsmBookAborted = true;
                    mDownloadAcsmBookCancel = true;
                    mAdobeDrmHandler.abortDownloadAsmFile();
                }
                break;
            case DLG_ADOBE_DRM_ERROR:
                finish();
                break;
            default:
                // Any unrecognised dialog id closes the activity.
                finish();
                break;
        }
    }

    /**
     * Open book's document
     */
    private void openBook(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);

        // The MIME type is derived from the file extension, so the reader gets a typed file URI.
        String ext = Utils.getFileExtension(file.getAbsolutePath());
        String mimeType = GlobalUtils.getMimeType(ext);

        intent.setDataAndType(Uri.fromFile(file), mimeType);
        // The explicit component, resolved in this app's package, sends the book to that reader
        // activity rather than offering a chooser.
        intent.setComponent(new ComponentName(getApplicationContext(), "com.cyvevo.bookviewer.ReaderActivity"));

        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Worker-thread handler that runs AdobeDrmJni actions and receives its callbacks
     */
    @SuppressLint("HandlerLeak")
    private class AdobeDrmHandler extends Handler implements AdobeDrmMessageCallBack {

        /**
         * The handler passes itself as the callback, so errors, progress and completion reports
         * from the library arrive in the methods below.
         */
        private AdobeDrmJni mAdobeDrmJni = new AdobeDrmJni(this);

        AdobeDrmHandler(Looper looper) {
            super(looper);
        }

        void abortDownloadAsmFile() {
            mAdobeDrmJni.fulfilmentAbort();
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case MSG_STOP_WORK_ADOBE_DRM_HANDLER:
                    // Quitting the looper ends the worker thread after this message.
                    mAdobeDrmHandlerThread.quit();
                    break;
                case MSG_DEACTIVATE_ADOBE_DRM_HANDLER:
                    // On success the UI shows a toast and closes; on failure the activity closes
                    // with no message.
                    if (mAdobeDrmJni.deactivate()) {
                        mUiHandler.sendEmptyMessage(MSG_SHOW_DIALOG_DEACTIVATION_SUCCESS);
                    } else {
                        finish();
                    }
                    break;
                case MSG_ACTIVATE_ADOBE_DRM_HANDLER:
                    //Pop up dialog
                    AdobeUserPassword obj = (AdobeUserPassword) msg.obj;
                    // The progress dialog is requested first; activate() returns its result
                    // directly, so the worker waits for it and then posts the result, which
                    // dismisses the dialog.
                    mUiHandler.sendEmptyMessage(MSG_SHOW_DIALOG_WAITING_ASYNC_RESULT);
                    boolean result = mAdobeDrmJni.activate(obj.userName, obj.password);
                    //End Show dialog
                    Message.obtain(
                            mUiHandler,
                            MSG_SHOW_DIALOG_STOP_WAITING_ASYNC_RESULT,
                            RESPONSE_ACTIVATE_BOOLEAN,
                            -1,
                            result
                    ).sendToTarget();
                    break;
                case MSG_START_WORK_ADOBE_DRM_HANDLER:
                    // A non-empty user name means an account is already activated on this device.
                    String userName = mAdobeDrmJni.getUserName();
                    if (!TextUtils.isEmpty(userName)) {

                        Intent i = getIntent();
                        Intent extraIntent = null;

                        // The launching intent may carry the original view intent for an ACSM link
                        // under EXTRA_INTENT.
                        if (i.hasExtra(Intent.EXTRA_INTENT)) {
                            Parcelable p = i.getParcelableExtra(Intent.EXTRA_INTENT);
                            extraIntent = (Intent) p;
                        }
                        if (extraIntent != null && GlobalUtils.checkAdobeDrm(extraIntent)) {
                            Message message = mUiHandler.obtainMessage(MSG_SHOW_DIALOG_DOWNLOAD_ACSM_PROGRESS);
                            message.obj = extraIntent.getData().getHost();
                            mUiHandler.sendMessage(message);

                            // Runs the download on the worker; while it runs, stateProgressChange
                            // drives the progress bar and downloadComplete supplies the file path.
                            boolean downloaded = mAdobeDrmJni.fulfilmentAdobeDRM(extraIntent.getData());
                            message = mUiHandler.obtainMessage(MSG_DISMISS_DIALOG_DOWNLOAD_ACSM_PROGRESS);
                            // The boolean result is encoded in arg1 as 1 or 0 for the UI handler.
                            message.arg1 = downloaded ? 1 : 0;
                            mUiHandler.sendMessage(message);
                        } else {
                            Message message = mUiHandler.obtainMessage(MSG_SHOW_DIALOG_ADOBE_DRM_WAS_ACTIVE);
                            message.obj = userName;
                            mUiHandler.sendMessage(message);
                        }
                    } else if (mInternetConnection) {
                        mUiHandler.sendEmptyMessage(MSG_SHOW_DIALOG_ADOBE_DRM_LOGIN);
                    } else {
                        mUiHandler.sendEmptyMessage(MSG_SHOW_DIALOG_INTERNET_NO_CONNECTED);
                    }
                    break;
            }
        }

        /**
         * Callback message onerror from jni adobeDrm
         */
        @Override
        public void errorMessageAdobeDrmCallback(String msg) {
            // Stored so the UI handler can decide, once the download ends, whether to show the
            // error dialog.
            mAdobeDrmError = msg;
            Message.obtain(
                    mUiHandler,
                    MSG_SHOW_DIALOG_ERROR,
                    RESPONSE_ERROR_STRING,
                    -1,
                    msg
            ).sendToTarget();
        }

        /**
         * Callback for download progress from AdobeDrmJni
         */

        @Override
        public void stateProgressChange(StateProgress state, float progress) {
            switch (state) {
                case IN_PROGRESS:
                case FINISHED:
                    Message message = mUiHandler.obtainMessage(MSG_UPDATE_DIALOG_DOWNLOAD_ACSM_PROGRESS);
                    // The float is scaled and truncated, for example 0.456 becomes 45.
                    message.arg1 = (int) (progress * 100);
                    mUiHandler.sendMessage(message);
                    break;
                case ABORTED:
                    // Marks the download as aborted so that the book is not opened, even if a path
                    // was reported.
                    mDownloadAcsmBookAborted = true;
                    break;
            }
        }

        @Override
        public void downloadComplete(String url) {
            // Later parsed as a URI: its last segment appears in the toast and its path is the
            // file that gets opened.
            mDownloadedAcsmBookPath = url;
        }
    }

    // Structure for hold email and pass
    static class AdobeUserPassword {
        final String userName;
        final String password;

        AdobeUserPassword(String userName, String password) {
            this.password = password;
            this.userName = userName;
        }
    }
}
